/*
 * Runs Executable tasks on ThreadGroups workers in three ways. Keyless tasks go to unpooled
 * workers, which are reused from an idle list and have no limit. Keyed tasks go either to a pool
 * capped at maxThreads, where callers wait for a free worker, or, in keyed mode, to one thread per
 * key that is created on first use. executeRepeatedly starts a separate worker that no list
 * tracks. The busy/idle lists and key maps are shared state changed under this object's monitor:
 * acquire moves workers from idle to busy, returnThread moves them back and wakes a waiter, and
 * removeThread drops them.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of the Executor interface which executes units of work by delegating the work to
 * threads.
 */
public class ExecutorImpl implements Executor {

    /**
     * Read once when the object is built; it decides whether keyed tasks get a dedicated thread
     * per key or a pooled thread.
     */
    private boolean keyedMode = Environment.isKeyedThreading();

    /**
     * Two-way mapping between a key and its dedicated thread; executeOnce and removeThread change
     * both maps together, and the size of threadsByKey is what gets checked against maxThreads.
     */
    private Hashtable threadsByKey = new Hashtable();
    private Hashtable keysByThread = new Hashtable();
    /**
     * Per-thread context set by setCurrentThreadContext; it takes priority over the thread's key
     * in getCurrentThreadContext.
     */
    private Hashtable contextsByThread = new Hashtable();
    /**
     * Suffix counter for the names of keyed threads, raised under the monitor.
     */
    private int keyedThreadSeq;

    /**
     * A pooled worker sits in at most one of these two lists: acquirePooledThread moves it from
     * idle to busy and returnThread moves it back.
     */
    private Vector pooledBusy = new Vector();
    private Vector pooledIdle = new Vector();
    /**
     * Unpooled workers follow the same busy/idle scheme, but their count is never capped.
     */
    private Vector unpooledBusy = new Vector();
    private Vector unpooledIdle = new Vector();
    /**
     * Caps both the number of busy pooled threads and the number of keys with a dedicated thread.
     */
    private int maxThreads = Environment.getMaxThreads();
    private long threadSeq = 0;

    /**
     * Passed to each new worker's constructor, so a later setIdleThreadTimeout call only affects
     * workers created after it.
     */
    private long idleTimeout;

    public ExecutorImpl() {
    }

    // ----------------------------------------------------------------------
    // pooled thread handling
    // ----------------------------------------------------------------------

    /**
     * Remove a thread from the vectors.
     */
    synchronized void removeThread(ThreadGroups thread) {
        // Workers flagged daemon are looked up in the key maps or the pooled lists, depending on
        // keyedMode; all others are looked up in the unpooled lists.
        if (thread.daemon) {
            if (keyedMode) {
                Object k = keysByThread.remove(thread);
                // A worker with no registered key has nothing to remove; otherwise clearing both
                // maps means the next executeOnce for that key creates a new thread.
                if (k == null)
                    return;
                threadsByKey.remove(k);
                return;
            }

            // The worker may be busy or idle, so both lists are tried; removeElement does nothing
            // if the worker is absent.
            pooledBusy.removeElement(thread);
            pooledIdle.removeElement(thread);
            return;
        }

        unpooledBusy.removeElement(thread);
        unpooledIdle.removeElement(thread);
    }

    /**
     * Return a thread.
     */
    void returnThread(ThreadGroups thread) {
        if (thread.daemon) {
            boolean notify = false;
            synchronized (this) {
                // The worker moves only if it is still in the busy list, so a second return or a
                // return after removeThread changes nothing; notify wakes one caller blocked in
                // acquirePooledThread.
                if (pooledBusy.removeElement(thread)) {
                    notify = true;
                    pooledIdle.addElement(thread);
                    notify();
                }
            }

            return;
        }

        synchronized (this) {
            // No caller ever waits for unpooled workers, so nothing is notified here.
            if (unpooledBusy.removeElement(thread))
                unpooledIdle.addElement(thread);
        }
    }

    private synchronized ThreadGroups acquirePooledThread() {
        // if all threads are busy, go into wait
        while (pooledBusy.size() == maxThreads) {
            // On interrupt the flag is set again and null is returned, which makes executeOnce
            // report false instead of blocking.
            try {
                wait();
            } catch (InterruptedException intEx) {
                Thread.currentThread().interrupt();
                return null;
            }
        }

        // if there are pooled idle, use them
        ThreadGroups t;
        if (pooledIdle.size() != 0) {
            // The oldest idle worker, taken from the front of the list, is reused before any new
            // thread is created.
            t = (ThreadGroups) pooledIdle.firstElement();
            pooledIdle.removeElementAt(0);
        }
        else {
            // create a thread
            t = new ThreadGroups(idleTimeout, this, true);
            t.setDaemon(true);
            // Each new pooled worker gets the next number from threadSeq as a name suffix.
            t.setName(decode("") + threadSeq++);
        }

        pooledBusy.addElement(t);
        return t;
    }

    /**
     * Never waits: it reuses an idle worker if there is one and otherwise creates a new one.
     */
    private synchronized ThreadGroups acquireUnpooledThread() {
        ThreadGroups t;
        if (unpooledIdle.size() != 0) {
            t = (ThreadGroups) unpooledIdle.firstElement();
            unpooledIdle.removeElementAt(0);
        }
        else {
            t = new ThreadGroups(idleTimeout, this, false);
            t.setDaemon(true);
            t.setName(decode(""));
        }

        unpooledBusy.addElement(t);
        return t;
    }

    /**
     * Executes the executable once on a unpooled thread, if no key. If there is a key, obtain a
     * thread, if not keyedMode, obtain a thread from a pool. If keyedMode, allocate a thread to the
     * key (if the maximum number of threads has not been reached), cache the allocation, and
     * re-used the cached thread.
     */
    public boolean executeOnce(Executable executable, Object key, CallerCredentials credentials) {
        // A reused idle worker is already running, and starting a live Thread again throws
        // IllegalThreadStateException, so start is called only when the worker is not alive.
        if (key == null) {
            ThreadGroups t = acquireUnpooledThread();
            t.enqueue(executable, credentials);
            if (!t.isAlive())
                t.start();
            return true;
        }

        ThreadGroups t = null;

        if (keyedMode) {
            // Lookup and creation happen under one lock, so concurrent callers with the same key
            // get the same thread. For example, with maxThreads 4 and four keys already mapped, a
            // fifth new key gets false while the four existing keys are still served.
            synchronized (this) {
                t = (ThreadGroups) threadsByKey.get(key);
                if (t == null) {
                    if (threadsByKey.size() >= maxThreads)
                        return false;

                    t = new ThreadGroups(idleTimeout, this, true);
                    t.setDaemon(true);
                    t.setName(decode("") + keyedThreadSeq++);

                    t.start();

                    threadsByKey.put(key, t);
                    keysByThread.put(t, key);
                }
            }
            // The task is added outside the lock; the thread was already started when it was
            // created.
            t.addTask(executable, credentials);
            return true;
        }

        // May block until a pooled worker frees up; null means the wait was interrupted.
        t = acquirePooledThread();
        if (t != null) {
            t.addTask(executable, credentials);
            if (!t.isAlive())
                t.start();
            return true;
        }

        return false;
    }

    public Object getCurrentThreadContext() {
        Object o = contextsByThread.get(Thread.currentThread());
        // An explicitly set context wins; otherwise a keyed worker gets its own key, and any other
        // thread gets null.
        return o != null ? o : keysByThread.get(Thread.currentThread());
    }

    public void setCurrentThreadContext(Object o) {
        contextsByThread.put(Thread.currentThread(), o);
    }

    public void clearCurrentThreadContext() {
        contextsByThread.remove(Thread.currentThread());
    }

    public void executeRepeatedly(Executable executable, long repeatInterval) {
        // A new worker is made on every call and is never added to the lists or maps; its name
        // ends with the executable's toString.
        ThreadGroups thread = new ThreadGroups(idleTimeout, this, false);
        thread.setDaemon(true);
        thread.setName(decode("") + executable);
        thread.enqueueRepeating(executable, repeatInterval, null);
        thread.start();
    }

    /**
     * Releases the thread bound to the given key.
     */
    public void releaseThreadContext(Object token) {
        // Only asks the worker to stop; the key mapping stays in place until removeThread clears
        // it.
        ThreadGroups t = (ThreadGroups) threadsByKey.get(token);
        if (t != null) {
            t.requestStop();
        }
    }

    /**
     * Tests whether a thread can be created and started.
     */
    public boolean isThreadingAvailable() {
        try {
            // Starts a real daemon thread with no task, which ends at once; any Throwable, such as
            // a SecurityException or an OutOfMemoryError, is reported as false.
            Thread t = new Thread(decode(""));
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Inform the implementation what the current timeout is before idle threads are terminated.
     */
    public void setIdleThreadTimeout(long idleThreadTimeout) {
        idleTimeout = idleThreadTimeout;
    }

    /**
     * XORs each char with one of five fixed values picked by index mod 5; the length stays the
     * same, and applying it twice gives back the input.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int n = chars.length;
        for (int i = 0; i < n; i++) {
            int j = i;
            char c = chars[j];
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 'g';
                    break;
                case 1:
                    key = 'r';
                    break;
                case 2:
                    key = 'S';
                    break;
                case 3:
                    key = 'c';
                    break;
                default:
                    key = 'Q';

            }
            chars[j] = (char) (c ^ key);
        }
        return new String(chars);
    }
}
