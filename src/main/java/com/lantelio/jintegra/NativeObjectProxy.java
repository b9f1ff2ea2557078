package com.lantelio.jintegra;

/**
 * Stand-in: native mode reaches COM through Windows JNI, which this runtime never uses
 * (Dispatch.isNativeMode() is false), so there is no native proxy and no native thunk.
 */
class NativeObjectProxy
{
    /**
     * Always null, so no object ever gets a native proxy.
     */
    static ObjectProxy proxyFor(Object o)
    {
        return null;
    }

    /** 0: no thunk, so ObjectRegistry.marshal hands out no reference. */
    static long thunkFor(Object o, String iid)
    {
        return 0L;
    }
}
