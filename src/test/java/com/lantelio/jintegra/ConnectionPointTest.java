/*
 * Drives the connection-point calls end to end against a Java Beeper exported over loopback. It
 * finds the connection point for SOURCE through the container and advises a Java Sink. It then
 * fires beeps, enumerates the connections, unadvises, and expects a lookup of an unregistered id
 * to fail. The static block registers SOURCE with BeepListener as its class, and the test expects
 * a beep on the Beeper to reach the Sink through invokeMethodByName.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.EventListener;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** A COM client (the runtime's own Rpc calls, over loopback) sinks the events of an exported Java object. */
@Timeout(30)
class ConnectionPointTest {

    static final Uuid SOURCE = new Uuid("8e2f6b41-3c7a-4d95-b0e8-51f2a9c7d364");

    /** The proxy of the source interface: it calls the sink it was advised with (IDispatch). */
    public static class BeepListener extends Dispatch implements EventListener {
        public BeepListener(Object sink) throws IOException {
            super(sink);
        }

        public void beeped(int n) throws Exception {
            invokeMethodByName("beeped", new Object[] {n});
        }
    }

    public static class Beeper {
        private final List<BeepListener> listeners = new Vector<>();
        public void addBeepListener(BeepListener l) { listeners.add(l); }
        public void removeBeepListener(BeepListener l) { listeners.remove(l); }
        public void beep(int n) throws Exception {
            // Calls each listener in turn on the caller's thread, so the first listener that
            // throws stops the rest.
            for (BeepListener l : listeners)
                l.beeped(n);
        }
    }

    public static class Sink {
        public final List<Integer> got = new Vector<>();
        public void beeped(int n) { got.add(n); }
    }

    static {
        TestIds.install();
        // Runs before any test, so that FindConnectionPoint(SOURCE) finds a description.
        InterfaceDesc.descsByIid.put(SOURCE, new InterfaceDesc(SOURCE, BeepListener.class, null, 7, null));
    }

    /** Makes the call on the interface iid of the object d refers to. */
    static void call(Dispatch d, Rpc call, Uuid iid) throws IOException {
        // Sends the request straight to the exporter under the reference's IPID. Reply fields are
        // then read off the same Rpc object, as with find.getConnectionPoint().
        d.getObjRef().exporter.remoteCall(d.getObjRef().ipid, call, iid, null);
    }

    @Test
    void aSinkGetsEventsUntilUnadvisedAndIsEnumerated() throws Exception {
        Beeper beeper = new Beeper();
        Dispatch container = new Dispatch(ClientTest.objRef(beeper), TypeInfo.IID_ICONNECTION_POINT_CONTAINER.toString());
        container.queryInterface();
        FindConnectionPoint find = new FindConnectionPoint(SOURCE);
        call(container, find, TypeInfo.IID_ICONNECTION_POINT_CONTAINER);
        // The reference from the reply becomes a Dispatch bound to IConnectionPoint, and Advise,
        // enumeration and UnAdvise all go to it.
        Dispatch point = new Dispatch(find.getConnectionPoint(), TypeInfo.IID_ICONNECTION_POINT.toString());

        Sink sink = new Sink();
        Advise advise = new Advise(sink);
        call(point, advise, TypeInfo.IID_ICONNECTION_POINT);
        beeper.beep(7);
        assertEquals(List.of(7), sink.got);

        EnumConnPointsReply connections = new EnumConnPointsReply();
        call(point, connections, TypeInfo.IID_ICONNECTION_POINT);
        RefArray next = new RefArray(4);
        // Asks the enumerator for up to 4 entries. With one advised sink, exactly one cookie comes
        // back in exceptions.
        call(new Dispatch(connections.getRef(), TypeInfo.IID_IENUM_CONNECTIONS.toString()), next, TypeInfo.IID_IENUM_CONNECTIONS);
        assertArrayEquals(new long[] {advise.getCookie()}, next.exceptions);
        // The enumerated reference resolves to the very Sink passed to Advise, by identity.
        assertSame(sink, next.refs[0].getTarget());

        call(point, new UnAdvise(advise.getCookie()), TypeInfo.IID_ICONNECTION_POINT);
        beeper.beep(8);
        // After UnAdvise, beep(8) adds nothing and the list keeps its single 7.
        assertEquals(List.of(7), sink.got);

        FindConnectionPoint none = new FindConnectionPoint(ExportTest.IID); // no source interface of that id
        assertThrows(RuntimeException.class, () -> call(container, none, TypeInfo.IID_ICONNECTION_POINT_CONTAINER));
    }
}
