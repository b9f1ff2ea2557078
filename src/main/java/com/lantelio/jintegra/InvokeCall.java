/*
 * Builds and parses one IDispatch::Invoke exchange: writeBody sends the DISPID, flags and
 * arguments as Variants, and readBody takes the result Variant and raises an AutomationException
 * when the returned HRESULT is not zero.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * IDispatch::Invoke (opnum 6) of a member by its DISPID, its arguments passed as Variants; the
 * result, or the error the reply's EXCEPINFO carries.
 */
final class InvokeCall extends Rpc
{
    private final int dispId, flags;
    private final Object[] args;
    private Object result;

    /** flags: 1 calls a method, 2 gets a property. */
    InvokeCall(int dispId, int flags, Object[] args)
    {
        this.dispId = dispId;
        this.flags = flags;
        // A null argument list becomes an empty array, so the counts written are 0 and both
        // argument loops do nothing.
        this.args = args == null ? new Object[0] : args;
    }

    Object getResult()
    {
        return result;
    }

    int getOpNum()
    {
        return 6;
    }

    String getMethodName()
    {
        return "Invoke";
    }

    void writeBody(MarshalStream o) throws IOException
    {
        writeHeader(o);
        o.writeInt32(dispId, null, null);
        o.writeUuid(TypeInfo.NULL_UUID, null);
        o.writeUInt32(0x409, null, null);
        o.writeUInt32(flags, null, null);
        // Each o.nextId() call yields a fresh referent id for a pointer; one goes here and one per
        // argument below, ahead of the Variants they point to.
        o.writeUInt32(o.nextId(), null, null);
        o.writeUInt32(0, null, null); // no named arguments
        o.writeUInt32(args.length, null, null);
        o.writeUInt32(0, null, null);
        o.writeUInt32(args.length, null, null);
        for (int n = 0; n < args.length; n++)
            o.writeUInt32(o.nextId(), null, null);
        // DISPPARAMS holds the arguments last first
        for (int n = args.length - 1; n >= 0; n--)
            new Variant(null, Variant.vtOf(args[n]), args[n]).writeTo(o);
        o.writeUInt32(0, null, null); // no by-reference arguments
        o.writeUInt32(0, null, null);
        o.writeUInt32(0, null, null);
    }

    void readBody(UnmarshalStream i) throws IOException
    {
        readResponse(i);
        i.readUnsignedInt(null, null);
        i.readUnsignedInt(null, null);
        Variant v = new Variant(null);
        v.readFrom(i);
        // The result is decoded before the HRESULT is checked; the five words after it and the
        // fields around the strings are read only to move past them.
        result = v.getVARIANT();
        for (int n = 0; n < 5; n++)
            i.readUnsignedInt(null, null);
        long code = i.readUnsignedInt(null, null);
        String source = i.readWideString(null);
        String description = i.readWideString(null);
        i.readWideString(null);
        i.readUnsignedInt(null, null);
        i.readUnsignedInt(null, null);
        long hr = i.readUnsignedInt(null, null);
        if (hr != 0)
        {
            // A nonzero EXCEPINFO code wins: code 0 with hr 0x80070057 gives 0x80070057, while
            // code 42 gives 42 whatever hr is.
            AutomationException e = new AutomationException(code == 0 ? hr : code, description);
            e.source = source;
            throw e;
        }
    }
}
