package com.lantelio.ocxhost;

import static org.junit.jupiter.api.Assertions.*;

import com.lantelio.jintegra.AutomationException;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Container calls the exported stand-in OCX host over loopback; activation and the running object refuse. */
@Timeout(30)
class ContainerTest {

    static {
        try {
            // TestIds is package-private in another package, so it is loaded by name; its static
            // initialiser installs the ids.
            Class.forName("com.lantelio.jintegra.TestIds"); // made-up ids in place of the blank hidden ones
        } catch (ClassNotFoundException e) {
            throw new Error(e);
        }
    }

    @Test
    void containerCreatesShowsMovesAndNestsThroughTheStandIn() throws Exception {
        OcxHost host = new OcxHost();
        Container c = new Container(host);
        c.setVisible(true);
        c.move(10, 20, 300, 200);
        assertEquals(true, c.getPropertyByName("Visible"));
        assertEquals(300, c.getPropertyByName("Width"));
        assertEquals(20, host.getY());
        Object control = c.create("Some.Control");
        // An object exported by this JVM comes back as itself, not as a proxy.
        assertEquals("Some.Control", ((OcxHost.Control) control).getProgid()); // this JVM exported it: the object itself
        IContainer inner = c.newContainer();
        inner.move(1, 2, 3, 4);
        // Two children: the control and the inner container.
        assertEquals(2, c.getPropertyByName("Count"));
        assertEquals(3, ((IContainerProxy) inner).getPropertyByName("Width"));
        // The host has no close method, so the call by name fails.
        assertThrows(NoSuchMethodException.class, () -> c.invokeMethodByName("close", new Object[0]));
    }

    @Test
    void activationStopsAtTheBlankClassIdAndTheRunningObjectRefuses() throws Exception {
        // The method is not accessible from this package, so it is read reflectively; entry 0 is
        // the loopback binding.
        Method m = Class.forName("com.lantelio.jintegra.ProtocolConfig").getDeclaredMethod("getStringBindings");
        m.setAccessible(true);
        String loopback = ((String[]) m.invoke(null))[0];
        // the activator is reached (bind, alter context); the request stops writing the CLSID, a blank hidden value (Container.java:148)
        Exception e = assertThrows(StringIndexOutOfBoundsException.class, () -> new Container(loopback, null));
        assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("ResolveOxidCall")));
        // 0x800401E3 is MK_E_UNAVAILABLE, the code both the running object and the moniker binding
        // answer with.
        assertEquals(0x800401E3L, assertThrows(AutomationException.class, Container::getActiveObject).getCode());
        assertEquals(0x800401E3L, assertThrows(AutomationException.class, () -> Container.bindUsingMoniker("x")).getCode());
    }
}
