package com.lantelio.jintegra;

/**
 * Stand-in: a reference to an object exported through a native (Windows JNI) thunk. Native
 * mode is never on in this runtime (Dispatch.isNativeMode() is false).
 */
class NativeObjRef extends StdObjRef
{
    /**
     * Every argument is ignored: OID and OXID are 0, with no bindings and no IPID.
     */
    NativeObjRef(String iid, int flags, long thunk)
    {
        super(0L, 0L, null, null);
    }
}
