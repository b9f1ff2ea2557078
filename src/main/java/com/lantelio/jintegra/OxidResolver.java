package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// --------------------------------------------------------------------------
/**

  A remote oxid resolver.

  An OxidResolver represents a connection to a remote oxid resolver. It
  is notionally a singleton i.e. there is one OxidResolver object for each
  remote host that we connect to.
  
*/

final class OxidResolver 
     implements Executable
{
	
// ---------------------------------------------------------------------------
// Instance variables

	private Object lock = new Object();

	/**
	*   Exporter entries, keyed by their id.
	*/

	private Hashtable ipidEntries = new Hashtable();

	/**
	*   Address of remote resolver.
	*/

	private Connection address;

	int majorVersion = 5;
	int minorVersion = 4;
	
	static boolean pingEnabled = Dispatch.isSchedulingEnabled();
	
	Connection getAddress() 
	{
	    return address;
	}

	public String toString()
	{
	    return ErrorMessages.translate(ErrorMessages.REM_OXID_RESOLVER_TO_STRING, address);
	}

// ---------------------------------------------------------------------------
// Constructor

	private OxidResolver(Connection address)
	{
		this.address = address;
		this.minorVersion = minVersion;
	}

// ---------------------------------------------------------------------------
// Debugging

    static void dumpStatus(PrintStream out)
	{
	}

// ---------------------------------------------------------------------------
// Static methods

	/**
	*   Fetch the singleton resolver for the given network address.
	*	If the singleton resolver does not exist, it will be created.
	*/

	static synchronized OxidResolver getOrCreate(Connection address, AuthInfo authInfo)
	    throws IOException
	{
		OxidResolver resolver = (OxidResolver) resolvers.get(address);
		if (resolver == null) {
			resolver = new OxidResolver(address);

			if (pingEnabled) {
			    Dispatch.getExecutor().executeRepeatedly(resolver, PING_INTERVAL_MS);
			}
			resolvers.put(address, resolver);
		}
		return resolver;
	}

	/**
	*   Fetch the singleton resolver for the given host.
	*	This will create the resolver if necessary.
	*/

	static synchronized OxidResolver getForHost(String hostName)
	    throws IOException
	{	
	    if (hostName.indexOf("[") == -1) {
		    try {
		        hostName = InetAddress.getByName(hostName).getHostAddress();
		    }
            catch (Throwable e) {
                // simply leave the host name as it is
            }        
			hostName += decodeString("");
	    }
		
		Connection	connection = new Connection();

		connection.addStringBinding(Connection.NETWORK_ADDRESS_TAG, hostName);

		OxidResolver resolver = (OxidResolver) resolvers.get(connection);
		if (resolver == null) {
			resolver = new OxidResolver(connection);

			if (pingEnabled) {
			    Dispatch.getExecutor().executeRepeatedly(resolver, PING_INTERVAL_MS);
			}
			resolvers.put(connection, resolver);
		}
		return resolver;
	}

	/**
	*   Get the ipid entry with the given key, creating
	*	one if necessary.
	*/

	synchronized ObjectExporter getIpidEntry(long key)
	    throws IOException
	{
		ObjectExporter exporter = (ObjectExporter) ipidEntries.get(new Long(key));
		if (exporter != null) {
		    return exporter;
		}
		exporter = new ObjectExporter(key, this);
		ipidEntries.put(new Long(key), exporter);
		return exporter;
	}

	/**
	*   Remove the ipid entry with the given key.
	*/

	synchronized void removeIpidEntry(long key)
	{
		ObjectExporter exporter = (ObjectExporter) ipidEntries.get(new Long(key));
		ipidEntries.remove(new Long(key));
	}

	void resolveRemote(ObjectExporter exporter, AuthInfo authInfo)
	    throws IOException
	{
	    ResolveOxid2Call resolve = new ResolveOxid2Call(exporter.getExporterId());
		resolve.invoke(BindContext.create(address, TypeInfo.IID_IOXID_RESOLVER, authInfo), null, 0L, TypeInfo.IID_IOXID_RESOLVER);
		exporter.setEndpoint(resolve.getObjectId(), resolve.getStringBindings());
	}
	
	/**
	*   Enter the given key <-> endpoint mapping into the ipid entry with the
	*	given key, creating one if necessary.
	*/

	synchronized ObjectExporter getOrAddIpidEntry(long key, Uuid id, Connection endpoint)
	{
		ObjectExporter exporter = (ObjectExporter) ipidEntries.get(new Long(key));
		if (exporter != null) {
		    // we already have an entry.
		    return exporter;
		}
		exporter = new ObjectExporter(key, id, endpoint, this);
		ipidEntries.put(new Long(key), exporter);
		return exporter;
	}

	int getMajorVersion()
	{
	    return majorVersion;
	}
	
	int getMinorVersion()
	{
	    return minorVersion;
	}

	/**
	*   Perform a remote activation through the remote resolver.
	*/

	StdObjRef remoteActivate(Uuid oxid, Uuid ipid, AuthInfo authInfo)
		 throws IOException, AutomationException
	{
		BindContext context = BindContext.create(address, TypeInfo.IID_IOXID_RESOLVER, authInfo);
		ResolveOxidCall call = new ResolveOxidCall(oxid, ipid);
        // activation requests minor version 1
	    call.setVersion(majorVersion, 1);
		call.invoke(context, null, 0L, TypeInfo.IID_IREMOTE_ACTIVATION);
		if (call.sequenceNo < minorVersion) {
		    minorVersion = call.sequenceNo;
		    minVersion = minorVersion;
		}
		
		// bind the address returned by the activation to this resolver's address
		Connection additionalAddress = call.getObjRef().getConnection();
		BindContext.bindConnection(additionalAddress, address);

		OxidResolver resolver =	getOrCreate(additionalAddress, authInfo);			
		resolver.address = additionalAddress;
		resolver.majorVersion = majorVersion;
		resolver.minorVersion = minorVersion;
		ObjectExporter entry = resolver.getIpidEntry(call.getOxid());
		entry.setEndpoint(call.getIpid(), call.getStringBindings());
		return call.getObjRef();
	}

// ---------------------------------------------------------------------------
// Static dictionary of OxidResolver objects

	private static Hashtable resolvers = new Hashtable();
	static int minVersion = 4;
	
	/**
	*   Shut them down.
	*/
	
	static void shutdownAll()
	{
		shuttingDown = true;
		for (Enumeration e = resolvers.elements(); e.hasMoreElements(); ) {
			OxidResolver resolver = (OxidResolver) e.nextElement();
			resolver.shutdown();
		}
	}
	
	private void shutdown()
	{
		shuttingDown = true;
		for (Enumeration e = ipidEntries.elements();
		         e.hasMoreElements(); ) {
			ObjectExporter exporter = (ObjectExporter) e.nextElement();
			exporter.releaseAll();
		}		
	}
	
	
// ---------------------------------------------------------------------------
// Garbage collect unused proxies

	private static boolean shuttingDown = false;
	long lastPingTime = 0; /* time base for the next ping */
	private static final long CLEANUP_INTERVAL_MS = 120 * 1000; /* 120 seconds */
	private static final int PING_INTERVAL_MS = 10*1000; /* 10 seconds */
	
	/**
	*   Execute a summary ping.
	*/
	
	public void execute()
	{
		for (Enumeration e = ipidEntries.elements();
		         e.hasMoreElements(); ) {
			ObjectExporter exporter = (ObjectExporter) e.nextElement();
			exporter.flushBatch();
		}		
		long now = System.currentTimeMillis();
		if (now - lastPingTime < CLEANUP_INTERVAL_MS) {
		    return; /* too soon */
		}
		// schedule a ping
		lastPingTime = now;		
		sendPings();
	}
	
	// the set of ipids covered by the pings sent so far
	private Vector pingedObjects; 
	// Ping sequence number returned by the remote host. 
	private long pingSequence = 0;
	// counter to keep increasing the ping sequence number for the 
	// next ping requests
	private int sequenceCounter;
	
	/**
	*	Send a ping to the resolver if necessary.
	*/
	
	private void sendPings()
	{
		// Build set of ipids we know about.
		Vector ipids = new Vector();
		for (Enumeration e = ipidEntries.elements();
		         e.hasMoreElements(); ) {
		     ObjectExporter exporter = (ObjectExporter) e.nextElement();
		     exporter.collectKeys(ipids);
		}
				
		if (pingSequence == 0) {
		    // This is the first ping we've sent to this resolver.
		    
		    if (ipids.size() == 0) {
		        /* Nothing to do.*/
		        return;
		    }

		    // Send initial complex ping.
		    RefChanges reqCall = new RefChanges(ipids, new Vector(), pingSequence, sequenceCounter++);
			try {
				reqCall.invoke(BindContext.create(address, TypeInfo.IID_IOXID_RESOLVER, null), null, 0L, TypeInfo.IID_IOXID_RESOLVER);
				// a non-zero 'extra' is an error code from the remote host
				if (reqCall.extra != 0) {
				    throw new AutomationException(reqCall.extra);
				}
			    // hang on to the set of pinged objects we have just requested references for.
			    pingedObjects = ipids;
			    // update the ping sequence number for the next ping request
			    pingSequence = reqCall.getSeqNo();
			}
		    catch (IOException e) {
		        Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_INITIAL_COMPLEX_PING,
		                                        this, e));
		    }		    
		    return;
		}
		else {			
			
		    // Work out changed objects to release then send the changed objects
			Vector refsToAdd = new Vector();
			Vector refsToRelease = new Vector();
		    
			// build up a list of objects we need to add
			for (Enumeration e = ipids.elements(); e.hasMoreElements(); ) {
			    Object o = e.nextElement();
			    if (!pingedObjects.contains(o)) {
			        refsToAdd.addElement(o);
			    }
			}
			
			// build up a list of objects we need to release
			for (Enumeration e = pingedObjects.elements(); e.hasMoreElements(); ) { 
				Object o = e.nextElement();
				if (!ipids.contains(o)) {
				    refsToRelease.addElement(o);
				}        
			}
			
		    if (refsToAdd.size() == 0 && refsToRelease.size() == 0) { 
		    	  // there are no objects to add or remove, so we don't need to change anything.	 
		        if (pingedObjects.size() == 0) {
		            // there are no pinged objects, just return
		            return;
		        }
		    	// send a simple ping
		        Rpc request = new SimplePingCall(pingSequence);
		    	try {
					request.invoke(BindContext.create(address, TypeInfo.IID_IOXID_RESOLVER, null), null, 0L, TypeInfo.IID_IOXID_RESOLVER);
				}
		    	catch (IOException e) {
		    	    pingSequence = 0;
		    	    Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_SIMPLE_PING,
		    	                                    this, e));
		    	    
		    	}
		    	return;
		    }
		    else {
			RefChanges request = new RefChanges(refsToAdd, refsToRelease, pingSequence, sequenceCounter++);
			try {
				for (Enumeration e = refsToAdd.elements(); e.hasMoreElements(); ) {
					Object o = e.nextElement();
					pingedObjects.addElement(o);
				}
				for (Enumeration e = refsToRelease.elements(); e.hasMoreElements(); ) {
					Object o = e.nextElement();
					pingedObjects.removeElement(o);				
				}
				request.invoke(BindContext.create(address, TypeInfo.IID_IOXID_RESOLVER, null), null, 0L, TypeInfo.IID_IOXID_RESOLVER);
				if (request.extra != 0) {
				    pingSequence = 0;
				    throw new AutomationException(request.extra);
				}
			}
			catch (IOException e) {
			    pingSequence = 0;
			    Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING,
			                                    this, e));
			    return;
			}
		}
		}
	}
	
	// *******************************************************************************************
	// ************************************ String decoding **************************************
	// *******************************************************************************************

	private static String decodeString(String original)
	{		
		char[] strings= original.toCharArray();
		final char[] key= new char[] {0x3b, 0x72, 0x45, 0x4e, 0x70 };
	
		for (int i= 0, max= strings.length; i < max; i++) {
			final int lookup= i % 5;
			strings[i]= (char) ( strings[i] ^ key[lookup]);
		}
		return new String(strings);
	}
}
