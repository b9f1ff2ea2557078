/*
 * Exports one Java target object to remote DCOM-style callers and answers their calls. Each
 * instance creates IPIDs for IDispatch, the connection-point container, error info, type info and
 * connection enumeration, and registers them with ObjectRegistry alongside a numeric object id.
 * invokeMethod routes each incoming call by IPID to a handler that reads arguments from an
 * UnmarshalStream and writes results to a MarshalStream; IPIDs it does not recognise fall through
 * to interface descriptors added by createInterfaceRef or registerInterface. Connection points are
 * built lazily by findConnectionPoint and kept in two tables. Reference counts decide lifetime:
 * when refCount reaches zero, releaseResources unregisters everything and drops the target.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

final class ExportedObject extends ObjectProxy {

	/**
	 * Each IPID is a fresh Uuid. Both constructors register every one of them except otherIpid, so
	 * a call arriving on any of them resolves to this object.
	 */
	private Uuid dispatchIpid = new Uuid();
	private Uuid containerIpid = new Uuid();
	private Uuid errorInfoIpid = new Uuid();
	private Uuid typeInfoIpid = new Uuid();
	private Uuid otherIpid = new Uuid();
	private Uuid enumConnectionsIpid = new Uuid();
	/**
	 * Maps IPIDs created by createInterfaceRef or registerInterface to their InterfaceDesc.
	 * invokeInterfaceMethod looks up incoming calls here.
	 */
	private Hashtable interfaceDescs = new Hashtable();
	/**
	 * Maps connection-point IPIDs to their DispatchRegistry. Having a key in this table is what
	 * makes invokeMethod treat a call as an IConnectionPoint call.
	 */
	private Hashtable eventSinks = new Hashtable();
	/**
	 * Starts from the clock value at class load and is incremented only under idLock, so ids
	 * allocated within one run are distinct and increasing.
	 */
	private static long idCounter = System.currentTimeMillis();
	private static Object idLock = new Object();
	private long objectId;

	/**
	 * Count of outstanding references. It is changed only inside the synchronized addRef and
	 * releaseRef, and reaching zero triggers releaseResources.
	 */
	long refCount = 0;
	private long lastAccessTime = System.currentTimeMillis();
	int serialNumber;

	/**
	 * Incremented under idLock in both constructors, because volatile alone does not make ++
	 * atomic.
	 */
	static volatile int instanceCounter = 0;
	Throwable pendingError = null;

	/**
	 * Adds refs to the count. Unless countZeroTime is -1, it also resets countZeroTime to 0,
	 * clearing any deadline that releaseRef set.
	 */
	synchronized void addRef(int refs) {
		refCount += refs;
		if(countZeroTime != -1)
			countZeroTime = 0;
	}

	/**
	 * Subtracts refs. Example: refCount 3 released by 2 leaves 1, and with a nonzero releaseDelay
	 * the deadline becomes now + releaseDelay. Released by 3, the count reaches 0 and all
	 * resources are freed while the monitor is held.
	 */
	synchronized void releaseRef(long refs) {
		refCount -= refs;
		if(refCount == 0) {
			releaseResources();
		}
		
		// only the extra reference is left: start the release countdown
		if(countZeroTime != -1 && refCount == 1 && releaseDelay != 0){
			countZeroTime = System.currentTimeMillis() + releaseDelay;
		}
	}

	/**
	 * Returns milliseconds until this object should be checked again. An object already at zero
	 * references reports two minutes. With the orphan timeout disabled the result is 0. Example: a
	 * 360000 ms timeout with the last access 100000 ms ago returns 260000.
	 */
	synchronized long timeUntilExpiry(long now) {
		if(refCount == 0)
			return 2 * 60 * 1000;

		if(TypeInfo.ORPHAN_TIMEOUT_MINUTES != 0) {
			if(lastAccessTime < now - TypeInfo.ORPHAN_TIMEOUT_MILLIS) {
				// object has not been accessed within the orphan timeout
				// (its client stopped pinging it): release it
				releaseRef(refCount);
				// The releaseRef call above drops every remaining reference at once, so the count
				// hits zero and releaseResources runs.
				return 2 * 60 * 1000;
			} else {
				return lastAccessTime + TypeInfo.ORPHAN_TIMEOUT_MILLIS - now;
			}
		}

		return 0;
	}
	
	/**
	 * Runs only from releaseRef when the count reaches zero. It unregisters the fixed IPIDs, then
	 * the per-interface, connection-point and sink IPIDs. The object id and export entry go last,
	 * and then the target and container are released and cleared.
	 */
	private void releaseResources(){
		if(dispatchIpid != null)
			ObjectRegistry.unregisterByUuid(dispatchIpid);
		if(containerIpid != null)
			ObjectRegistry.unregisterByUuid(containerIpid);
		if(errorInfoIpid != null)
			ObjectRegistry.unregisterByUuid(errorInfoIpid);
		if(typeInfoIpid != null)
			ObjectRegistry.unregisterByUuid(typeInfoIpid);
		if(otherIpid != null)
			ObjectRegistry.unregisterByUuid(otherIpid);
		if(enumConnectionsIpid != null){
			ObjectRegistry.unregisterByUuid(enumConnectionsIpid);
			// When this object wraps a ConnectionEnumerator, the enumerator is also detached from
			// this enumeration IPID.
			if(target instanceof ConnectionEnumerator)
				((ConnectionEnumerator)target).detach(enumConnectionsIpid);
		}
		if(interfaceDescs != null) {
			for(Enumeration e = interfaceDescs.keys(); e.hasMoreElements(); ) {
				ObjectRegistry.unregisterByUuid((Uuid)e.nextElement());
			}
		}
		if(eventSinks != null) {
			for(Enumeration e = eventSinks.keys(); e.hasMoreElements(); ) {
				// Keys are removed from the table while it is being walked, so the table ends
				// empty as well as unregistered.
				Uuid uuid = (Uuid)e.nextElement();
				eventSinks.remove(uuid);
				ObjectRegistry.unregisterByUuid(uuid);
			}
		}
		if(sinkProxiesByIid != null) {
			for(Enumeration e = sinkProxiesByIid.keys(); e.hasMoreElements(); ) {
				Uuid iid = (Uuid)e.nextElement();
				sinkProxiesByIid.remove(iid);
				ObjectRegistry.unregisterByUuid(iid);
			}
		}
		// The numeric id and export mapping are removed only after every IPID, so lookups by id
		// keep working until teardown is complete.
		ObjectRegistry.unregisterById(objectId);
		ObjectRegistry.removeExport(target);
		Cleaner.release(target);
		target = null;
		
		container = null;
	}

	long getLastAccessTime() {
		// Read by timeUntilExpiry. Nothing here updates it except setLastAccessTime.
		return lastAccessTime;
	}

	void setLastAccessTime() {
		// Records the current time, which pushes back the orphan deadline computed by
		// timeUntilExpiry.
		lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * Constructor allocating a new object id.
	 * 
	 * @param target
	 *            the java target object
	 */
	ExportedObject(Object target, Object container) {
		// Serial number and object id are taken under the same lock, but in two separate blocks.
		super(target, container);
		synchronized(idLock) {
			serialNumber = instanceCounter++;
		}
		// The creating side holds the initial reference, so refCount starts at 1, or 2 when a
		// release delay is set.
		addRef(1);

		synchronized(idLock) {
			objectId = idCounter++;
		}
		// Registration happens only after objectId is assigned, so lookups never see an object
		// without an id.
		ObjectRegistry.registerByUuid(dispatchIpid, this);
		ObjectRegistry.registerByUuid(containerIpid, this);
		ObjectRegistry.registerByUuid(errorInfoIpid, this);
		ObjectRegistry.registerByUuid(typeInfoIpid, this);
		ObjectRegistry.registerByUuid(enumConnectionsIpid, this);
		ObjectRegistry.registerById(objectId, this);
		if(releaseDelay != 0){
			// hold an extra reference while a release delay is set
			addRef(1);
		}
	}

	/**
	 * Constructor for a given object id.
	 */
	ExportedObject(Object target, long objectId, Object container) {
		// Uses the caller's object id and takes no initial reference, so refCount starts at 0, or
		// 1 when a release delay is set.
		super(target, container);
		synchronized(idLock) {
			serialNumber = instanceCounter++;
		}

		this.objectId = objectId;
		ObjectRegistry.registerByUuid(dispatchIpid, this);
		ObjectRegistry.registerByUuid(containerIpid, this);
		ObjectRegistry.registerByUuid(errorInfoIpid, this);
		ObjectRegistry.registerByUuid(typeInfoIpid, this);
		ObjectRegistry.registerByUuid(enumConnectionsIpid, this);
		ObjectRegistry.registerById(objectId, this);
		if(releaseDelay != 0){
			// hold an extra reference while a release delay is set
			addRef(1);
		}
	}

	/**
	 * Creates an objref for this object's instance of the IDispatch interface.
	 */
	StdObjRef createDispatchRef() {
		// The ref carries the object id, the registry start time, the current bindings and the
		// dispatch IPID. This object's count grows by the ref's public reference count.
		StdObjRef ref = new StdObjRef(objectId, ObjectRegistry.getStartTime(), PduHandlers.getBindings(),
				dispatchIpid);

		addRef(ref.getCPublicRefs());
		return ref;
	}

	/**
	 * Creates an objref for the given IPID of this object.
	 */
	StdObjRef createRef(Uuid ipid) {
		// Same as createDispatchRef but for any IPID. createInterfaceRef and findConnectionPoint
		// use it, so every reference they hand out raises refCount.
		StdObjRef ref = new StdObjRef(objectId, ObjectRegistry.getStartTime(), PduHandlers.getBindings(),
				ipid);

		addRef(ref.getCPublicRefs());
		return ref;
	}

	/**
	 * Dispatches a method from a DCom remote caller.
	 * 
	 * @param call
	 *            the call stream
	 * @param response
	 *            the response stream
	 * @param ipid
	 *            the IPID of the call's target
	 * @param opnum
	 *            the operation number to call
	 */
	AutomationException invokeMethod(UnmarshalStream call, MarshalStream response,
			Uuid ipid, int opnum) throws IOException {
		// IConnectionPointContainer
		if(ipid.equals(containerIpid)) {
			// IPIDs are tested in a fixed order, and the first match wins. Built-in handlers
			// return null: they either write their outcome into the response or throw
			// RemoteRefException. Only the interface-method path returns an AutomationException.
			handleConnectionPointContainerCall(call, response, opnum);
			return null;
		}
		// IConnectionPoint
		if(eventSinks.containsKey(ipid)) {
			handleConnectionPointCall(call, response, opnum, ipid);
			return null;
		}
		// IDispatch
		if(ipid.equals(dispatchIpid)) {
			handleIDispatchCall(call, response, opnum);
			return null;
		}
		// ISupportErrorInfo
		if(ipid.equals(errorInfoIpid)) {
			handleSupportErrorInfoCall(call, response, opnum);
			return null;
		}
		// ITypeInfo
		if(ipid.equals(typeInfoIpid)) {
			handleTypeInfoCall(call, response, opnum);
			return null;
		}
		// IEnumConnections
		if(ipid.equals(enumConnectionsIpid)) {
			handleEnumConnectionPointsCall(call, response, opnum, ipid);
			return null;
		}

		// Other
		return invokeInterfaceMethod(call, response, ipid, opnum);
	}

	/**
	 * Implements the minimal method stub for some ITypeInfo methods.
	 */
	private void handleTypeInfoCall(UnmarshalStream call, MarshalStream response,
			int opnum) throws IOException {
		// Only opnums 3 and 5 are answered, each with three fixed 32-bit values. Every other opnum
		// is logged and rejected with status 1745.
		switch(opnum) {
		case 5 :
			response.writeUInt32(1L, decryptString(""), decryptString(""));
			response.writeUInt32(1L, decryptString(""), decryptString(""));
			response.writeUInt32(0L, decryptString(""), decryptString(""));
			break;
		case 3 :
			response.writeUInt32(1L, decryptString(""), decryptString(""));
			response.writeUInt32(1L, decryptString(""), decryptString(""));
			response.writeUInt32(1L, decryptString(""), decryptString(""));
			break;
		default :
			Log.log(1, ErrorMessages.translate(
					ErrorMessages.ITYPE_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));
			throw new RemoteRefException(1745L);
		}
	}

	/**
	 * Implements the ISupportErrorInfo interface.
	 */
	private void handleSupportErrorInfoCall(UnmarshalStream call, MarshalStream response,
			int opnum) throws IOException {

		// Opnum 3 reads the requested IID but ignores it, and answers 0 for any IID. Other opnums
		// are logged and rejected.
		switch(opnum) {
		// InterfaceSupportsErrorInfo
		case 3 :
			call.beginSection(decryptString(""));
			Uuid iid = call.readUUID(decryptString(""), decryptString(""));
			call.endSection();
			// All interfaces supported
			response.beginSection(decryptString(""));
			response.writeUInt32(0L, decryptString(""), decryptString(""));
			response.endSection();
			return;
		}
		Log.log(1, ErrorMessages.translate(
				ErrorMessages.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED, Integer
						.toString(opnum)));
		throw new RemoteRefException(1745L);
	}

	/**
	 * Implements the IConnectionPoint interface.
	 */
	private void handleConnectionPointCall(UnmarshalStream call, MarshalStream response,
			int opnum, Uuid ipid) throws IOException {
		// Opnums 5, 6 and 7 map to advise, unadvise and enumerate. eventSinks is known to contain
		// ipid here because invokeMethod checked it.
		switch(opnum) {
		// Advise
		case 5 :
			adviseSink(call, response, ipid);
			return;
		// Unadvise
		case 6 :
			unadviseSink(call, response, ipid);
			return;
		// EnumConnections
		case 7 :
			enumConnections(call, response, ipid);
			return;
		default :
			Log.log(1, ErrorMessages.translate(
					ErrorMessages.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED, Integer
							.toString(opnum)));
			throw new RemoteRefException(1745L);
		}
	}

	private void adviseSink(UnmarshalStream call, MarshalStream response, Uuid ipid)
			throws IOException {

		// Skips one leading unsigned int, then reads the sink's object reference from the call.
		// The reference is registered with this connection point's DispatchRegistry, and the
		// returned cookie is written followed by a 0 status. Any exception is logged and rethrown
		// as a RuntimeException.
		call.beginSection(decryptString(""));
		call.readUnsignedInt(decryptString(""), decryptString(""));

		StdObjRef sinkRef = new StdObjRef(false, call);
		call.endSection();

		try {
			DispatchRegistry sink = ((DispatchRegistry)eventSinks.get(ipid));
			long cookie = sink.register(sinkRef);

			response.beginSection(decryptString(""));
			response.writeUInt32(cookie, decryptString(""), decryptString(""));
			response.writeUInt32(0L, decryptString(""), decryptString(""));
			response.endSection();
		} catch(InvocationTargetException e) {
			Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
			e.getTargetException().printStackTrace();
			throw new RuntimeException(ErrorMessages.translate(
					ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()));
		} catch(Exception e) {
			Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
			e.printStackTrace();
			throw new RuntimeException(ErrorMessages.translate(
					ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
		}
	}

	private void unadviseSink(UnmarshalStream call, MarshalStream response, Uuid ipid)
			throws IOException {

		// Reads the cookie and asks the registry to unregister it. The finally block writes the
		// status word whether unregister succeeds or throws, so the response section is produced
		// before any exception propagates.
		call.beginSection(decryptString(""));
		long cookie = call.readUnsignedInt(decryptString(""), decryptString(""));
		call.endSection();
		// The status stays at this failure code unless unregister returns normally.
		long result = 0x80020009L;

		try {
			DispatchRegistry sink = ((DispatchRegistry)eventSinks.get(ipid));
			sink.unregister(cookie);
			result = 0L;
		} catch(IllegalAccessException e) {
			Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
			throw new RuntimeException(ErrorMessages.translate(
					ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
		} catch(InvocationTargetException e) {
			Log.logError(ErrorMessages.translate(ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
			throw new RuntimeException(ErrorMessages.translate(
					ErrorMessages.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()));
		} finally {

			response.beginSection(decryptString(""));
			response.writeUInt32(result, decryptString(""), decryptString(""));
			response.endSection();
		}
	}

	private void enumConnections(UnmarshalStream call, MarshalStream response, Uuid ipid)
			throws IOException {
		// The request body is empty. The response holds a referent id, a new ConnectionEnumerator
		// over this point's registry exported as IEnumConnections, and a 0 status.
		call.beginSection(decryptString(""));
		call.endSection();

		response.beginSection(decryptString(""));
		response.writeUInt32(response.nextId(), decryptString(""), decryptString(""));
		DispatchRegistry registry = (DispatchRegistry)eventSinks.get(ipid);

		ObjectRegistry.marshal(new ConnectionEnumerator(registry),
				TypeInfo.IID_IENUM_CONNECTIONS, null).marshal(response,
				TypeInfo.IID_IENUM_CONNECTIONS, false);
		response.writeUInt32(0L, decryptString(""), decryptString(""));

		response.endSection();
	}

	private void handleEnumConnectionPointsCall(UnmarshalStream call,
			MarshalStream response, int opnum, Uuid ipid) throws IOException {
		// Only opnum 3, Next, is supported.
		switch(opnum) {
		// IEnumConnections::Next
		case 3 :
			enumConnectionsNext(call, response, ipid);
			return;
		default :
			Log.log(1, ErrorMessages.translate(
					ErrorMessages.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED, Integer
							.toString(opnum)));
			throw new RemoteRefException(1745L);
		}
	}

	private void enumConnectionsNext(UnmarshalStream call, MarshalStream response, Uuid ipid)
			throws IOException {
		// Requires target to be a ConnectionEnumerator. The IPID passed to next is the enumeration
		// IPID that routed the call here.
		call.beginSection(decryptString(""));
		long requestedCount = call.readUnsignedInt(decryptString(""), decryptString(""));

		Object obj = target;
		ConnectionEnumerator e = (ConnectionEnumerator)obj;

		call.endSection();

		long[] cookie = new long[0];
		StdObjRef[] ref = new StdObjRef[0];
		int fetchedCount = 0;

		// fetch in growing batches so the arrays only grow with the connections returned
		while(fetchedCount < requestedCount) {
			// Batch size doubles with what has already been fetched, capped by what remains.
			// Example: a request for 10 fetches batches of 1, 1, 2, 4, then min(2, 8) = 2,
			// reaching 10.
			int batch = (int)Math.min(requestedCount - fetchedCount, Math.max(fetchedCount, 1));
			long[] batchCookie = new long[batch];
			StdObjRef[] batchRef = new StdObjRef[batch];
			int batchCount = e.next(ipid, batchCookie, batchRef);
			if(batchCount > 0) {
				long[] newCookie = new long[fetchedCount + batchCount];
				StdObjRef[] newRef = new StdObjRef[fetchedCount + batchCount];
				System.arraycopy(cookie, 0, newCookie, 0, fetchedCount);
				System.arraycopy(ref, 0, newRef, 0, fetchedCount);
				System.arraycopy(batchCookie, 0, newCookie, fetchedCount, batchCount);
				System.arraycopy(batchRef, 0, newRef, fetchedCount, batchCount);
				cookie = newCookie;
				ref = newRef;
				fetchedCount += batchCount;
			}
			// A short batch means the enumerator has no more connections, so the loop stops with
			// fewer than requested.
			if(batchCount < batch) {
				break;
			}
		}

		response.beginSection(decryptString(""));
		// The response layout is the requested count, a 0, the fetched count, each cookie written
		// twice, then an IUnknown reference for each non-null entry, then the fetched count again
		// and a status.
		response.writeUInt32(requestedCount, decryptString(""), decryptString(""));

		response.writeUInt32(0L, decryptString(""), decryptString(""));
		response.writeUInt32(fetchedCount, decryptString(""), decryptString(""));

		for(int i = 0; i < fetchedCount; i++) {
			response.writeUInt32(cookie[i], decryptString(""), decryptString(""));
			response.writeUInt32(cookie[i], decryptString(""), decryptString(""));
		}
		for(int i = 0; i < fetchedCount; i++) {
			if(ref[i] != null) {
				ref[i].forInterface(TypeInfo.IID_IUNKNOWN, null).marshal(response, TypeInfo.IID_IUNKNOWN, false);
			}
		}

		response.writeUInt32(fetchedCount, decryptString(""), decryptString(""));
		// The status is 0 only when exactly the requested number was fetched, and 1 otherwise.
		response.writeUInt32(fetchedCount == requestedCount ? 0L : 1L, decryptString(""),
				decryptString(""));

		response.endSection();
	}

	/**
	 * Handles the container-specific methods of the interface.
	 */
	private void handleConnectionPointContainerCall(UnmarshalStream call,
			MarshalStream response, int opnum) throws IOException {
		// Only opnum 4, FindConnectionPoint, is handled. Other opnums print the current stack
		// through a throwaway exception and then throw status 1745.
		switch(opnum) {
		// FindConnectionPoint
		case 4 :
			findConnectionPoint(call, response);
			return;
		default :
			Log.log(1, ErrorMessages.translate(
					ErrorMessages.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED, Integer
							.toString(opnum)));
			try {
				throw new Exception();
			} catch(Exception e) {
				e.printStackTrace();
			}
			throw new RemoteRefException(1745L);
		}
	}

	/**
	 * Implements IConnectionPointContainer::FindConnectionPoint.
	 */
	private void findConnectionPoint(UnmarshalStream call, MarshalStream response)
			throws IOException {
		// A registry cached under the IID is reused. Otherwise one is built by reflection from the
		// class derived from the IID, with its listener method and setter. If either is missing or
		// construction throws, nothing stays registered and the failure response is written.
		call.beginSection(decryptString(""));
		Uuid iid = call.readUUID(decryptString(""), decryptString(""));
		call.endSection();

		DispatchRegistry registry = (DispatchRegistry)sinkProxiesByIid.get(iid);

		if(registry == null) {
			String className = classNameForIid(iid);

			Class objClass = null;
			objClass = classForName(className);

			Method method = findMethod(className, listMethods(objClass));
			Method setter = findSetter(method);
			// A new connection-point IPID is registered before construction. Both catch blocks
			// unregister it again, so a failed attempt leaves no stray IPID.
			if(method != null && setter != null) {
				Uuid connectionPointIpid = new Uuid();
				ObjectRegistry.registerByUuid(connectionPointIpid, this);
				try {
					if(objClass != null) {

						registry = new DispatchRegistry(target, method, setter, objClass,
								connectionPointIpid, iid);
					} else {
						Class types[] = method.getParameterTypes();
						// no class found: use the listener method's parameter type
						registry = new DispatchRegistry(target, method, setter, types[0]
								.getName(), connectionPointIpid, iid);
					}
					// eventSinks routes later IConnectionPoint calls to this registry, and
					// sinkProxiesByIid makes a repeat lookup for the same IID return the same
					// registry.
					eventSinks.put(connectionPointIpid, registry);
					sinkProxiesByIid.put(iid, registry);
				} catch(ClassNotFoundException e) {
					ObjectRegistry.unregisterByUuid(connectionPointIpid);
				} catch(NoSuchMethodException e) {
					ObjectRegistry.unregisterByUuid(connectionPointIpid);
				}
			}
		}

		if(registry != null) {
			// The IPID is taken from the registry's context. createRef below adds references to
			// this object for the returned point.
			Uuid connectionPointIpid = (Uuid)registry.getContext();

			response.beginSection(decryptString(""));
			response.writeUInt32(response.nextId(), decryptString(""), decryptString(""));
			StdObjRef ref = createRef(connectionPointIpid);
			ref.marshal(response, TypeInfo.IID_ICONNECTION_POINT, false);
			response.writeUInt32(0L, decryptString(""), decryptString(""));

			response.endSection();
			return;
		}
		Log.logError(ErrorMessages.translate(
				ErrorMessages.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED,
				this));
		// The failure response is a zero pointer followed by a negative failure status.
		response.beginSection(decryptString(""));
		response.writeUInt32(0L, decryptString(""), decryptString(""));
		response.writeUInt32(-2147220992L, decryptString(""), decryptString(""));
		response.endSection();
	}

	/**
	 * Called to retrieve an interface reference for a particular interface type.
	 * 
	 * @param iid
	 *            the IID of the requested interface
	 */
	StdObjRef createInterfaceRef(Uuid iid) {
		// Fixed IIDs map to the prebuilt IPIDs, and IUnknown shares the dispatch IPID. Collection,
		// enum-variant and descriptor-based interfaces get a fresh IPID on every call, which stays
		// in interfaceDescs until releaseResources. Unsupported or mismatched requests return
		// null.
		if(iid.equals(TypeInfo.IID_IENUM_CONNECTIONS) && target instanceof ConnectionEnumerator) {
			return createRef(enumConnectionsIpid);
		}
		if(iid.equals(TypeInfo.IID_ICONNECTION_POINT_CONTAINER)) {
			return createRef(containerIpid);
		}
		if(iid.equals(TypeInfo.IID_IDISPATCH)) {
			return createRef(dispatchIpid);
		}

		// IUnknown is served by the IDispatch IPID
		if(iid.equals(TypeInfo.IID_IUNKNOWN)) {
			return createRef(dispatchIpid);
		}

		if(iid.equals(TypeInfo.IID_ISUPPORT_ERROR_INFO)) {
			return createRef(errorInfoIpid);
		}
		if(iid.equals(TypeInfo.IID_VB_COLLECTION)) {
			// A collection reference is made only when a Collectionable is found for the target.
			// The collection is also added as the intermediary for this IID.
			Collectionable c = _CollectionProxy.findCollectionable(target);

			if(c != null) {
				Uuid interfaceId = new Uuid();

				ObjectRegistry.registerByUuid(interfaceId, this);
				interfaceDescs.put(interfaceId, _CollectionProxy.interfaceDesc);

				// register the collection as intermediary for this IID
				addIntermediary(iid, c);

				return createRef(interfaceId);
			}
			return null;
		}
		if(iid.equals(TypeInfo.IID_IENUM_VARIANT)) {
			if(target instanceof EnumerationWrapper) {
				Uuid interfaceId = new Uuid();

				ObjectRegistry.registerByUuid(interfaceId, this);
				interfaceDescs.put(interfaceId, InterfaceDesc.forIid(TypeInfo.IID_IENUM_VARIANT));

				return createRef(interfaceId);
			}
			return null;
		}

		loadInterfaceDesc(iid);

		InterfaceDesc ifd = InterfaceDesc.forIid(iid);
		if(ifd != null) {
			// The descriptor's target class must accept the target, or no IPID is created.
			if(!ifd.targetClass.isInstance(target)) {
				Log.logError(ErrorMessages.translate(
						ErrorMessages.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS, target, ifd.targetClass));
				return null;
			}

			Uuid interfaceId = new Uuid();

			ObjectRegistry.registerByUuid(interfaceId, this);
			interfaceDescs.put(interfaceId, ifd);

			return createRef(interfaceId);
		}

		Log.logError(ErrorMessages.translate(ErrorMessages.INTERFACE_IS_NULL, iid));
		return null;
	}

	void registerInterface(Uuid objectId, Uuid iid) {
		// The caller supplies the IPID, which is stored with the descriptor looked up for the
		// given IID.
		ObjectRegistry.registerByUuid(objectId, this);
		interfaceDescs.put(objectId, InterfaceDesc.forIid(iid));
	}

	/**
	 * Invokes a method of an exported interface for a DCom remote caller.
	 */
	private AutomationException invokeInterfaceMethod(UnmarshalStream call, MarshalStream response,
			Uuid ipid, int opnum) throws IOException {

		// Looks up the descriptor for the IPID. An unknown IPID is rejected with status 1745.
		InterfaceDesc ifd = null;
		MemberDesc member = null;

		try {
			ifd = (InterfaceDesc)interfaceDescs.get(ipid);

			if(ifd == null) {
				Object details[] = new Object[] {Integer.toString(opnum), ipid, this};
				Log.log(1, ErrorMessages.translate(
						ErrorMessages.CALL_METHOD_ON_NONEXISTANT_IPID, details));
				throw new RemoteRefException(1745L);
			}

			// A descriptor with no metadata and opnum 6 or below is treated as plain IDispatch
			// when its kind is 7 or it has no members. Example: opnum 6 on such a descriptor
			// reaches Invoke.
			if((ifd.metadata == null) && (opnum <= 6)
					&& ((ifd.interfaceKind == 7) || (ifd.members == null))) {
				// plain IDispatch call
				handleIDispatchCall(call, response, opnum);
				return null;
			}

			member = ifd.getMember(opnum);
			// Arguments are read through a Marshaller built for the member. An AutomationException
			// from the call is held so that out arguments are still written.
			Marshaller m = new Marshaller(member);
			Object[] args = m.unmarshalArguments(call);
			Object result = null;
			AutomationException origException = null;

			try {
				result = dispatchCall(ifd, opnum, args);
			} catch(AutomationException e) {
				origException = e;
			}

			// Out arguments and the result are written before the status word on both the success
			// and the exception paths, so the response layout is the same.
			m.writeArguments(response, result);

			if(origException == null) {
				response.writeUInt32(0L, decryptString(""), decryptString(""));
				return null;
			}
			if(origException instanceof AutomationException) {
				// The exception's code becomes the status word, and a converted exception is
				// returned to the caller.
				response.writeUInt32(origException.getCode(),
						decryptString(""), decryptString(""));
				return AutomationException.fromException(origException);
			}

			response.writeUInt32(0x80010105L, decryptString(""), decryptString(""));
			return AutomationException.fromException(origException);
		} catch(RemoteRefException e) {
			// RemoteRefException passes through unchanged. Any other throwable is logged and
			// replaced by a generic failure status.
			throw e;
		} catch(Throwable e) {
			Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_ERROR_INVOKING, e, member));
			Log.printStackTrace(e);
			e.printStackTrace();
			throw new RemoteRefException(0x8001FFFFL);
		}
	}

	/**
	 * Handles the IDispatch methods.
	 */
	private void handleIDispatchCall(UnmarshalStream call, MarshalStream response,
			int opnum) throws IOException {

		// Opnums 3 to 6 map to the four IDispatch operations. Anything else is logged and rejected
		// with status 1745.
		switch(opnum) {
		// GetTypeInfo count
		case 3 :
			writeTypeInfoCount(call, response);
			return;
		// GetTypeInfo
		case 4 :
			getTypeInfo(call, response);
			return;
		// GetIdsOfNames
		case 5 :
			getIdsOfNames(call, response);
			return;
		// Invoke
		case 6 :
			invokeIDispatch(call, response);
			return;
		}

		Log.log(1, ErrorMessages.translate(
				ErrorMessages.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD, Integer
						.toString(opnum), this));
		throw new RemoteRefException(1745L);
	}

	private void writeTypeInfoCount(UnmarshalStream call, MarshalStream response)
			throws IOException {
		// Consumes an empty request section before writing the response.
		call.beginSection(decryptString(""));
		call.endSection();

		// Return not implemented
		response.beginSection(decryptString(""));
		response.writeUInt32(0L, decryptString(""), decryptString(""));
		response.writeUInt32(0x80004001L, decryptString(""), decryptString(""));
		response.endSection();
	}

	private void getTypeInfo(UnmarshalStream call, MarshalStream response)
			throws IOException {

		// Index and locale are read only to consume the request. The reply is a zero pointer and a
		// failure status.
		call.beginSection(decryptString(""));
		long index = call.readUnsignedInt(decryptString(""), decryptString(""));
		long locale = call.readUnsignedInt(decryptString(""), decryptString(""));
		call.endSection();

		response.beginSection(decryptString(""));
		response.writeUInt32(0L, decryptString(""), decryptString(""));
		response.writeUInt32(0x8002000BL, decryptString(""), decryptString(""));
		response.endSection();
	}

	private void getIdsOfNames(UnmarshalStream call, MarshalStream response)
			throws IOException {

		// Exactly one name is supported. For any other count, id 0 and a failure status are
		// returned, and the rest of the request is not read.
		int index = -1;
		long result;
		call.beginSection(decryptString(""));
		Uuid iid = call.readUUID(decryptString(""), decryptString(""));
		long nameCount = call.readUnsignedInt(decryptString(""), decryptString(""));
		if(nameCount != 1) {
			// only a single name (no named parameters) is supported
			index = 0;
			result = 0x80020007L;
			Log.log(1, ErrorMessages.translate(
					ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED,
					this));
		} else {
			result = 0x80020006L;
			long namedArgs = call.readUnsignedInt(decryptString(""), decryptString(""));
			long dispIdArray = call.readUnsignedInt(decryptString(""), decryptString(""));
			call.readUnsignedInt(decryptString(""), decryptString(""));
			call.readUnsignedInt(decryptString(""), decryptString(""));
			// The name is upper-cased before lookup. A result of -1 from getIdOfName leaves the
			// unknown-member status in place.
			String memberName = call.readWideCString(decryptString(""))
					.toUpperCase();
			long stringCount = call.readUnsignedInt(decryptString(""), decryptString(""));
			long dispIdReturnArray = call.readUnsignedInt(decryptString(""), decryptString(""));
			call.endSection();

			index = getIdOfName(memberName);

			if(index != -1) {
				result = 0L;
			} else {
				Log.log(1, ErrorMessages
					.translate(ErrorMessages.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER,
							this, memberName));
			}
		}

		response.beginSection(decryptString(""));
		// The response holds a count of 1, the resolved id, and the status.
		response.writeUInt32(1L, decryptString(""), decryptString(""));
		response.writeUInt32(index, decryptString(""), decryptString(""));
		response.writeUInt32(result, decryptString(""), decryptString(""));
		response.endSection();
	}

	private void invokeIDispatch(UnmarshalStream call, MarshalStream response)
			throws IOException {
		Variant[] reverseParams = null;
		Variant[] params = null;
		Variant result = null;
		try {
			// Reads the dispid, IID, locale and flags, then the positional arguments, which are
			// stored in reverse. Next come the named-parameter positions, the named-argument
			// indices and values, and the reordering done by copyOutArgs. After invocation, the
			// result and out arguments go back through writeExcepInfo.
			call.beginSection(decryptString(""));
			int id = call.readInt(decryptString(""), decryptString(""));
			Uuid iid = call.readUUID(decryptString(""), decryptString(""));
			long localeId = call.readUnsignedInt(decryptString(""), decryptString(""));
			long flags = call.readUnsignedInt(decryptString(""), decryptString(""));
			int unmarshalIndex[] = new int[1];
			reverseParams = readVariantArgs(call, flags, unmarshalIndex);
			// The named-position count from the wire must lie between 0 and the argument count.
			// Example: with 2 arguments, a value of 3 is rejected before any array is allocated.
			if(unmarshalIndex[0] < 0 || unmarshalIndex[0] > reverseParams.length) {
				throw new RemoteRefException(0x8001FFFFL);
			}
			int[] namedParamNdx = readIntArray(call, unmarshalIndex[0]);
			int namedArgs = (int)call.readUnsignedInt(decryptString(""), decryptString(""));
			// An unsigned value above the int range turns negative when cast, so it is caught by
			// the < 0 test.
			if(namedArgs < 0 || namedArgs > reverseParams.length) {
				throw new RemoteRefException(0x8001FFFFL);
			}
			int[] namedIndex = new int[namedArgs];
			params = readNamedArgs(call, reverseParams, namedIndex);
			copyOutArgs(reverseParams, namedParamNdx, flags);
			result = performIDispatchInvoke(id, flags, reverseParams);
			// A named value whose slot was cleared during invocation is dropped from params, so no
			// value is written back for it. Example: with 3 arguments and index 0, slot 2 is
			// checked.
			for(int index = 0; index < namedArgs; index++) {
				if(reverseParams[reverseParams.length - namedIndex[index]
						- 1] == null) {
					params[index] = null;
				}
			}
			writeExcepInfo(response, null, result, params);
		} catch(AutomationException e) {
			writeExcepInfo(response, e, null, params);
		} catch(Throwable e) {
			Log.logError(ErrorMessages.translate(ErrorMessages.UNEXPECTED_ERROR_AT_STAGE, Integer.toString(-1), e));
			e.printStackTrace();
			throw new RemoteRefException(0x8001FFFFL);
		}
	}

	private Variant[] readVariantArgs(UnmarshalStream call, long flags, int[] unmarshalIndex)
			throws IOException {

		call.beginSection(decryptString(""));
		// Two leading unsigned ints are skipped. The argument count follows, and it is rejected if
		// it turns negative after the cast.
		call.readUnsignedInt(decryptString(""), decryptString(""));
		call.readUnsignedInt(decryptString(""), decryptString(""));
		int count = (int)call.readUnsignedInt(decryptString(""), decryptString(""));
		if(count < 0) {
			throw new RemoteRefException(0x8001FFFFL);
		}
		// The named-position count is handed back through the one-element array, which is read by
		// invokeIDispatch.
		unmarshalIndex[0] = (int)call.readUnsignedInt(decryptString(""), decryptString(""));
		call.readUnsignedInt(decryptString(""), decryptString(""));
		for(int i = 0; i < count; i++) {
			call.readString(4, decryptString(""));
		}
		Variant[] vArgs = new Variant[count];
		// The first variant on the wire goes into the last index, so vArgs ends up in reverse wire
		// order. Each variant starts on an 8-byte boundary.
		for(int i = count - 1; i >= 0; i--) {
			call.align(8);
			vArgs[i] = new Variant(decryptString("") + i);
			vArgs[i].readFrom(call);
		}
		// The final alignment is 4 when alignmentPadding(8) reports at least 4, and 8 otherwise.
		if(call.alignmentPadding(8) >= 4) {
			call.align(4);
		} else {
			call.align(8);
		}
		call.endSection();
		return vArgs;
	}

	int[] readIntArray(UnmarshalStream call, int count) throws IOException {
		// Returns null for zero so that copyOutArgs returns at once. Otherwise one leading
		// unsigned int is skipped before the count values are read.
		if(count == 0) {
			return null;
		}
		int[] args = new int[count];
		call.readUnsignedInt(decryptString(""), decryptString(""));
		for(int i = 0; i < count; i++) {
			args[i] = (int)call.readUnsignedInt(decryptString(""), decryptString(""));
		}
		return args;
	}

	void copyOutArgs(Variant[] namedArgs, int[] namedParamNdx, long flags) {
		// Example: 3 arguments [a0, a1, a2] with named position [1] become [a0, a2, null]. With
		// the property-put flag the position becomes 0, giving [a2, a1, null].
		if(namedParamNdx == null)
			return;
		Variant[] paramsCopy = new Variant[namedArgs.length];
		for(int i = 0; i < namedArgs.length; i++) {
			paramsCopy[i] = namedArgs[i];
			// only the named arguments (last here, first on the wire) move: their slots are refilled below
			if(i >= namedArgs.length - namedParamNdx.length)
				namedArgs[i] = null;
		}
		// the single named argument of a property put goes to the first position
		if((flags & 4L) != 0L) {
			if(namedParamNdx.length == 1) {
				namedParamNdx[0] = 0;
			}
		}
		for(int i = 0; i < namedParamNdx.length; i++) {
			namedArgs[namedParamNdx[i]] = paramsCopy[namedArgs.length - i - 1];
		}
	}

	private Variant[] readNamedArgs(UnmarshalStream call, Variant[] args,
			int[] unmarshalIndex) throws IOException {

		// One unsigned int is skipped, then one index is read per named argument, then another int
		// is skipped.
		call.readUnsignedInt(decryptString(""), decryptString(""));
		for(int i = 0; i < unmarshalIndex.length; i++) {
			unmarshalIndex[i] = (int)call.readUnsignedInt(decryptString(""),
					decryptString("") + i + "");
		}
		call.readUnsignedInt(decryptString(""), decryptString(""));

		if(unmarshalIndex.length > 0) {
			// One 4-character marker is read, plus a second when the first does not match the
			// expected value, then one more per additional named argument.
			if(!call.readString(4, decryptString("")).equals(decryptString(""))) {
				call.readString(4, decryptString(""));
			}
			for(int i = 1; i < unmarshalIndex.length; i++) {
				call.readString(4, decryptString(""));
			}
		}

		Variant[] namedArgs = new Variant[unmarshalIndex.length];

		for(int i = 0; i < namedArgs.length; i++) {
			call.align(8);
			// Each named value is stored at args[length - index - 1] and also returned. Example:
			// with 3 arguments, index 0 fills slot 2.
			Variant arg = new Variant(decryptString("")
					+ (args.length - unmarshalIndex[i] - 1));
			namedArgs[i] = arg;
			args[args.length - unmarshalIndex[i] - 1] = arg;
			arg.readFrom(call);
		}
		return namedArgs;
	}

	void writeExcepInfo(MarshalStream response, AutomationException origException,
			Variant result, Variant[] params) throws IOException {
		// The layout is a referent id, a 1, the result (or an empty variant), a 0, another
		// referent id, then the exception-info section, the out-argument array, and finally the
		// status code.
		response.beginSection(decryptString(""));
		response.writeUInt32(response.nextId(), decryptString(""),
				decryptString(""));
		response.writeUInt32(1L, decryptString(""), decryptString(""));
		if(result == null) {
			Variant.writeEmpty(response);
		} else {
			result.writeTo(response);
		}
		response.writeUInt32(0L, decryptString(""), decryptString(""));
		response.writeUInt32(response.nextId(), decryptString(""),
				decryptString(""));

		long code = 0;
		String source = null;
		String desc = null;
		String helpFile = null;

		if(origException != null) {
			code = origException.getCode();
			desc = origException.getDescription();
			source = origException.getSource();
			// When there is no exception, the source, description and help-file strings stay null,
			// and the code stays 0.
			helpFile = decryptString("");
		}

		response.beginSection(decryptString(""));
		// wCode
		response.writeInt16(0, decryptString(""), decryptString(""));
		// wReserved
		response.writeInt16(0, decryptString(""), decryptString(""));
		response.writeUInt32(0L, decryptString(""), decryptString(""));
		response.writeUInt32(0L, decryptString(""), decryptString(""));
		// sCode
		response.writeUInt32(code, decryptString(""), decryptString(""));
		// BstrSource
		response.writeBstr(source, decryptString(""));
		// BstrDescription
		response.writeBstr(desc, decryptString(""));
		// BstrHelpFile
		response.writeBstr(helpFile, decryptString(""));
		response.endSection();
		response.writeUInt32(0L, decryptString(""), decryptString(""));
		if(params != null && params.length > 0) {
			response.writeUInt32(params.length, decryptString(""),
					decryptString(""));
			// pointers first, then the referenced values
			for(int i = 0; i < params.length; i++) {
				// A parameter gets a referent id and later a value only if it is non-null and,
				// when its VT is 9 or 13, it holds a non-null inner VARIANT. All other parameters
				// get a zero pointer.
				if(params[i] != null && (params[i].getVT() != 9 || params[i].getVARIANT() != null)
						&& (params[i].getVT() != 13 || params[i].getVARIANT() != null))
					response.writeUInt32(response.nextId(), decryptString(""), decryptString(""));
				else
					response.writeUInt32(0L, decryptString(""),
							decryptString(""));
			}
			response.writePlaceholder(8);
			// The values are written in the same order and under the same test as the pointers
			// above, so each pointer matches its value.
			for(int i = 0; i < params.length; i++) {
				if(params[i] != null && (params[i].getVT() != 9 || params[i].getVARIANT() != null)
						&& (params[i].getVT() != 13 || params[i].getVARIANT() != null))
					params[i].writeTo(response);
			}
		} else {
			response.writeUInt32(0L, decryptString(""),
					decryptString(""));
		}
		// The status word repeats the exception code, which is 0 on success.
		response.writeUInt32(code, decryptString(""), decryptString(""));
		response.endSection();
	}

	void release() {
		// Drops a single reference, so teardown happens only when this was the last one.
		releaseRef(1L);
	}

	private byte[] marshalToBytes(long ipid) throws IOException {
		// Writes one 64-bit value into a new MarshalStream and returns a copy of the bytes
		// written.
		MarshalStream stream = new MarshalStream(true, null);
		stream.writeInt64Labeled(ipid, null, null);
		return stream.snapshotBytes();
	}

	protected void finalize() {
		target = null;
	}

	private static String decryptString(String s) {
		// Each character is XORed with a key chosen by its index mod 5, cycling through 12, 76,
		// 28, 101 and 18. For example, the character at index 7 uses key 28. Applying the function
		// twice restores the input.
		char[] chars = s.toCharArray();

		for(int i = 0; i < chars.length; i++) {
			int key;
			switch(i % 5) {
			case 0 :
				key = 12;
				break;
			case 1 :
				key = 76;
				break;
			case 2 :
				key = 28;
				break;
			case 3 :
				key = 101;
				break;
			default :
				key = 18;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}

		return new String(chars);
	}
}
