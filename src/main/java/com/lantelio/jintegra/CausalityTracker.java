package com.lantelio.jintegra;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

final class CausalityTracker {

/** Causality uuid of each thread, keyed by thread */
private static Hashtable threadUuids = new Hashtable();

/** Vector of active call ids (Long) for each causality uuid */
private static Hashtable causalityVectors = new Hashtable();

static void setTraceStream(PrintStream out) {
}

/** Returns a new uuid if callInbound is 0. Otherwise records callInbound
  * under the current thread's causality uuid, using a new uuid if the
  * thread has none, and returns that uuid. */
static synchronized Uuid acquire(long callInbound, String callDetails) {
  if (callInbound==0)
    return new Uuid();
  Thread thread = Thread.currentThread();
  Uuid uuid = (Uuid)threadUuids.get(thread);
  if (uuid==null) {
    uuid = new Uuid();
    Vector v = new Vector();
    v.addElement(new Long(callInbound));
    causalityVectors.put(uuid, v);
    if (Dispatch.flowFlag == 0)
      return uuid;
  }
  Vector v = (Vector)causalityVectors.get(uuid);
  if (v==null) {
    v = new Vector();
    causalityVectors.put(uuid, v);
  }
  v.addElement(new Long(callInbound));
  return uuid;
}

/** Removes the supplied callInbound from the list of active inbound calls */
static synchronized void release(long callInbound, String callName, Uuid uuid) {
  if (callInbound==0)
    return;
  Vector v = (Vector)causalityVectors.get(uuid);
  if (v==null) {
    Log.logError(ErrorMessages.translate(ErrorMessages.CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO,
        Long.toString(callInbound), callName));
    if (Dispatch.flowFlag == 0)
      return;
  }
  v.removeElement(new Long(callInbound));
  if (v.size()==0)
    causalityVectors.remove(uuid);
}

static Uuid currentUuid() {
  return (Uuid)threadUuids.get(Thread.currentThread());
}

/** Returns whether c is an active inbound call id of the current thread's causality */
static synchronized boolean hasCausality(Long c) {
  Uuid uuid = (Uuid)threadUuids.get(Thread.currentThread());
  if (uuid==null)
    return false;
  Vector v = (Vector)causalityVectors.get(uuid);
  return v==null||!v.contains(c) ? false : true;
}

/** Sets causality uuid in current thread */
static synchronized void setCurrent(Uuid uuid) {
  threadUuids.put(Thread.currentThread(), uuid);
}

/** Removes causality uuid of current thread */
static synchronized void clearCurrent() {
  threadUuids.remove(Thread.currentThread());
}

}
