package com.lantelio.jintegra;

import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.lang.reflect.Array;
import java.security.AccessController;

/**
 * The runtime's entry point for COM objects and its global settings.
 */
public class Dispatch
{
    /** Control-flow flags of the runtime's code; 0 on every real path. */
    static int flowFlag, controlFlag, indexFirst, mode;

    /** The name this runtime reports in its log. */
    static String name;

    /** Runs the runtime's calls and repeated work. */
    private static Executor executor;

    /**
     * Runs SpiInitAction with this library's permissions when the class loads, whatever code first
     * touches Dispatch.
     */
    static
    {
        AccessController.doPrivileged(new SpiInitAction());
    }

    /** The reference to the COM object this Dispatch calls, and the interface it calls it through. */
    StdObjRef objRef;
    /**
     * The interface's IID as text; null means IDispatch.
     */
    String iid;

    protected Dispatch()
    {
    }

    /** The credentials this Dispatch's calls authenticate with; none when null. */
    AuthInfo authInfo;

    /** A Dispatch on the object obj through IDispatch (see Dispatch(Object, String)). */
    protected Dispatch(Object obj) throws IOException
    {
        this(obj, null);
    }

    /**
     * A Dispatch on the object obj (a Dispatch, a RemoteObjRef, a reference, or a Java object to export)
     * for its interface iid. A reference read from the wire is taken as it is, with the references it
     * holds; calls reach the object through the resolver its bindings name, here one on loopback too.
     */
    protected Dispatch(Object obj, String iid) throws IOException
    {
        this.iid = iid;
        // Anything but a reference is made one by ObjectRegistry.marshal.
        objRef = obj instanceof StdObjRef ? (StdObjRef)obj : ObjectRegistry.marshal(obj, null, null);
        // A reference without an exporter is not yet bound to a resolver. authInfo is still null
        // here, so the resolver is got without credentials.
        if (objRef.exporter == null)
        {
            OxidResolver resolver = OxidResolver.getOrCreate(objRef.getConnection(), authInfo);
            objRef.attach(resolver.getAddress(), resolver.getIpidEntry(objRef.oxid), objRef.iid);
        }
    }

    /**
     * A Dispatch on a new object of the class clsid, created on host by its activator
     * (IRemoteActivation) and called through IDispatch.
     */
    protected Dispatch(String clsid, String host, AuthInfo authInfo) throws IOException
    {
        // Set before activation, so the activator, the resolver and every later call get the same
        // credentials.
        this.authInfo = authInfo;
        objRef = OxidResolver.getForHost(host).remoteActivate(new Uuid(clsid), TypeInfo.IID_IDISPATCH, authInfo);
        OxidResolver resolver = OxidResolver.getOrCreate(objRef.getConnection(), authInfo);
        objRef.attach(resolver.getAddress(), resolver.getIpidEntry(objRef.oxid), objRef.iid);
    }

    StdObjRef getObjRef()
    {
        return objRef;
    }

    /** The interface this Dispatch calls: iid, or IDispatch when none is named. */
    private Uuid interfaceId()
    {
        // A new Uuid is parsed from iid on every call.
        return iid == null ? TypeInfo.IID_IDISPATCH : new Uuid(iid);
    }

    private void remoteCall(Rpc call, Uuid iid) throws IOException
    {
        objRef.exporter.remoteCall(objRef.ipid, call, iid, authInfo);
    }

    /** Binds to the interface iid of the object (RemQueryInterface); E_NOINTERFACE when it has none. */
    void queryInterface() throws IOException
    {
        // On failure objRef is left as it was; on success later calls go through the new
        // reference.
        StdObjRef ref = objRef.forInterface(interfaceId(), authInfo);
        if (ref == null)
            throw new AutomationException(0x80004002L);
        objRef = ref;
    }

    /**
     * Calls the method opnum of the interface iid, as its InterfaceDesc describes it: the [out]
     * arguments are set in their one-element arrays in args. Returns the [retval], if any.
     */
    Object vtblInvoke(String name, final int opnum, final Object[] args) throws IOException
    {
        final Uuid id = interfaceId();
        final Marshaller m = new Marshaller(id, opnum, args);
        Rpc call = new Rpc()
        {
            int getOpNum()
            {
                return opnum;
            }

            String getMethodName()
            {
                return m.getName();
            }

            void writeBody(MarshalStream o) throws IOException
            {
                writeHeader(o);
                // Version and causality id come from the header just written, so the marshalled
                // request matches this call.
                m.setVersion(majorVersion, minorVersion);
                m.setCausalityId(causalityId);
                byte[] b = m.buildRequest().snapshotBytes(); // its ORPCTHIS is the one just written
                // The first 32 bytes of the Marshaller's request are dropped, since writeHeader
                // already wrote the header in their place.
                o.writeBytes(b, 32, b.length - 32, null);
            }

            void readBody(UnmarshalStream i) throws IOException
            {
                readResponse(i);
                m.readResults(i);
                // The HRESULT follows the [out] values; any nonzero value, S_FALSE too, becomes an
                // AutomationException.
                long hr = i.readUnsignedInt(null, null);
                if (hr != 0)
                    throw new AutomationException(hr);
            }
        };
        remoteCall(call, id);
        // A failure caught while the call ran is rethrown here, in the caller's thread.
        if (call.getLastException() != null)
            throw call.getLastException();
        // The [retval] is the last parameter, passed as a one-element array. Empty args, a null
        // last slot or a last parameter that is not a retval give null.
        int last = args.length - 1;
        return last >= 0 && m.memberDesc.params[last].isRetval() && args[last] != null ? Array.get(args[last], 0) : null;
    }

    /** The DISPID of the member (IDispatch::GetIDsOfNames); -1 when the object has none of that name. */
    private int idOfName(String name) throws IOException
    {
        GetIdsOfNames call = new GetIdsOfNames(name);
        remoteCall(call, interfaceId());
        // Any failed lookup, not only an unknown name, reads as -1.
        return call.isFailed() ? -1 : call.getId();
    }

    private Object invoke(int dispId, int flags, Object[] args) throws IOException
    {
        InvokeCall call = new InvokeCall(dispId, flags, args);
        remoteCall(call, interfaceId());
        return call.getResult();
    }

    /** Calls the method name of the object (IDispatch) with args; returns its result. A COM error is an AutomationException. */
    public Object invokeMethodByName(String name, Object[] args) throws NoSuchMethodException, IOException, AutomationException
    {
        int id = idOfName(name);
        if (id == -1)
            throw new NoSuchMethodException(name);
        // 1 is DISPATCH_METHOD.
        return invoke(id, 1, args);
    }

    /** The value of the object's property name (IDispatch). */
    public Object getPropertyByName(String name) throws NoSuchFieldException, IOException, AutomationException
    {
        return property(name, null);
    }

    /** The value of the object's property name for the argument arg (IDispatch). */
    public Object getPropertyByName(String name, Object arg) throws NoSuchFieldException, IOException, AutomationException
    {
        return property(name, new Object[] {arg});
    }

    private Object property(String name, Object[] args) throws NoSuchFieldException, IOException
    {
        int id = idOfName(name);
        if (id == -1)
            throw new NoSuchFieldException(name);
        // 2 is DISPATCH_PROPERTYGET.
        return invoke(id, 2, args);
    }

    /**
     * Stand-in: the running object of a ProgID is looked up in the Running Object Table of Windows'
     * COM, which this pure-Java runtime does not have (native mode only). It refuses with
     * MK_E_UNAVAILABLE.
     */
    public static Object getActiveObject(String progId) throws AutomationException, IOException
    {
        throw new AutomationException(0x800401E3L, ErrorMessages.ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE);
    }

    /**
     * Stand-in: a moniker is parsed and bound by Windows' COM (native mode only), which this
     * pure-Java runtime does not have. It refuses with MK_E_UNAVAILABLE.
     */
    public static Object bindUsingMoniker(String moniker) throws AutomationException, IOException
    {
        throw new AutomationException(0x800401E3L, ErrorMessages.ATTEMPT_TO_USE_ACTIVEX_IN_NON_NATIVE_MODE);
    }

    /** Native mode reaches COM through Windows JNI: never on in this runtime. */
    static boolean isNativeMode()
    {
        return false;
    }

    /** As isNativeMode(): native mode is never on in this runtime, whatever the caller asks. */
    static boolean isNativeMode(boolean start)
    {
        return isNativeMode();
    }

    /** Registers the runtime's work at JVM exit. */
    static void initialize()
    {
        // Each call registers one more ShutdownThread, so the exit work runs once per call.
        Runtime.getRuntime().addShutdownHook(new ShutdownThread());
    }

    static void setExecutor(Executor e)
    {
        // startDispatching and isSchedulingEnabled need this set first; they do not check for
        // null.
        executor = e;
    }

    static Executor getExecutor()
    {
        return executor;
    }

    /** Starts the runtime's RPC listener and its repeated work: exported objects whose clients stopped pinging them are released. */
    static void startDispatching()
    {
        PDUManagerImpl.startListening();
        executor.executeRepeatedly(new Executable()
        {
            public void execute()
            {
                // On each tick entries are aged first, then idle proxies are released, every
                // PONG_SLEEP_INTERVAL_MILLIS.
                ObjectRegistry.ageEntries();
                ObjectRegistry.releaseIdleProxies();
            }
        }, TypeInfo.PONG_SLEEP_INTERVAL_MILLIS);
    }

    /** Whether repeated work (pinging remote resolvers) can run: it needs threads. */
    static boolean isSchedulingEnabled()
    {
        return executor.isThreadingAvailable();
    }

    /** Whether remote references are released on the executor rather than in the caller. */
    static boolean useAsyncRelease()
    {
        return Environment.isAsyncEnabled();
    }
}
