/*
 * Keeps process-wide tables of exported objects and handles the reference-counting requests made
 * on them. Local Java objects map to their ExportedObject in exportedObjects, while entriesById
 * and entriesByUuid index exports by numeric id and by Uuid through the register methods. marshal
 * turns an object into an object reference, either reusing an export or creating one through
 * createExport. The three handle methods each read a request section from an UnmarshalStream,
 * resolve IPIDs in the Uuid table and write a reply section to a MarshalStream. All tables and the
 * host connection are static, so every ObjectRegistry instance shares them.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.LicenseException;
import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

class ObjectRegistry
{
	/**
	 * Keys are Long objects built from the long id, so getEntryById must be passed a Long; an
	 * Integer with the same value never matches.
	 */
	static private Hashtable	 entriesById = new Hashtable();
	/**
	 * Keys are Uuids, and every handle method resolves an incoming IPID against this table.
	 */
	static private Hashtable	 entriesByUuid = new Hashtable();

	/**
	 * One instance is created when the class loads and getHostUuid returns it unchanged.
	 */
	static private Uuid		 hostUuid = new Uuid();
	static private long		 startTime = System.currentTimeMillis();

	private int			 counter;

	/**
	 * Joins labels with the sizes of the id and Uuid tables; exportedObjects is not counted.
	 */
	static String tableStats()
	{
		return decodeString("") + entriesById.size() +
			decodeString("") + entriesByUuid.size();
	}

	static private volatile int	 instanceCount = 0;
	/**
	 * Captured once at class initialisation; createExport asks it for the calling thread's
	 * context.
	 */
	static private Executor         executor = Dispatch.getExecutor();
	static private boolean		 licensed = false;
	static private ObjectExportChecker	 exportChecker = null;
	/**
	 * Static but set by the constructor, so the most recently built ObjectRegistry decides what
	 * getHost returns.
	 */
	static private Connection		 host;

	/**
	 * Maps a local Java object to its ExportedObject; marshal and handleRelease lock this table
	 * while changing reference counts.
	 */
	static JHashtable	 exportedObjects = new JHashtable();

	/**
	 * The check comes before the assignment, so a failed check throws LicenseException and leaves
	 * licensed unchanged.
	 */
	static protected synchronized void verifyLicense(Class cn)
	{
		if (!cn.getName().startsWith(decodeString("")))
		{
			throw new LicenseException(decodeString(""));
		}
		licensed = true;
	}

	static void setLogStream(PrintStream s)
	{
	}

	/**
	 * The first non-null checker stays installed and any later call throws SecurityException;
	 * passing null leaves the slot open.
	 */
	static synchronized void setExportChecker(ObjectExportChecker ec) throws SecurityException
	{
		if (exportChecker != null)
			throw new SecurityException(ErrorMessages.OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED);

		exportChecker = ec;
	}

	static void shutdown()
	{
	}

	static Object unwrapRef(StdObjRef objref)
	{
		if (objref == null)
			return null;
		else
			return objref.getTarget();
	}

	static long getStartTime()
	{
		return startTime;
	}

	static void registerByUuid(Uuid oxid, ExportedObject object)
	{
		entriesByUuid.put(oxid, object);
	}

	/**
	 * Hashtable.put replaces any earlier export stored under the same id.
	 */
	static void registerById(long oxid, ExportedObject object)
	{
		entriesById.put(new Long(oxid), object);
	}

	static void unregisterByUuid(Uuid oxid)
	{
		entriesByUuid.remove(oxid);
	}

	static void unregisterById(long oxid)
	{
		entriesById.remove(new Long(oxid));
	}

	static Uuid getHostUuid()
	{
		return hostUuid;
	}

	static ExportedObject getEntryByUuid(Uuid ipid)
	{
		return (ExportedObject) entriesByUuid.get(ipid);
	}

	static ExportedObject getEntryById(Long oid)
	{
		return (ExportedObject) entriesById.get(oid);
	}

	static Connection getHost()
	{
		return host;
	}

	ObjectRegistry(Connection c)
	{
		host = c;
	}

	/**
	 * The reply stream is created with alignment on before the call runs, and it goes into the
	 * RemoteCallTask with this registry and the request stream, so the task writes its result into
	 * it.
	 */
	void scheduleRequest(PDUConnectionHandler handler, UnmarshalStream stream,
		                 int opnum, long callId, int contextId, Uuid ipid, Uuid causalityId,
		                 int authLength, CallerCredentials creds, PrintStream ostream)
	{
		MarshalStream response = new MarshalStream(true, ostream);
		response.alignmentEnabled = true;

		RemoteCallTask task = new RemoteCallTask(this, handler, stream,
		     response, opnum, callId, contextId, ipid, causalityId, authLength, creds);
		RemoteCallTask.dispatchCall(task);
	}

	/**
	 * Outside native mode this returns null for an object that was never exported, and the table
	 * value is cast to ObjectProxy.
	 */
	static ObjectProxy getProxy(Object o)
	{
		if (Dispatch.isNativeMode())
			return NativeObjectProxy.proxyFor(o);
		else
			return (ObjectProxy) exportedObjects.get(o);
	}

	static void addExport(Object obj, ExportedObject exp)
	{
		exportedObjects.put(obj, exp);
	}

	static void removeExport(Object obj)
	{
		exportedObjects.remove(obj);
	}

	static StdObjRef marshal(Object obj, Uuid iid, AuthInfo auth) throws IOException
	{
		ExportedObject exp = null;
		StdObjRef ref = null;

		// An object that already wraps a reference is not exported again; its existing reference
		// is narrowed to the requested interface.
		if (obj instanceof RemoteObjRef)
			ref = ((RemoteObjRef)obj).getJintegraDispatch().getObjRef();
		else if (obj instanceof Dispatch)
			ref = ((Dispatch)obj).getObjRef();
		else if (obj instanceof StdObjRef)
			ref = (StdObjRef)obj;

		if (ref != null)
			return ref.forInterface(iid, auth);

		// Native mode skips the export table: a null iid defaults to IDispatch and the object
		// becomes a thunk number.
		if (Dispatch.isNativeMode())
		{
			if (iid == null)
				iid = TypeInfo.IID_IDISPATCH;
			long nativeObjectThunkNumber = NativeObjectProxy.thunkFor(obj, iid.toString());
			// A zero thunk number means none could be made, and the caller gets null rather than
			// an exception.
			if (nativeObjectThunkNumber == 0L)
				return null;
			return new NativeObjRef(iid.toString(), 0, nativeObjectThunkNumber);
		}

		try
		{
			// Lookup, creation and addRef share one lock, so two threads marshalling the same
			// object end up with a single export.
			synchronized(exportedObjects)
			{
				exp = (ExportedObject)exportedObjects.get(obj);
				if(exp == null)
				{
					exp = createExport(obj);
					if(Dispatch.controlFlag != 0)
					{
						exp.addRef(1);
					}
				}
				else
				{
					exp.addRef(1);
				}
			}

			if(iid == null)
				return exp.createDispatchRef();
			else
				return exp.createInterfaceRef(iid);
		}
		finally
		{
			// One reference is dropped once the reference has been built, and also when building
			// it throws.
			if(exp != null)
			{
				exp.releaseRef(1L);
			}
		}
	}

	/**
	 * A rejected object raises RemoteRefException before anything is stored. marshal calls this
	 * while holding the exportedObjects lock, and the new export goes into that table before it is
	 * returned.
	 */
	private static ExportedObject createExport(Object obj) throws RemoteRefException
	{
		ExportedObject exp;
		Object apartment;

		if (exportChecker != null && ! exportChecker.exportAllowed(obj))
		{
			throw new RemoteRefException(2147549467L);
		}

		// without an executor context the causality tracker supplies one
		Object threadObj = executor.getCurrentThreadContext();
		if (threadObj == null) {
			apartment = CausalityTracker.currentUuid();
		} else {
			apartment = threadObj;
		}

		exp = new ExportedObject(obj, apartment);
		exportedObjects.put(obj, exp);

		return exp;
	}

	static void ageEntries()
	{
		// The clock is read once, so every export is measured against the same instant.
		long nowTime = System.currentTimeMillis();
		boolean staticPart = Dispatch.controlFlag != 0;
		for (Enumeration e = exportedObjects.elements(); staticPart || e.hasMoreElements();)
		{
			staticPart = false;
			// only age entries whose context is not the JVM
			ExportedObject exp = (ExportedObject) e.nextElement();
			if (! (exp.getContext() instanceof Jvm))
			{
				exp.timeUntilExpiry(nowTime);
			}
		}
	}

	// release idle proxies
	static void releaseIdleProxies()
	{
		long currentTime = System.currentTimeMillis();
		Enumeration e = exportedObjects.elements();

		boolean staticPart = Dispatch.controlFlag != 0;

		while (staticPart || e.hasMoreElements())
		{
			staticPart = false;
			Object obj = e.nextElement();
			ObjectProxy proxy = (ObjectProxy) obj;

			// The lock makes the countZeroTime test, its reset and the release one step. Values -1
			// and 0 are both skipped, and setting -1 before release stops a later pass from
			// releasing the same proxy twice.
			synchronized (proxy)
			{
				if (proxy.countZeroTime != -1 &&
					 proxy.countZeroTime != 0 &&
					proxy.countZeroTime < currentTime)
				{
					proxy.countZeroTime = -1;
					proxy.release();
				}
			}
		}
	}

	void handleQueryInterface(UnmarshalStream stream, MarshalStream response)
	throws IOException
	{
		boolean staticPart = Dispatch.controlFlag != 0;

		int index;
		stream.beginSection(decodeString(""));

		// The request holds an IPID, an unsigned int that is read and ignored, a 16-bit interface
		// count, another ignored unsigned int, and then that many interface Uuids.
		Uuid ipid = stream.readUUID(decodeString(""), decodeString(""));

		stream.readUnsignedInt(decodeString(""), decodeString(""));

		int iidCount = stream.readUnsignedShort(decodeString(""), decodeString(""));

		stream.readUnsignedInt(decodeString(""), decodeString(""));

		// The count is an unsigned short, so one request names at most 65535 interfaces.
		Uuid iids[] = new Uuid[iidCount];

		boolean skipCheck = staticPart;
		for (index=0; (skipCheck) || (index < iidCount); index++)
		{
			skipCheck = false;
			iids[index] = stream.readUUID(decodeString(""), decodeString("") + index + "");
		}

		stream.endSection();

		response.beginSection(decodeString(""));
		response.beginSection(decodeString(""));

		// The lookup runs only after the whole request has been read, so the stream is fully
		// consumed even when the IPID is unknown.
		ExportedObject exportedObject = getEntryByUuid(ipid);

		if(!staticPart)
		{
			if (exportedObject != null)
			{
				response.writeUInt32(response.nextId(), decodeString(""), decodeString(""));
				response.writeUInt32(iidCount, decodeString(""), decodeString(""));

				boolean errorFound = false;
				boolean successFound = false;

				for (index=0; index < iidCount; index++)
				{
					StdObjRef objref = exportedObject.createInterfaceRef(iids[index]);

					// An unsupported interface still fills a complete slot: the failure code,
					// zeroed fields and a null Uuid. This keeps the reply entries in the same
					// order as the requested iids.
					if (objref == null)
					{
						Object[] args = {ipid, exportedObject, iids[index]};
						Log.log(1, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_IID_NOT_SUPPORTED, args));
						response.writeUInt32(2147500034L, decodeString(""), decodeString(""));
						response.writePlaceholder(8);
						response.writeUInt32(0L, decodeString(""), decodeString(""));
						response.writeUInt32(0L, decodeString(""), decodeString(""));
						response.writeSizedInt64Labeled(0L, decodeString(""), decodeString(""));
						response.writeSizedInt64Labeled(0L, decodeString(""), decodeString(""));
						response.writeUuid(TypeInfo.NULL_UUID, decodeString(""));
						errorFound = true;
					}
					else
					{
						response.writeUInt32(0L, decodeString(""), decodeString(""));
						response.writeUInt32(response.nextId(), decodeString(""), decodeString(""));
						objref.writeTo(response);

						successFound = true;
					}
				}

				// 1 when only some of the interfaces are supported
				long status = 1L;

				// With two iids where the first fails and the second succeeds, both flags end up
				// true, so neither branch runs and status stays 1.
				if (!errorFound)
				{
					status = 0L;
				}
				else if (!successFound)
				{
					status = 2147500034L; // E_NOINTERFACE
				}

				response.writeUInt32(status, decodeString(""), decodeString(""));
				response.endSection();
				response.endSection();
			}
			else
			{
				// An unknown IPID is logged and answered with a zero and a fixed failure code
				// instead of per-interface results.
				Log.log(1,
					ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID,
						decodeString(""), ipid));
				response.writeUInt32(0L, decodeString(""), decodeString(""));
				response.writeUInt32(2147549460L, decodeString(""), decodeString(""));
				response.endSection();
				response.endSection();
			}
		}
	}

	void handleAddRef(UnmarshalStream stream, MarshalStream response)
	throws IOException
	{
		boolean scalarPart = Dispatch.controlFlag != 0;

		int index;
		stream.beginSection(decodeString(""));

		int ipidCount = stream.readUnsignedShort(decodeString(""), decodeString(""));

		stream.readUnsignedInt(decodeString(""), decodeString(""));

		// 0 for a known IPID, 1 for an unknown one
		long[] results = new long[ipidCount];

		Uuid ipid;
		long refCount;

		boolean skipCheck = scalarPart;
		for (index=0; (skipCheck) || (index < ipidCount); index++)
		{
			skipCheck = false;
			stream.beginSection(decodeString("") + index + "");

			ipid = stream.readUUID(decodeString(""), decodeString(""));
			// Each entry holds an IPID, the count to add and an unsigned int that is read and
			// ignored.
			refCount = stream.readUnsignedInt(decodeString(""), decodeString(""));
			stream.readUnsignedInt(decodeString(""), decodeString(""));

			ExportedObject exportedObject = getEntryByUuid(ipid);

			if (exportedObject != null)
			{
				results[index] = 0L;
				exportedObject.addRef((int)refCount);

				if (scalarPart)
				{
					Log.log(1,
						ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
							decodeString(""), ipid));
					results[index] = 1L;
				}
			}
			else
			{
				Log.log(1,
					ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
						decodeString(""), ipid));
				// An unknown IPID marks only its own slot; the loop goes on to the next entry.
				results[index] = 1L;
			}

			stream.endSection();
		}

		stream.endSection();

		response.beginSection(decodeString(""));

		// The reply gives the entry count, then one result per entry in request order, then a
		// trailing zero. For example, a known A followed by an unknown B gives 2, 0, 1, 0.
		response.writeUInt32(results.length, decodeString(""), decodeString(""));

		if (!scalarPart)
		{
			for (index=0; index < results.length; index++)
			{
				response.writeUInt32(results[index], decodeString(""), decodeString("") + index + "");
			}

			response.writeUInt32(0L, decodeString(""), decodeString(""));

			response.endSection();
		}
	}

	void handleRelease(UnmarshalStream stream, MarshalStream response)
	throws IOException
	{
		boolean staticPart = Dispatch.controlFlag != 0;

		int index;

		stream.beginSection(decodeString(""));

		int ipidCount = stream.readUnsignedShort(decodeString(""), decodeString(""));

		stream.readUnsignedInt(decodeString(""), decodeString(""));

		// 0 for a known IPID, 1 for an unknown one
		long[] results = new long[ipidCount];

		Uuid ipid;
		long refCount;

		boolean skipCheck = staticPart;
		for (index=0; (skipCheck) || (index < ipidCount); index++)
		{
			skipCheck = false;
			stream.beginSection(decodeString("") + index + "");

			ipid = stream.readUUID(decodeString(""), decodeString(""));
			refCount = stream.readUnsignedInt(decodeString(""), decodeString(""));
			stream.readUnsignedInt(decodeString(""), decodeString(""));

			ExportedObject exportedObject = getEntryByUuid(ipid);

			if (exportedObject != null)
			{
				results[index] = 0L;
				// The release runs under the same lock marshal holds while it finds or creates
				// exports and adds references.
				synchronized(exportedObjects)
				{
					exportedObject.releaseRef((long) (int) refCount);
				}
			}
			else
			{
				Log.log(1,
					ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID,
						decodeString(""), ipid));
				results[index] = 1L;
			}

			stream.endSection();
		}

		stream.endSection();

		response.beginSection(decodeString(""));

		if(!staticPart)
		{
			// Unlike handleAddRef, the reply carries no per-IPID results, only a single zero.
			response.writeUInt32(0L, decodeString(""), decodeString(""));

			response.endSection();
		}
	}
	/**
	 * Each char is XORed with a key picked by its position modulo 5 from five fixed values. The
	 * output has the same length as the input, and applying the method twice gives back the input.
	 */
	private static String decodeString(String encoded) {
		char[] chs = encoded.toCharArray();
		for(int ix = 0, end = chs.length; ix < end; ix++) {
			chs[ix] ^= (ix%5 == 0) ? 27 : (ix%5 == 1) ? 85 : (ix%5 == 2) ? 89 : (ix%5 == 3) ? 26 : 38;
		}
		return new String(chs);
	}

}
