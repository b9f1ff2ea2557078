package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import com.lantelio.spi.CallerCredentials;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** NTLM on the binds of the runtime's own client to its own server over loopback. */
@Timeout(30)
class AuthTest {

    static {
        TestIds.install();
    }

    /** An exported object that tells who its server thread runs a call for. */
    public static class Who {
        public String caller() throws Exception {
            // The server keeps the caller's credentials in a private static ThreadLocal of
            // AuthInfo, read here by reflection on the thread running the call.
            CallerCredentials c = (CallerCredentials) ((ThreadLocal<?>) ExecutorTest.field(AuthInfo.class, "currentCredentials", null)).get();
            return c.getCallerDomain() + "\\" + c.getCallerUser() + " " + c.isCallerAuthenticated();
        }
    }

    @Test
    void anAuthenticatedBindCarriesTheAccountToTheServer() throws Exception {
        MarshalStream w = new MarshalStream(true, null);
        ObjectRegistry.marshal(new Who(), null, null).marshal(w, TypeInfo.IID_IDISPATCH, false);
        // The OBJREF is parsed as a client would read it, so calls go over loopback to the
        // listener instead of direct.
        Dispatch d = new Dispatch(new StdObjRef(false, WireTest.reader(w.snapshotBytes())));
        // Set before the first call, so the bind itself is authenticated.
        d.authInfo = new AuthInfo("DOM", "alice", "secret");
        // the server parsed the AUTHENTICATE message of auth3; with no domain server configured (AuthConfig) none checks it
        assertEquals("DOM\\alice false", d.invokeMethodByName("caller", new Object[0]));
    }
}
