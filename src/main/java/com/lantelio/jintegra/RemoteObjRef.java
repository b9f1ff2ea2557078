package com.lantelio.jintegra;

/**
 * Implemented by the wrappers of COM objects (such as ocxhost's Container): hands out the Dispatch that reaches the object.
 */
public interface RemoteObjRef
{
    Dispatch getJintegraDispatch();
}
