package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.io.IOException;

// --------------------------------------------------------------------------
/**

  A remote procedure call
  
*/

final class RemoteCallTask 
     implements Executable
{

// ---------------------------------------------------------------------------
// Constructor

	/**
	*   Initialize the fields of a request handler.
	*
	*   @param responder an object to receive a response when
	*          this request is done.
	*   @param input a stream representing the data for this request.
	*   @param output a stream object to receive result data from this call.
	*   @param opnum the call number.
	*   @param callId the callID.
	*   @param ipid the IPID on which the call is made.
	*   @param causalityId the causality id of the call.
	*/

	RemoteCallTask(ObjectRegistry registry, PDUConnectionHandler responder, UnmarshalStream input, MarshalStream output,
	               int opnum, long callId, int contextId, Uuid ipid, Uuid causalityId, int needsAuthTrailer, CallerCredentials credentials)
	{
		this.responder = responder;
		this.registry = registry;
		this.input = input;
		this.output = output;
		this.opnum = opnum;
		this.callId = callId;
		this.contextId = contextId;
		this.ipid = ipid;
		this.causalityId = causalityId; 
		this.needsAuthTrailer = needsAuthTrailer;
		this.credentials = credentials;
	}

	private RemoteCallTask()
	{}
	
// ---------------------------------------------------------------------------
// Instance variables

	private ObjectRegistry registry;
	private UnmarshalStream input;
	private MarshalStream output;
	
	private PDUConnectionHandler responder;
	
	private int opnum;
	private long callId;
	private int contextId;
	private Uuid ipid;
	private int needsAuthTrailer;
	private Uuid causalityId;
	CallerCredentials credentials;

// ---------------------------------------------------------------------------
// Executable defn

	public void execute()
	{
	    handleRequest();
	}

// ---------------------------------------------------------------------------
// Handle an incoming request

	private void handleRequest()
	{
		try {
			output.alignmentEnabled = true;
			AutomationException	error = null;

			if (ipid == null) {
				Log.log(1, ErrorMessages.RECEIVED_A_REQUEST_WITH_NO_IPID);
				throw new RemoteRefException(2147549459L);
			}			
			// Set up the causality ID
			CausalityTracker.setCurrent(causalityId);

			// Is the request on the remote reference to this object?
			if (ipid.equals(ObjectRegistry.getHostUuid())) {
				
				switch (opnum) {
					
				case 3:
					registry.handleQueryInterface(input, output);
					break;
					
				case 4:
					registry.handleAddRef(input, output);
					break;

				case 5:
					registry.handleRelease(input, output);
					break;
				
				default:
					Log.log(1, ErrorMessages.translate(ErrorMessages.RECEIVED_ATTEMPT_TO_INVOKE_IREM_UNKNOWN_METHOD, Integer.toString(opnum)));
					throw new RemoteRefException(1745L);

				}
			} else {

				ExportedObject entry = ObjectRegistry.getEntryByUuid(ipid);
				if (entry == null) {
					Log.log(1, ErrorMessages.translate(ErrorMessages.RECEIVED_ORPC_REQUEST_ON_UNKNOWN_IPID, ipid, Integer.toString(opnum))); 
					Log.log(1, ErrorMessages.translate(ErrorMessages.OBJECT_EXPORTER_IPID_IS, ObjectRegistry.getHostUuid()));
					throw new RemoteRefException(2147549459L);
				}
				
				error = entry.invokeMethod(input, output, ipid, opnum);
			}

			long authContextId = 0;
			if (needsAuthTrailer != 0) {
				authContextId = readAuthTrailer(input); 
			}	
							
			// write the error header into a fresh stream, followed by the result data
		 	byte[] blob = output.snapshotBytes(); 
			output = output.cloneStream();
			output.alignmentEnabled = true;
			PDUConnectionHandler.writeErrorResponse(output, error);
			output.writeBytes(blob,0,blob.length,null);
			responder.sendFragmented(output, callId, contextId, authContextId);
		}
		catch (RemoteRefException rr) {
            responder.sendResponse(rr, callId, contextId);
		}				
		catch (IOException e) {
			Log.log(1, ErrorMessages.translate(ErrorMessages.UNEXPECTED_IO_EXCEPTION_WHILE_HANDLING_A_REQUEST, e));
		}
		finally {
			CausalityTracker.clearCurrent();
		}
	}

	/**
	*   Read in the authentication trailer. 
	*/
	
	long readAuthTrailer(UnmarshalStream input)
		throws IOException
	{
		input.beginSection(decodeString(""));
		int nr_pad = input.available() - 24; /* auth header length */
		if (nr_pad >= 0) {
			byte [] pad = new byte[nr_pad];
			input.readFully(pad, decodeString(""));
	
			int authType = input.readUnsignedByte(decodeString(""), decodeString(""));
			if (authType != 10) {
				Log.logError(ErrorMessages.translate(ErrorMessages.SANITY_CHECK_ON_AUTH_TYPE_FAILED, authType));
			}
			input.readUnsignedByte(decodeString(""), decodeString(""));
			input.readUnsignedByte(decodeString(""), decodeString(""));
			input.readUnsignedByte(decodeString(""), decodeString(""));
			
			long authContextId = input.readUnsignedInt(decodeString(""), decodeString(""));
			input.readFully(new byte[16], decodeString(""));
			input.endSection();
			return authContextId;
		}
		return 0;
	}

// --------------------------------------------------------------------------
// Initiate request handling
	private static boolean USE_THREAD_CONTEXT = Environment.isVerbose();
	
	static void dispatchCall(RemoteCallTask task)
	{
		Object threadContext = null;
		
		if (USE_THREAD_CONTEXT) {
		    ObjectProxy entry = ObjectRegistry.getEntryByUuid(task.ipid);
		    if (entry == null) {
		        threadContext = task.causalityId;    
		    }	
		    else {
		        threadContext = entry.getContext();
		    }
    	}
		else {
			threadContext = task.causalityId;
		}
		
		if (!Dispatch.getExecutor().executeOnce(task, threadContext, task.credentials)) {
			try {
		        task.responder.sendResponse(new RemoteRefException(2147549185L), task.callId, task.contextId);
			}
			catch (Throwable error) {
			    Log.logError(ErrorMessages.translate(ErrorMessages.EXCEPTION_REJECTING_CALL, error));	
			}
		}
	}

// *******************************************************************************************
// ************************************ String decoding **************************************
// *******************************************************************************************

	private static String decodeString(String original)
	{
		char[] strings= original.toCharArray();
		final char[] key= new char[] {0x77, 0xe, 0x76, 0x3a, 0x13 };
	
		for (int i= 0, max= strings.length; i < max; i++) {
			final int lookup= i % 5;
			strings[i]= (char) ( strings[i] ^ key[lookup]);
		}
		return new String(strings);
	}
}
