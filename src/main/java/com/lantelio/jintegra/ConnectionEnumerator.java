package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The IEnumConnections object of a connection point: it walks the sinks its DispatchRegistry holds.
 */
class ConnectionEnumerator
{
    private DispatchRegistry registry;

    ConnectionEnumerator(DispatchRegistry registry)
    {
        this.registry = registry;
    }

    /** Fills ids and refs with the next connections of the enumeration from; returns how many. */
    int next(Object from, long[] ids, StdObjRef[] refs) throws IOException
    {
        return registry.fillRefs(from, ids, refs);
    }

    /**
     * Drops the registry's state for the enumeration from.
     */
    void detach(Object from)
    {
        registry.clearEnumerator(from);
    }
}
