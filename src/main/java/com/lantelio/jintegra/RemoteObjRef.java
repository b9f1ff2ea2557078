package com.lantelio.jintegra;

/**
 * A Java wrapper of a COM object: it hands out the Dispatch that reaches the object.
 */
public interface RemoteObjRef
{
    Dispatch getJintegraDispatch();
}
