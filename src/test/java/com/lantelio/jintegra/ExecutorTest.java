/*
 * Exercises ExecutorImpl and runtime services that share one test JVM: one-off work on a worker
 * thread carrying the caller's credentials, and keyed threads bound one per key and refused when
 * full. It also covers pooled calls waiting while every thread is busy, repeated work, the
 * executor and shutdown hook that touching Dispatch installs, logging with a flush interval, and
 * causality-id bookkeeping. The tests that set a system property or Log.flushInterval put them
 * back in finally blocks.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import sun.misc.Unsafe;

class ExecutorTest {

    /**
     * Reads a declared field by reflection; a null target reads a static field, as for the
     * credentials ThreadLocal and Unsafe's instance.
     */
    static Object field(Class<?> c, String name, Object target) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    void onceRunsOnAWorkerWithTheCallersCredentials() throws Exception {
        BlockingQueue<Object[]> seen = new ArrayBlockingQueue<>(4);
        CallerCredentialsImpl cc = new CallerCredentialsImpl("dom", "joe", true);
        assertTrue(new ExecutorImpl().executeOnce(() -> {
            try {
                // The ThreadLocal is read on the worker itself, so it shows what executeOnce
                // installed for that run.
                seen.add(new Object[] {Thread.currentThread(), ((ThreadLocal<?>) field(AuthInfo.class, "currentCredentials", null)).get()});
            } catch (Exception e) {
                seen.add(new Object[] {e, null});
            }
        }, null, cc));
        Object[] r = seen.poll(5, TimeUnit.SECONDS);
        // The work ran off the test thread, and the credentials it saw are the object passed in,
        // by identity.
        assertNotSame(Thread.currentThread(), r[0]);
        assertSame(cc, r[1]);
    }

    @Test
    void keyedThreadsAreOnePerKeyAndRefuseWhenFull() throws Exception {
        System.getProperties().setProperty("", "1"); // every Environment key is blank: keyed threading, 1 thread
        ExecutorImpl ex;
        try {
            ex = new ExecutorImpl();
        } finally {
            // Removed right after construction, so the setting affects only this executor.
            System.getProperties().remove("");
        }
        BlockingQueue<Object[]> seen = new ArrayBlockingQueue<>(4);
        for (int i = 0; i < 2; i++) {
            assertTrue(ex.executeOnce(() -> seen.add(new Object[] {Thread.currentThread(), ex.getCurrentThreadContext()}), "a", null));
        }
        Object[] first = seen.poll(5, TimeUnit.SECONDS), second = seen.poll(5, TimeUnit.SECONDS);
        // Two runs under key "a" land on one thread, and that thread's context is the key itself.
        assertSame(first[0], second[0]);
        assertEquals("a", first[1]);
        // a context the work sets and clears leaves the thread's key in place, so its thread is unbound when it ends
        assertTrue(ex.executeOnce(() -> {
            ex.setCurrentThreadContext("ctx");
            seen.add(new Object[] {Thread.currentThread(), ex.getCurrentThreadContext()});
            ex.clearCurrentThreadContext();
            seen.add(new Object[] {Thread.currentThread(), ex.getCurrentThreadContext()});
        }, "a", null));
        // Setting a context overrides the key; clearing it falls back to "a", not to null.
        assertEquals("ctx", seen.poll(5, TimeUnit.SECONDS)[1]);
        assertEquals("a", seen.poll(5, TimeUnit.SECONDS)[1]);
        // The single thread is bound to "a", so key "b" gets false back instead of a thread.
        assertFalse(ex.executeOnce(() -> {}, "b", null));
        // Releasing "a" lets its thread end, and join waits up to 5 s before the thread must be
        // dead; only then is "b" accepted.
        ex.releaseThreadContext("a");
        ((Thread) first[0]).join(5000);
        assertFalse(((Thread) first[0]).isAlive());
        assertTrue(ex.executeOnce(() -> {}, "b", null));
    }

    @Test
    void pooledCallWaitsWhileAllThreadsAreBusy() throws Exception {
        ExecutorImpl ex = new ExecutorImpl();
        CountDownLatch hold = new CountDownLatch(1);
        // Fills every thread with work blocked on hold, each under its own key.
        for (int i = 0; i < Environment.getMaxThreads(); i++)
            assertTrue(ex.executeOnce(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
            }, "k" + i, null));
        CountDownLatch ran = new CountDownLatch(1);
        Thread caller = new Thread(() -> ex.executeOnce(ran::countDown, "late", null));
        caller.start();
        // After 300 ms the caller is still inside executeOnce, so the late call waits rather than
        // being refused.
        caller.join(300);
        assertTrue(caller.isAlive());
        hold.countDown();
        // Releasing hold frees the threads, and the waiting work then runs.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    void repeatedWorkRunsAgainAtTheInterval() throws Exception {
        CountDownLatch runs = new CountDownLatch(3);
        long start = System.currentTimeMillis();
        new ExecutorImpl().executeRepeatedly(runs::countDown, 50);
        assertTrue(runs.await(5, TimeUnit.SECONDS));
        // Three runs 50 ms apart span at least two intervals, so the elapsed time is no less than
        // 2 × 50 = 100 ms.
        assertTrue(System.currentTimeMillis() - start >= 100);
    }

    @Test
    void touchingDispatchInstallsTheExecutorAndTheShutdownHookOnce() throws Exception {
        assertTrue(Dispatch.getExecutor() instanceof ExecutorImpl);
        // The executor's idleTimeout equals Environment's keep-alive timeout.
        assertEquals(Environment.getKeepAliveTimeout(), field(ExecutorImpl.class, "idleTimeout", Dispatch.getExecutor()));
        assertTrue(Dispatch.isSchedulingEnabled());
        Field hooks = Class.forName("java.lang.ApplicationShutdownHooks").getDeclaredField("hooks");
        Unsafe u = (Unsafe) field(Unsafe.class, "theUnsafe", null);
        // Unsafe reads the JDK's static hooks map by base and offset, without making the field
        // accessible.
        Map<?, ?> m = (Map<?, ?>) u.getObject(u.staticFieldBase(hooks), u.staticFieldOffset(hooks));
        // Exactly one ShutdownThread is registered, however often Dispatch was touched before.
        assertEquals(1, m.keySet().stream().filter(t -> t instanceof ShutdownThread).count());
    }

    @Test
    void aFlushIntervalWithoutALogFileKeepsLoggingToTheStream() {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        Log.logImmediately(Log.LEVEL_WARN, new PrintStream(sink, true));
        // No log file plus a flush interval of 1: the message must still reach the stream given to
        // logImmediately.
        Log.logFileName = null;
        Log.flushInterval = 1;
        try {
            Log.log(Log.LEVEL_WARN, "after the interval");
        } finally {
            // Reset to 0, so later logging in the JVM runs without an interval.
            Log.flushInterval = 0;
        }
        assertTrue(sink.toString().contains("after the interval"));
    }

    @Test
    void causalityIdsFollowTheInboundCall() {
        Uuid inbound = new Uuid();
        CausalityTracker.setCurrent(inbound);
        // With an inbound id set, acquire returns that same id and records causality under 5 until
        // release.
        assertSame(inbound, CausalityTracker.acquire(5, "m"));
        assertTrue(CausalityTracker.hasCausality(5L));
        CausalityTracker.release(5, "m", inbound);
        assertFalse(CausalityTracker.hasCausality(5L));
        CausalityTracker.clearCurrent();
        assertNull(CausalityTracker.currentUuid());
        // With no inbound id, acquire makes a new id.
        Uuid own = CausalityTracker.acquire(7, "m");
        assertNotEquals(inbound, own);
        // Two acquires with 0 give two different ids.
        assertNotEquals(CausalityTracker.acquire(0, "m"), CausalityTracker.acquire(0, "m"));
        CausalityTracker.release(7, "m", own);
        CausalityTracker.release(7, "m", own); // unknown by now: logged, not thrown
    }
}
