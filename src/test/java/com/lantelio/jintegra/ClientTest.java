/*
 * Runs client and server in one JVM: objRef exports an object through ObjectRegistry, marshals its
 * OBJREF for IDispatch and parses it back as a client would, and Dispatch then calls it over
 * loopback through the runtime's own listener. The tests cover calls by name, remote faults larger
 * than a fragment, QueryInterface followed by a vtable call, release and unexport, AddRef through
 * an exporter, and the resolver's pings.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Java calls an object the runtime exported through Dispatch, over loopback to the runtime's own listener. */
@Timeout(30)
class ClientTest {

    static {
        // Runs once when the class loads, before any test exports an object.
        TestIds.install();
    }

    /** The OBJREF of a newly exported Calc, as a client reads it from the wire. */
    static StdObjRef objRef(Object c) throws Exception {
        // Marshals in little-endian order for IDispatch and parses the same bytes into the
        // StdObjRef that a Dispatch is built on.
        MarshalStream w = new MarshalStream(true, null);
        ObjectRegistry.marshal(c, null, null).marshal(w, TypeInfo.IID_IDISPATCH, false);
        return new StdObjRef(false, WireTest.reader(w.snapshotBytes()));
    }

    @Test
    void dispatchCallsMethodsAndGetsPropertiesByName() throws Exception {
        Dispatch d = new Dispatch(objRef(new ExportTest.Calc()));
        // Arguments are boxed Integers; setValue returns nothing, so the call yields null, and the
        // property is then read back as Value.
        assertEquals(5, d.invokeMethodByName("add", new Object[] {2, 3}));
        assertNull(d.invokeMethodByName("setValue", new Object[] {7}));
        assertEquals(7, d.getPropertyByName("Value"));
        // An unknown method name fails with NoSuchMethodException and an unknown property name
        // with NoSuchFieldException.
        assertThrows(NoSuchMethodException.class, () -> d.invokeMethodByName("nothing", new Object[0]));
        assertThrows(NoSuchFieldException.class, () -> d.getPropertyByName("nothing"));
    }

    @Test
    void aRemoteExceptionComesBackAsAutomationExceptionInFragments() throws Exception {
        Dispatch d = new Dispatch(objRef(new ExportTest.Calc()));
        // 9000 characters travel once as a request argument and once as the fault's description,
        // so both directions must reassemble fragments.
        String why = "x".repeat(9000); // more than a fragment both ways
        AutomationException e = assertThrows(AutomationException.class, () -> d.invokeMethodByName("fail", new Object[] {why}));
        assertEquals(0x80004005L, e.getCode());
        assertEquals(why, e.getDescription());
        assertEquals(5, d.invokeMethodByName("add", new Object[] {2, 3})); // the association serves the next call
    }

    @Test
    void queryInterfaceAndVtblInvokeReachADescribedInterface() throws Exception {
        // The second argument is the IID of the TWICE interface; queryInterface replaces the
        // IDispatch IPID with the one for that interface.
        Dispatch d = new Dispatch(objRef(new ExportTest.Calc()), ExportTest.TWICE.toString());
        Uuid dispatchIpid = d.getObjRef().ipid;
        d.queryInterface();
        assertNotEquals(dispatchIpid, d.getObjRef().ipid);
        Object[] args = {21, new int[1]};
        // Calls slot 7 with 21 and a one-element int array as an out-parameter: the doubled value
        // 42 is returned and also written into args[1][0].
        assertEquals(42, d.vtblInvoke("twice", 7, args));
        assertEquals(42, ((int[]) args[1])[0]);
        // WireTest.IID names an interface that Calc is not exported with, so queryInterface fails
        // with an AutomationException carrying that code.
        Dispatch none = new Dispatch(objRef(new ExportTest.Calc()), WireTest.IID.toString());
        assertEquals(0x80004002L, assertThrows(AutomationException.class, none::queryInterface).getCode());
    }

    @Test
    void releasingTheDispatchSendsRemReleaseAndTheServerUnexports() throws Exception {
        ExportTest.Calc c = new ExportTest.Calc();
        Dispatch d = new Dispatch(objRef(c));
        Uuid ipid = d.getObjRef().ipid;
        assertEquals(5, ObjectRegistry.getEntryByUuid(ipid).refCount);
        // Releasing the Dispatch removes both the server's entry for the IPID and the proxy
        // registered for c.
        Cleaner.release(d);
        assertNull(ObjectRegistry.getEntryByUuid(ipid));
        assertNull(ObjectRegistry.getProxy(c));
        AutomationException e = assertThrows(AutomationException.class, () -> d.getPropertyByName("value"));
        assertEquals(0x80010113L, e.getCode()); // a fault: the IPID is no longer known
    }

    @Test
    void anExporterEnteredWithItsEndpointCallsThroughItsResolver() throws Exception {
        StdObjRef ref = objRef(new ExportTest.Calc());
        ExportedObject e = ObjectRegistry.getEntryByUuid(ref.ipid);
        long before = e.refCount;
        // Gets the resolver for the listener's own address and enters an exporter with an
        // arbitrary OXID and this host's UUID, as a remote peer's would be entered.
        OxidResolver r = OxidResolver.getForHost(PduHandlers.getBindings().getAddress());
        ObjectExporter x = r.getOrAddIpidEntry(0x5eedL, ObjectRegistry.getHostUuid(), PduHandlers.getBindings());
        // A remote AddRef with a count of 2 raises the entry's refCount by exactly 2.
        x.remoteAddRef(ref.ipid, 1L, 2, null);
        assertEquals(before + 2, e.refCount);
    }

    @Test
    void theResolverPingsTheObjectsItHoldsReferencesTo() throws Exception {
        Dispatch d = new Dispatch(objRef(new ExportTest.Calc()));
        ExportedObject e = ObjectRegistry.getEntryByUuid(d.getObjRef().ipid);
        // lastAccessTime is private, so reflection is used to reset it and to read it back.
        Field last = ExportedObject.class.getDeclaredField("lastAccessTime");
        last.setAccessible(true);
        OxidResolver r = OxidResolver.getForHost(PduHandlers.getBindings().getAddress());
        for (int i = 0; i < 2; i++) { // the first ping adds the object to a new set (ComplexPing), the next pings the set (SimplePing)
            // Zeroing both times makes the next execute ping at once; a nonzero access time
            // afterwards shows that the ping reached the exported object.
            last.setLong(e, 0L);
            r.lastPingTime = 0;
            r.execute();
            assertNotEquals(0L, last.getLong(e));
        }
        // a host without "[port]" is resolved and given the default endpoint, a blank hidden value (OxidResolver:113)
        assertEquals(java.net.InetAddress.getByName("localhost").getHostAddress(), OxidResolver.getForHost("localhost").getAddress().getAddress());
    }
}
