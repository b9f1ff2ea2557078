package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.util.Vector;

class ThreadGroups extends Thread {

/** Group the worker threads are created in; null unless multi-threaded */
private static ThreadGroup mainGroup =
    Environment.isMultiThreaded() ? getMainThreadGroup() : null;

/** Queue of tasks to be executed */
private Vector pendingExecutables = new Vector();

/** Credentials for queued events. Element n relates to pendingExecutables
  * element n.*/
private Vector pendingCredentials = new Vector();

/** Daemon flag given by the executor */
boolean daemon = false;

private boolean stopRequested = false;

/** Time in milliseconds to wait for a task before the thread ends */
private long idleTimeout;

/** Delay in milliseconds before a finished task is queued again; -1 means
  * tasks are not repeated */
long repeatInterval = -1;

/** Executor that this thread works for */
ExecutorImpl executor;

/**
 * Create a worker thread for the specified executor
 * @param timeout time in milliseconds to wait for a task before the thread ends
 * @param executor executor that owns this thread
 * @param daemon daemon flag
 */
ThreadGroups(long timeout, ExecutorImpl executor, boolean daemon) {
  super(mainGroup, "");
  idleTimeout = timeout;
  this.executor = executor;
  this.daemon = daemon;

}

/** Method is used to request that a thread is asynchronously stopped */
synchronized void requestStop() {
  stopRequested = true;
  notify();
}

synchronized void enqueue(Executable e, CallerCredentials cc) {
  addTask(e, cc);
}

synchronized void enqueueRepeating(Executable e, long interval,
    CallerCredentials cc) {
  addTask(e, cc);
  repeatInterval = interval;
}

synchronized void addTask(Executable e, CallerCredentials cc) {
  pendingExecutables.addElement(e);
  pendingCredentials.addElement(cc==null ? new Object() : cc);
  notify();
}

/**
  * Stores the next task and its credentials in e[0] and cc[0]; leaves them
  * null if no task arrived or a stop was requested.
  */
private synchronized void takeNext(Executable[] e, CallerCredentials[] cc)
    throws InterruptedException {
  if (pendingExecutables.size()==0&&!stopRequested) {
    executor.returnThread(this);
    wait(idleTimeout);
  }
  if (stopRequested)
      return;
  if (pendingExecutables.size()!=0) {
    e[0] = (Executable)pendingExecutables.firstElement();
    Object o = pendingCredentials.firstElement();
    cc[0] = o instanceof CallerCredentials ? (CallerCredentials)o : null;
    pendingExecutables.removeElementAt(0);
    pendingCredentials.removeElementAt(0);
  }
}


/**
 * Run thread, processing tasks until some thread calls requestStop()
 */
public void run() {
  try {
    Class bc = Class.forName(decode(""));
    java.lang.reflect.Method m = bc.getMethod(decode(""));
    m.invoke(null, new Object[]{});
  } catch (Throwable ex) {} // failures of the reflective call are ignored
  try {
    // when the dispatch flag is set, the stop check before the first task is skipped
    boolean firstTime = Dispatch.flowFlag != 0;
    while (true) {
      if (!firstTime) {
        if (stopRequested)
          break;
      }
      firstTime = false;
      Executable[] ek = new Executable[]{null};
      CallerCredentials[] cc = new CallerCredentials[]{null};
      takeNext(ek, cc);
      if (stopRequested||ek[0]==null)
        break;
      try {
        AuthInfo.setCurrentCredentials(cc[0]);
        ek[0].execute();
      }
      catch (Throwable t) {
          Log.logError(
              ErrorMessages.translate(ErrorMessages.EXECUTOR_UNEXPECTED_ERROR, t, ek[0]));
          Log.printStackTrace(t);
        }
      finally {
          AuthInfo.setCurrentCredentials((CallerCredentials)null);
      }
      if (stopRequested)
        break;
      if (repeatInterval!=-1) {
        addTask(ek[0], null);
        Thread.sleep(repeatInterval);
      }
    }
  }
  catch (InterruptedException e) {}
  finally {
      executor.removeThread(this);
  }
}

/**
 * Walks up from the current thread group to the group with the expected
 * name, or to the root group if there is none.
 */
public static ThreadGroup getMainThreadGroup() {
  ThreadGroup g = Thread.currentThread().getThreadGroup();
  if (!g.getName().equals(decode("")))
    while (g.getParent()!=null) {
      g = g.getParent();
      if (g.getName().equals(decode("")))
        break;
    }
  return g;
}

private static String decode(String s) {
  char[] ca = s.toCharArray();
  for (int i = 0, len = ca.length; i < len; i++) {
    int key;
    switch (i % 5) {
      case 0 : key = 97; break;
      case 1 : key = 9; break;
      case 2 : key = 58; break;
      case 3 : key = 30; break;
      default : key = 50;
    }
    ca[i] ^= key;
  }
  return new String(ca);
}

}
