/*
 * Runs one connection-oriented RPC call for a subclass that supplies the operation number, method
 * name and body codec. invoke marshals the body through writeBody into requestBytes and cuts it
 * into fragments, each with a PDU header, request fields and an optional auth trailer, then sends
 * them over the BindContext. It then joins the reply stub data into responseBytes and passes it to
 * readBody. writeHeader needs setVersion first and uses the handle that invoke stores; the
 * causality id it acquires is released in invoke's finally block.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Abstract RPC request.
 */
abstract class Rpc implements InternallyInstanciated
{
	/**
	 * Fixed per-fragment overhead in bytes, computed once by the static block and used by invoke
	 * as the base of restLen.
	 */
	static private int headerSize = 0;

	static private int alignment = 16;

	BindContext handler;

	long handle;

	abstract int getOpNum();

	AutomationException getLastException()
	{
		return lastException;
	}

	/**
	 * writeHeader overwrites this value with a freshly acquired id, so a value set here only
	 * survives if writeHeader is never called.
	 */
	void setCausalityId(Uuid causalityId)
	{
		this.causalityId = causalityId;
	}

	void setVersion(int majorVersion, int minorVersion)
	{
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	static
	{
    	IRpcCommonHeader h = (IRpcCommonHeader)InternalInstanciator.getObj(new RpcHeaderRequester());
    	
    	// Runs once at class load, so every instance shares the same header size.
    	headerSize = h.getValue(21) + 8;
	}

	/**
	 * Throws unless setVersion gave a nonzero major version; it must run after invoke has stored
	 * handle, because the causality id is acquired for that handle.
	 */
	final void writeHeader(MarshalStream o) throws IOException
	{
		if (majorVersion == 0)
			throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED_IN_RPC);

		o.beginSection(xorDecode(""));				
		o.beginSection(xorDecode(""));				
		o.writeInt16Labeled(majorVersion, xorDecode(""), xorDecode(""));		
		o.writeInt16Labeled(minorVersion, xorDecode(""), xorDecode(""));		
		o.endSection();

		o.writeUInt32(0L, xorDecode(""), xorDecode(""));	
		o.writeUInt32(0L, xorDecode(""), xorDecode(""));			

		// The id acquired here is released in invoke's finally block only when handle is nonzero.
		causalityId = CausalityTracker.acquire(handle, getMethodName());

		o.writeUuid(causalityId, xorDecode(""));			

		o.writeUInt32(0L, xorDecode(""), xorDecode(""));

		o.endSection();
	}
	
	/**
	 * Adds nothing when the pipe uses NullAuth. Otherwise it writes alignment padding, an 8-byte
	 * trailer header and 16 data bytes, the 24 bytes that invoke reserves as padding.
	 */
	private final void writeAuthTrailer(BindContext pipe, MarshalStream o) throws IOException
	{
		
		if (pipe.getAuth() instanceof NullAuth) return;
		o.alignmentEnabled = true;

		o.beginSection(xorDecode(""));

		long authContextId = pipe.getAuthContextId();
		
		int start = o.position;

		o.writePlaceholder(alignment);

		// len is the number of pad bytes writePlaceholder added, and it is recorded in the trailer
		// so the receiver can strip them.
		int len = o.position - start;

		o.writeUInt8Labeled(0x0a, xorDecode(""), xorDecode("")); // NTLMSSP

		o.writeUInt8Labeled(0x02, xorDecode(""), xorDecode(""));

		o.writeUInt8Labeled(len, xorDecode(""), xorDecode(""));

		o.writeUInt8Labeled(0x00, xorDecode(""), xorDecode(""));

		o.writeUInt32(authContextId, xorDecode(""), xorDecode(""));

		// These 16 bytes match the auth length of 16 that invoke puts in the PDU header; only the
		// first byte is set.
		byte[] data = new byte[16];

		data[0] = (byte) 0x01;

		o.writeBytes(data, 0, 16, xorDecode(""));

		o.endSection();
	}

	/**
	 * Parses an error-info list: the second uint32 decides whether a list follows, and each
	 * entry's bytes are either discarded or turned into lastException by readException.
	 */
	void readResponse(UnmarshalStream i) throws IOException
	{

		i.beginSection(xorDecode(""));

		i.readUnsignedInt(xorDecode(""), xorDecode(""));
		
		if (i.readUnsignedInt(xorDecode(""), xorDecode("")) != 0L)
		{
			i.beginSection(xorDecode(""));

			long outParams = i.readUnsignedInt(xorDecode(""), xorDecode(""));

			i.readUnsignedInt(xorDecode(""), xorDecode(""));

			for (int n = 0; n < outParams; n++)
			{
				i.beginSection(xorDecode(""));

				i.align(8);

				// Only the first entry carries its own class id
				Uuid classId;

				// Only the first entry reads a class id; later entries use NULL_UUID, so they pass
				// the class test in the condition below.
				if (n == 0)
				{
					classId = i.readUUID(xorDecode(""), xorDecode(""));
				}
				else
				{
					classId = TypeInfo.NULL_UUID;
				}

				long len = i.readUnsignedInt(xorDecode(""), xorDecode(""));

				// Validates len before the int casts below, so a corrupt value raises IOException
				// instead of a negative or oversized array.
				checkLength(len);

				Uuid errorUuid = i.readUUID(xorDecode(""), xorDecode(""));
				
				// An entry counts as an error only when its class id is one of the three accepted
				// ids and errorUuid equals ERR_UUID3; any other entry is read and dropped.
				if (
						(classId.equals(TypeInfo.ERR_UUID1) == false && 
						classId.equals(TypeInfo.ERR_UUID2) == false && classId.equals(TypeInfo.NULL_UUID) == false) 
						|| errorUuid.equals(TypeInfo.ERR_UUID3) == false)
				{
					// Skip entries that carry no error information

					i.readUnsignedInt(xorDecode(""), xorDecode(""));	

					byte[] b = new byte[(int)(len)];

					i.readFully(b, xorDecode(""));
				}
				else
				{
					byte[] inParams = new byte[(int)len];

					i.readFully(inParams, null);

					// Each error entry overwrites lastException, so after the loop it holds the
					// last one.
					readException(i, inParams);
				}
				
				i.endSection();
			}

			i.align(8);

			i.endSection();
		}

		i.endSection();
	}

	/**
	 * Rejects negative lengths, lengths above Integer.MAX_VALUE and, once a response exists,
	 * lengths longer than the whole response.
	 */
	private void checkLength(long len) throws IOException
	{
		if (len < 0 || len > Integer.MAX_VALUE || (responseBytes != null && len > responseBytes.length))
			throw new IOException("Invalid length in response: " + len);
	}

	/**
	 * Parses a StdObjRef from the entry bytes, consumes the rest, and stores the converted
	 * exception without throwing it; callers read it through getLastException.
	 */
	void readException(UnmarshalStream i, byte[] inParams) throws IOException
	{
		UnmarshalStream r = i.openBytes(inParams);

		r.alignmentEnabled = true;

		StdObjRef u = new StdObjRef(false,false,r);

		byte[] b = new byte[inParams.length - r.position];

		r.readFully(b, xorDecode(""));

		lastException = u.toAutomationException();
	}

	/**
	 * When an override returns true, invoke stops after sending and ends the call without reading
	 * a reply.
	 */
	boolean supportsFragments()
	{
		return false;
	}

	byte[] getRequestBytes()
	{
		return requestBytes;
	}

	byte[] getResponseBytes()
	{
		return responseBytes;
	}

	/**
	 * Requires a pipe marked in use. Whatever happens, the finally block releases the pipe and any
	 * causality id.
	 */
	void invoke(BindContext pipe, Uuid objectId, long handle, Uuid iid) throws IOException
	{

		int fragLen = 0;
		
		if (pipe.inUse == false)
			throw new RuntimeException(ErrorMessages.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE);
		
		try
		{
			this.handler = pipe;
			this.handle = handle;
			pipe.prepare(iid);
		
			MarshalStream o = pipe.newMarshalStream();
			
			o.alignmentEnabled = true;
	
			// The body starts 16 bytes later when an object id is present, the same 16 that
			// restLen adds for the id in each fragment.
			o.position = objectId == null ? 0x18 : 0x28;
	
			writeBody(o);
			
			requestBytes = o.snapshotBytes();

			Vector replyBytes = new Vector();
	
			int maxXmit = pipe.getMaxXmitFrag() ;
				
			// Fragment the request bytes across as many PDUs as we need
			
			boolean first = true;
			
			Long callId = new Long(pipe.nextCallId());

			int restLen = headerSize + (objectId == null ? 0 : 16);
			
			// 24 bytes cover the auth trailer's 8-byte header plus 16 data bytes.
			int padding = pipe.getAuth() instanceof NullAuth ? 0 : 24;		
				
			maxXmit -= restLen + padding;
			
			if (padding != 0)
			{
				// Shrinks the payload so that a full fragment's payload plus restLen is a multiple
				// of 16. For example, with maxXmit 5840 and restLen 24, 5840-48 = 5792;
				// (5792+24)%16 = 8, so 8 more is removed and maxXmit becomes 5784.
				int paddingLen = alignment - (maxXmit + restLen) % alignment;
				
				if (paddingLen != alignment)
					maxXmit -= paddingLen;
			}

			while (fragLen < requestBytes.length)
			{
				int reqLen = ((requestBytes.length - fragLen) > maxXmit ? maxXmit : (requestBytes.length - fragLen));

				int fragLen2 = reqLen + (padding + restLen);
				
				if (padding != 0)
				{
					// Adds the pad writeAuthTrailer will emit. For example, reqLen 100 and restLen
					// 24 give 124%16 = 12, so the pad is 4 and fragLen2 = 100+48+4 = 152.
					int paddingLen = alignment - (reqLen + restLen ) % alignment;
					
					if (paddingLen != alignment)
						fragLen2 += paddingLen;
				}
	
				// The fragment is last when the remaining bytes fit into one payload, which also
				// ends the loop after this pass.
				boolean last = (requestBytes.length - fragLen) <= maxXmit;

				IRpcCommonHeader common = (IRpcCommonHeader)InternalInstanciator.getObj(this);
				
				int flags = 0;
				
				if (first)
				{
					flags |= common.getValue(24);
					first = false;
				}
				
				if (last)
					flags |= common.getValue(25);
				
				if (objectId != null)
					flags |= common.getValue(27);						
	
				PduHeader header = new PduHeader(common.getValue(0), flags, callId.longValue(), fragLen2, pipe.getAuth() instanceof NullAuth ? 0 : 16);
				
				o = pipe.newMarshalStream();
				
				header.write(o);
					
				// Every fragment carries the full request length, not just its own share.
				int allocHint = requestBytes.length;
				
				o.writeUInt32(allocHint, xorDecode(""), xorDecode(""));
					
				int contextId = pipe.getContextId(iid);
				
				o.writeInt16Labeled(contextId, xorDecode(""), xorDecode(""));
				
				int opNum = getOpNum();
				
				o.writeInt16Labeled(opNum, xorDecode(""), xorDecode(""));
			
				if (objectId != null)
					o.writeUuid(objectId, xorDecode(""));
				
				o.writeBytes(requestBytes, fragLen, reqLen, null);
				
				o.alignmentEnabled = true;
					
				// Auth trailer
				
				writeAuthTrailer(pipe, o);				
				
				pipe.send(o.snapshotBytes());
				
				NDRStream.dumpBytes(o.snapshotBytes(), o.buffer.size(), o.out);
	
				fragLen += reqLen;
			}
					
			if (supportsFragments())
			{
				pipe.endCall(callId);
				return;
			}
				
			// The reply is read as a list of fragment byte arrays; the first fragment supplies the
			// header and the byte order.
			replyBytes = pipe.receiveFragments(callId);
					
			UnmarshalStream i = null;
				
			byte[] it = (byte[])replyBytes.firstElement();
					
			i = pipe.newUnmarshalStream(it);

			boolean big = !i.littleEndian;

			PduHeader h = new PduHeader(i);

			IRpcCommonHeader common = (IRpcCommonHeader)InternalInstanciator.getObj(this);
					
			// Any packet type other than the two accepted ones throws; the second accepted type is
			// parsed as a remote fault and thrown as AutomationException.
			if (h.getPacketType() != common.getValue(1))
			{
				if (h.getPacketType() != common.getValue(2))
				{
					Object[] args = { getMethodName(), Long.toString(callId.longValue()), Integer.toString(h.getPacketType()) };

					Log.logError(ErrorMessages.translate(ErrorMessages.RPC_PROTOCOL_ERROR, args));
	
					throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_RESPONSE_BUT_GOT, Integer.toString(h.getPacketType())));				
				}
						
				RemoteRefException t = new RemoteRefException(i);

				NDRStream.dumpBytes(it, it.length, o.out);
						
				Object[] args = { Long.toString(t.getRefId()), getMethodName(), Long.toString(callId.longValue()) };
						
				Log.logError(ErrorMessages.translate(ErrorMessages.RPC_FAULT_RECEIVED, args));	
						
				throw new AutomationException(t.getRefId(), ErrorMessages.INVOKE);
			}	

			int remLen = (int)i.readUnsignedInt(xorDecode(""), xorDecode(""));
					
			i.readShort(xorDecode(""), xorDecode(""));
					
			i.readUnsignedByte(xorDecode(""), xorDecode(""));
	
			i.readUnsignedByte(xorDecode(""), xorDecode(""));
					
			// Bytes to drop from each fragment: 24 header bytes, plus the auth data and its 8-byte
			// trailer header when present.
			int toSkip = h.getAuthLength();
					
			if (toSkip != 0)
				toSkip += 8;		

			toSkip += 24;
					
			// Reassemble the stub data of all reply fragments
					
			long maxLen = (long) it.length * replyBytes.size();

			// The declared length is used only as a capacity hint, and only when it lies between
			// zero and the first fragment's length times the fragment count.
			ByteArrayOutputStream b = new ByteArrayOutputStream(remLen < 0 || remLen > maxLen ? 0 : remLen);

			Enumeration fragments = replyBytes.elements();
						
			while (fragments.hasMoreElements())
			{
				it = (byte[])fragments.nextElement();

				// Copies each fragment's stub data starting at offset 24. For example, a 200-byte
				// fragment with auth length 16 gives toSkip 48 and copies 152 bytes.
				b.write(it, 24, it.length - toSkip);
			}
									
			responseBytes = b.toByteArray();	
										
			NDRStream.dumpBytes(responseBytes, responseBytes.length, o.out);
										
			// The joined body keeps the byte order read from the first reply fragment.
			i = pipe.newUnmarshalStream(responseBytes, big);
										
			i.alignmentEnabled = true;
										
			readBody(i);
		}
		finally
		{
			if (handle != 0 && causalityId != null)
				CausalityTracker.release(handle, getMethodName(), causalityId);
		
			// Returns the connection even when sending or parsing throws.
			BindContext.release(pipe);
		}
	}

	Uuid causalityId = null;

	int majorVersion = 0;

	int minorVersion = 0;

	private byte[] requestBytes;

	private byte[] responseBytes;

	abstract String getMethodName();

	AutomationException lastException;
	
	abstract void writeBody(MarshalStream o) throws IOException;

	abstract void readBody(UnmarshalStream i) throws IOException;

	/**
	 * Decode an obfuscated string using a repeating five-value XOR key.
	 */
	private static String xorDecode(String encoded)
	{
		// Each character is XORed with a key picked by its index modulo 5, so applying the method
		// twice gives back the input.
		char[] chars = encoded.toCharArray();
		for (int j = 0; j < chars.length; j++)
		{
			char value = chars[j];
			switch (j % 5)
			{
				case 0:
					chars[j] = (char)(value ^ 43);
					break;
				case 1:
					chars[j] = (char)(value ^ 126);
					break;
				case 2:
					chars[j] = (char)(value ^ 87);
					break;
				case 3:
					chars[j] = (char)(value ^ 113);
					break;
				default:
					chars[j] = (char)(value ^ 52);
					break;
			}
		}
		return new String(chars);
	}

	
}
