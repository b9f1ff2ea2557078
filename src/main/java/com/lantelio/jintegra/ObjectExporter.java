/*
 * Keeps local reference counts for remote interface pointers reached through one exporter id, and
 * sends the matching remote calls over a connection resolved lazily through OxidResolver. addRef
 * and releaseRef update two tables under the object's lock: strongRefs, keyed by ipid, and
 * refsById, keyed by a Long oid. Releases go out at once in remoteRelease or, with asyncRelease,
 * through a ReleaseTask that moves them into pendingReleases for flushBatch to send as one call.
 * releaseAll stops queued tasks, flushes the batch, releases the strong refs and sets released,
 * after which queryInterface and remoteCall throw.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class ObjectExporter
{
    /**
     * Set only by releaseAll. After that, checkNotReleased throws on each queryInterface and
     * remoteCall.
     */
    private boolean released;
    /**
     * When true, releaseRef drops this exporter's entry from the transport once both tables are
     * empty.
     */
    private static boolean batchReleases;
    private long exporterId;
    private Uuid oxid;
    private Connection connection;
    /**
     * Maps each ipid to a RefCount. releaseAll sends the whole table in one release call and does
     * not clear it afterwards.
     */
    private Hashtable strongRefs;
    /**
     * Maps the oid, boxed as a Long, to a RefCount. Long keys with equal values match, so the
     * fresh wrapper each call creates still finds the entry.
     */
    private Hashtable refsById;
    /**
     * Maps each ipid to a RefCount of releases waiting for flushBatch. The table object is
     * replaced on each flush, so it is touched only under the lock.
     */
    private Hashtable pendingReleases;
    private OxidResolver transport;
    AuthInfo authInfo;
    static boolean asyncRelease;
    
    
    long getExporterId() {
        return exporterId;
    }
    
    int getMajorVersion() {
        return transport.getMajorVersion();
    }
    
    int getMinorVersion() {
        return transport.getMinorVersion();
    }
    
    
    
    void addRef(Uuid ipid, long otherOxid, int refs) {
        // Both RefCount objects are built before taking the lock, so the synchronized block only
        // looks up and inserts. Each table needs its own instance, otherwise one update would
        // change both counts.
        int devNull = Dispatch.controlFlag;
        RefCount newRef = new RefCount(refs);
        RefCount targetObjectRef = new RefCount(refs);
        int rc = 0;
        int oxidCount = 0;
        String description = xorString("");
        Long idWrapper = new Long(otherOxid);
        
        synchronized (this) {
            RefCount refIpid = (RefCount)strongRefs.get(ipid);
            if (refIpid == null) {
                rc = 1;
            } 
            if (rc != 0) {
                strongRefs.put(ipid, newRef);
                if (devNull != 0) {
                    refIpid.addRefs(refs);
                } 
            }else {
                refIpid.addRefs(refs);
            }
            // rc becomes the resulting count: refs for a new entry, otherwise the entry's count
            // after addRefs.
            rc = rc != 0?refs:refIpid.count;
            
            RefCount refOid = (RefCount)refsById.get(idWrapper);
            if (refOid == null) {
                oxidCount = 1;
            } 
            if (oxidCount != 0) {
                refsById.put(idWrapper, targetObjectRef);
                if (devNull != 0) {
                    refOid.addRefs(refs);
                } 
            }else {
                refOid.addRefs(refs);
            }
            oxidCount = oxidCount != 0?refs:refOid.count;
        }
        // the description is built but not used
        description = description+xorString("")+ipid+xorString("")+rc+xorString("")+otherOxid+xorString("")+oxidCount;
    }
    
    
    
    void releaseRef(Uuid ipid, long oid, int refs) {
        // Decrements the ipid and oid tables separately and removes an entry only when its count
        // is exactly zero. A count driven below zero stays in the table and is logged further
        // down.
        int devNull = Dispatch.controlFlag;
        String description = xorString("");
        Long idWrapper = new Long(oid);
        int rc = 0;
        int oxidCount = 0;
        RefCount targetObjectRef;
        RefCount refIpid;
        synchronized (this) {
            refIpid = (RefCount)strongRefs.get(ipid);
            if (refIpid != null) {
                refIpid.releaseRefs(refs);
                rc = refIpid.count;
                if (rc == 0) {
                    strongRefs.remove(ipid);
                } 
            } 
            targetObjectRef = (RefCount)refsById.get(idWrapper);
            if (targetObjectRef != null) {
                targetObjectRef.releaseRefs(refs);
                oxidCount = targetObjectRef.count;
                if (oxidCount == 0) {
                    refsById.remove(idWrapper);
                } 
            } 
            
            // Checked inside the lock so that addRef, which also synchronizes on this exporter,
            // cannot add an entry between the emptiness test and removeIpidEntry.
            if (batchReleases && 
                strongRefs.size() == 0 && 
                refsById.size() == 0
            ) {
                    transport.removeIpidEntry(exporterId);
                } 
        }
        
        // These diagnostics run after the lock is released and work from the local copies, so
        // logging never holds the exporter lock.
        if (refIpid == null) {
            String msg = ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT, xorString(""), ipid);
            Log.logError(msg);
        } 
        
        if (refIpid != null || devNull != 0) {
            description = xorString("")+ipid+xorString("")+rc;
        } 
        
        if (rc < 0) {
            String msg = ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, xorString(""), ipid);
            Log.logError(msg);
        } 
        
        if (targetObjectRef == null) {
            String msg = ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT, xorString(""), Long.toString(oid));
            Log.logError(msg);
        } 
        
        if (targetObjectRef != null || devNull != 0) {
            description = description+xorString("")+oid+xorString("")+oxidCount;
        } 
        if (oxidCount < 0) {
            String msg = ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, xorString(""), Long.toString(oid));
            Log.logError(msg);
        } 
    }
    
    
    
    
    
    synchronized void releaseAll() {
        
        // Shutdown is raised first so that ReleaseTasks running afterwards return without touching
        // the counts. flushBatch then sends pending releases before the strong references go out.
        ReleaseTask.setShutdown(true);
        flushBatch();
        
        if (strongRefs.size() == 0) {
            return;
        } 
        
        RemReleaseCall call = new RemReleaseCall(strongRefs);
        call.setVersion(getMajorVersion(), getMinorVersion());
        
        try {
            ensureConnected();
            call.invoke(BindContext.create(connection, TypeInfo.IID_IREM_UNKNOWN, null), oxid, exporterId, TypeInfo.IID_IREM_UNKNOWN);
        }catch(IOException e) {
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_ALL_OBJ_REFS, e));
        } 
        // Set even when the call failed, because the IOException is only logged. Later use of this
        // exporter throws either way.
        released = true;
    }
    
    
    // Adds every exporter id not already present in the given vector.
    void collectKeys(Vector refsFound) {
        int devNull = Dispatch.controlFlag;
        // Iterates a clone, so puts and removes by addRef and releaseRef on other threads do not
        // disturb the enumeration. The keys are the Long oids.
        Enumeration keys = ((Hashtable)refsById.clone()).keys();
        int needNext;
        if (devNull != 0) {
            needNext = 0;
        } else {
            needNext = 1;
        }
        outer:
        while (true) {
            if (needNext != 0) {
                if (!keys.hasMoreElements()) {
                    return;
                } 
                needNext = 0;
                continue;
            } 
            Object key = keys.nextElement();
            Vector target = refsFound;
            Object element = key;
            while (!target.contains(element)) {
                target = refsFound;
                element = key;
                if (devNull == 0) {
                    target.addElement(element);
                    needNext = 1;
                    continue outer;
                } 
            }
            needNext = 1;
        }
    }
    
    
    
    
    
    ObjectExporter(long id, Uuid oxidReq, Connection conn, OxidResolver loc) {
        released = false;
        strongRefs = new Hashtable();
        refsById = new Hashtable();
        pendingReleases = new Hashtable();
        exporterId = id;
        oxid = oxidReq;
        connection = conn;
        transport = loc;
    }
    
    /**
     * Leaves oxid and connection null. ensureConnected resolves them through the transport before
     * the first remote call, or setEndpoint supplies them.
     */
    ObjectExporter(long id, OxidResolver loc) {
        released = false;
        strongRefs = new Hashtable();
        refsById = new Hashtable();
        pendingReleases = new Hashtable();
        exporterId = id;
        transport = loc;
    }
    
    void setEndpoint(Uuid oxidReq, Connection conn) {
        oxid = oxidReq;
        connection = conn;
    }
    
    /**
     * A double check: the unlocked test keeps the common path lock-free, and the second test under
     * the lock lets only one thread call resolveRemote.
     */
    private void ensureConnected()
            throws IOException
    {
        if (connection == null) {
            
            synchronized (this) {
                if (connection == null) {
                    transport.resolveRemote(this, authInfo);
                }
            }
        }
    }
    
    void remoteAddRef(Uuid ipid, long oid, int refs, AuthInfo authInfo)
            throws IOException
    {
        // The remote call is made first, and addRef runs only if invoke returns normally, so the
        // local counts record only references the remote side accepted.
        RemRelease call = new RemRelease(ipid, refs);
        call.setVersion(getMajorVersion(), getMinorVersion());
        ensureConnected();
        call.invoke(BindContext.create(connection, TypeInfo.IID_IREM_UNKNOWN, authInfo), oxid, exporterId, TypeInfo.IID_IREM_UNKNOWN);
        
        addRef(ipid, oid, refs);
    }
    
    /**
     * Accumulates releases per ipid in pendingReleases, and flushBatch later sends them as one
     * call.
     */
    void addBatchedRef(Uuid ipid, long oid, int refs) {
        int devNull = Dispatch.controlFlag;
        RefCount newRef = new RefCount(refs);
        
        synchronized (this) {
            RefCount refIpid = (RefCount)pendingReleases.get(ipid);
            if (refIpid == null) {
                pendingReleases.put(ipid, newRef);
                if (devNull != 0) {
                    refIpid.addRefs(refs);
                } 
            }else {
                refIpid.addRefs(refs);
            }
        }
    }
    
    void flushBatch() {
        Hashtable releases;
        
        Hashtable tmp = new Hashtable();
        
        // The table is swapped under the lock and sent outside it, so new batched releases go into
        // the fresh table while the network call runs.
        synchronized (this) {
            releases = pendingReleases;
            pendingReleases = tmp;
        }
        
        if (releases.size() == 0) {
            return;
        } 
        
        RemReleaseCall call = new RemReleaseCall(releases);
        call.setVersion(getMajorVersion(), getMinorVersion());
        
        
        try {
            ensureConnected();
            
            call.invoke(BindContext.create(connection, TypeInfo.IID_IREM_UNKNOWN, null), oxid, exporterId, TypeInfo.IID_IREM_UNKNOWN);
        }catch(IOException e) {
            // On failure the batch is only logged. The swapped-out entries are not put back, so
            // they are not retried.
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_BATCHED_OBJ_REFS, releases, e));
        } 
    }
    
    void remoteRelease(Uuid ipid, long oid, int refs, boolean batched, AuthInfo authInfo)
            throws IOException
    {
        // The async path returns at once. The task later applies releaseRef and addBatchedRef, so
        // the remote release leaves with the next flushBatch. Batched callers always take the
        // direct path.
        if (asyncRelease && !batched) {
            
            ReleaseTask task = new ReleaseTask(this, ipid, oid, refs);
            
            Dispatch.getExecutor().executeOnce(task, null, null);
        } else {
            
            // The local count is lowered before the remote call, and an IOException is logged
            // rather than thrown, so a failed remote release leaves the local count already
            // decremented.
            releaseRef(ipid, oid, refs);
            RemReleaseCall call = new RemReleaseCall(ipid, refs);
            call.setVersion(getMajorVersion(), getMinorVersion());
            
            try {
                ensureConnected();
                call.invoke(BindContext.create(connection, TypeInfo.IID_IREM_UNKNOWN, authInfo), oxid, exporterId, TypeInfo.IID_IREM_UNKNOWN);
            }catch(IOException e) {
                Log.logError(ErrorMessages.translate(ErrorMessages.RELEASER_GOT_EXCEPTION, e, ipid));
            } 
        } 
    }
    
    StdObjRef queryInterface(Uuid ipid, Uuid iid, AuthInfo authInfo)
            throws IOException
    {
        checkNotReleased();
        // A null iid is rejected before any call is built or a connection resolved.
        if (iid == null) {
            throw new NullPointerException();
        } 
        
        RemQueryInterfaceCall call = new RemQueryInterfaceCall(ipid, iid);
        call.setVersion(getMajorVersion(), getMinorVersion());
        ensureConnected();
        call.invoke(BindContext.create(connection, TypeInfo.IID_IREM_UNKNOWN, authInfo), oxid, exporterId, TypeInfo.IID_IREM_UNKNOWN);
        
        // A missing object reference is logged and reported as null rather than thrown, so callers
        // must check the result.
        if (call.getObjRef() == null) {
            
            String msg = ErrorMessages.translate(ErrorMessages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID, iid, ipid);
            Log.logError(msg);
            return null;
        } 
        
        StdObjRef objRef = call.getObjRef();
        // Ties the returned reference to the transport address, this exporter and the requested
        // iid.
        objRef.attach(transport.getAddress(), this, iid);
        return objRef;
    }
    
    void remoteCall(Uuid ipid, Rpc call, Uuid iid, AuthInfo authInfo)
            throws IOException
    {
        checkNotReleased();
        ensureConnected();
        // Unlike the IRemUnknown calls, the binding uses the caller's iid, and the call targets
        // the ipid instead of oxid.
        BindContext bc = BindContext.create(connection, iid, authInfo);
        bc.setInterfaceId(iid);
        call.setVersion(getMajorVersion(), getMinorVersion());
        call.invoke(bc, ipid, exporterId, iid);
    }
    
    /**
     * Once releaseAll has run, this logs and throws an unchecked RuntimeException with the same
     * message.
     */
    private void checkNotReleased() {
        if (released) {
            
            java.lang.String msg = ErrorMessages.translate(ErrorMessages.CANNOT_USE_COM_OBJS, xorString(""));
            Log.logError(msg);
            throw new java.lang.RuntimeException(msg);
        } 
    }
    
    public java.lang.String toString() {
        return ErrorMessages.translate(ErrorMessages.REM_OBJECT_EXPORTER_TO_STRING, Long.toHexString(exporterId), connection);
    }
    
    // Decodes an obfuscated string literal with a repeating XOR key.
    private static java.lang.String xorString(java.lang.String encrypted) {
        final char[] chars = encrypted.toCharArray();
        final int keyLen = 5;
        final int[] keyBytes = new int[]{23, 31, 94, 117, 15};
        final int count = chars.length;
        for (int i = 0; i < count; i++) {
            chars[i] = (char)(chars[i] ^ keyBytes[i % keyLen]);
        }
        return new java.lang.String(chars);
    }
    
    
    static  {
        // Both flags are read once at class load, so later configuration changes do not affect any
        // exporter.
        batchReleases = Environment.isAsyncEnabled();
        asyncRelease = Dispatch.useAsyncRelease();
    }
}
