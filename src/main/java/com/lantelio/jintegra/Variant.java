/*
 * Holds a COM VARIANT's type code and Java value and moves them across marshalling streams in two
 * passes. writeValue and readValue first handle the inline part of a value (a scalar, or a 32-bit
 * pointer id that is zero for null), then, in a second call, whatever a non-null pointer refers
 * to: a BSTR, a nested VARIANT, an interface reference, a by-reference target or a SAFEARRAY.
 * writeTo and readFrom frame one value with a 20-byte header, and marshalArrayBody and
 * unmarshalArray frame one-dimensional arrays. Readers must run the passes in the writers' order,
 * feeding each inline result into the second pass.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A COM VARIANT: a value and its type (vt), as IDispatch passes arguments and results and as
 * SAFEARRAYs hold elements. On the wire it is a wireVARIANT: size, type, then the value of
 * that type; pointers (BSTR, interfaces, arrays, by-reference values) are followed by what
 * they point to.
 */
public class Variant
{
    /**
     * Passed as the label of the first stream call that writes or reads this value.
     */
    String name;
    /**
     * The VARIANT type code; 0x2000 marks an array of the type in the low 12 bits, and 0x4000
     * marks a by-reference value.
     */
    int vt;
    private Object value;
    /** The SCODE of a VT_ERROR. */
    long returnValue;

    /** The vt of the Java types; numbers are held in their wrappers. */
    private static final int[] VTS = {2, 3, 4, 5, 7, 8, 11, 14, 17, 20, 12};
    /**
     * Parallel to VTS: CLASSES[i] is the Java type of VTS[i], so short maps to 2 and String to 8;
     * Object.class matches only Object itself.
     */
    private static final Class[] CLASSES = {short.class, int.class, float.class, double.class, Date.class,
        String.class, boolean.class, BigDecimal.class, byte.class, long.class, Object.class};

    /**
     * Leaves vt at 0 and value null, so writing it gives an empty VARIANT with no body.
     */
    public Variant(String name)
    {
        this.name = name;
    }

    public Variant(String name, int vt, Object value)
    {
        this.name = name;
        this.vt = vt;
        this.value = value;
        // For VT_ERROR (10) the value must be a Number; its long value becomes the SCODE.
        if (vt == 10)
            returnValue = ((Number)value).longValue();
    }

    public int getVT()
    {
        return vt;
    }

    /** The Java value (a wrapped number, Boolean, String, Date, BigDecimal, array or object); null when empty. */
    public Object getVARIANT()
    {
        return value;
    }

    static void writeEmpty(MarshalStream out) throws IOException
    {
        new Variant(null).writeTo(out);
    }

    void writeTo(MarshalStream out) throws IOException
    {
        out.writePlaceholder(8);
        // The body is built first on a clone placed 20 bytes on, the length of the header written
        // below, so alignment inside the body falls where its bytes will finally sit.
        MarshalStream body = out.cloneStream();
        body.position = out.position + 20;
        writeValue(body, vt, value, true);
        writeValue(body, vt, value, false);
        byte[] b = body.snapshotBytes();
        // Size in 8-byte units, rounded up: a 4-byte VT_I4 body gives (20 + 4 + 7) / 8 = 3.
        out.writeUInt32((20 + b.length + 7) / 8, name, null);
        out.writeUInt32(0L, null, null);
        out.writeInt16(vt, null, null);
        out.writeInt16(0, null, null);
        out.writeInt16(0, null, null);
        out.writeInt16(0, null, null);
        out.writeUInt32(vt, null, null);
        out.writeBytes(b, 0, b.length, null);
    }

    void readFrom(UnmarshalStream in) throws IOException
    {
        // Mirrors writeTo: aligns to 8, then reads the 20-byte header, keeping only the 16-bit vt;
        // the size fields are not checked.
        in.align(8);
        in.readUnsignedInt(name, null);
        in.readUnsignedInt(null, null);
        vt = in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedInt(null, null);
        // The inner call reads the inline part and yields a pointer mark, which the outer call
        // needs to read the pointed-to part.
        value = readValue(in, vt, false, readValue(in, vt, true, null));
        if (vt == 10)
            returnValue = ((Number)value).longValue();
    }

    /** Writes the SAFEARRAY pointer and the array. */
    void marshalArray(MarshalStream out, String name) throws IOException
    {
        // Setting 0x2000 sends both passes down the pointer branch: the first writes the array
        // pointer id, the second calls marshalArrayBody.
        writeValue(out, vt | 0x2000, value, true);
        writeValue(out, vt | 0x2000, value, false);
    }

    /** Writes a one-dimensional SAFEARRAY of the array value, whose elements are of the type vt & 0xFFF. */
    void marshalArrayBody(MarshalStream out, String name) throws IOException
    {
        int element = vt & 0xFFF;
        int n = Array.getLength(value);
        // Element size in bytes: 1 for 16 and 17; 2 for 2, 11 and 18; 16 for 12 and 14; 8 for 5,
        // 6, 7, 20 and 21; 4 for any other type, such as 3 or 8.
        int size = element == 16 || element == 17 ? 1 : element == 2 || element == 11 || element == 18 ? 2
            : element == 12 || element == 14 ? 16 : element == 5 || element == 7 || element == 6 || element == 20 || element == 21 ? 8 : 4;
        out.writeUInt32(1L, name, null);
        out.writeInt16(1, null, null);
        out.writeInt16(0, null, null);
        out.writeUInt32(size, null, null);
        out.writeUInt32(0L, null, null);
        // The element type itself for 8, 9, 12 and 13, else chosen by size: a boolean array (11,
        // size 2) is coded 2 and a float array (4, size 4) 3.
        out.writeUInt32(element == 8 || element == 9 || element == 12 || element == 13 ? element
            : size == 1 ? 16 : size == 2 ? 2 : size == 4 ? 3 : 20, null, null);
        // The count n goes out three times, around a fresh pointer id and a zero; unmarshalArray
        // keeps the one after the id.
        out.writeUInt32(n, null, null);
        out.writeUInt32(out.nextId(), null, null);
        out.writeUInt32(n, null, null);
        out.writeInt32(0, null, null);
        out.writeUInt32(n, null, null);
        // All inline parts first, then all pointed-to parts, so a string array gives its ids
        // together, then its BSTRs in the same order.
        for (int i = 0; i < n; i++)
            writeValue(out, element, Array.get(value, i), true);
        for (int i = 0; i < n; i++)
            writeValue(out, element, Array.get(value, i), false);
    }

    /** Reads what marshalArrayBody writes: an array of the Java type of vt's elements. */
    Object unmarshalArray(UnmarshalStream in, int vt) throws IOException
    {
        int element = vt & 0xFFF;
        in.readUnsignedInt(name, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        int n = (int)in.readUnsignedInt(null, null);
        in.readInt(null, null);
        in.readUnsignedInt(null, null);
        // A null mark from the first loop makes the second give a null element without reading.
        Object[] pointers = new Object[n];
        for (int i = 0; i < n; i++)
            pointers[i] = readValue(in, element, true, null);
        Object[] values = new Object[n];
        for (int i = 0; i < n; i++)
            values[i] = readValue(in, element, false, pointers[i]);
        this.vt = element | 0x2000;
        // classOf picks the Java element type, so an array of type 3 becomes int[] and one of 9 or
        // 12 becomes Object[].
        return value = coerceArray(values, classOf(element));
    }

    /** The inline part (first) or the part pointed to (second) of a value of the type vt. */
    private static void writeValue(MarshalStream out, int vt, Object v, boolean inline) throws IOException
    {
        // Pointer types are arrays, by-reference values, BSTR (8), IDispatch (9), VARIANT (12) and
        // IUnknown (13).
        if ((vt & 0x6000) != 0 || vt == 8 || vt == 9 || vt == 12 || vt == 13)
        {
            if (inline)
                out.writeUInt32(v == null ? 0L : out.nextId(), null, null);
            else if (v == null)
                return;
            else if ((vt & 0x2000) != 0)
                new Variant(null, vt, v).marshalArrayBody(out, null);
            else if ((vt & 0x4000) != 0)
            {
                // A by-reference value writes both passes of its referent type back to back inside
                // this pointed-to part.
                writeValue(out, vt & ~0x4000, v, true);
                writeValue(out, vt & ~0x4000, v, false);
            }
            else if (vt == 8)
                out.writeBstr((String)v, null);
            else if (vt == 12)
                (v instanceof Variant ? (Variant)v : new Variant(null, vtOf(v), v)).writeTo(out);
            else
                ObjectRegistry.marshal(v, null, null).marshal(out, vt == 9 ? TypeInfo.IID_IDISPATCH : TypeInfo.IID_IUNKNOWN, false);
            return;
        }
        // Scalars live wholly in the inline part; the second pass writes nothing for them.
        if (!inline)
            return;
        // Numeric cases need v to be a Number; any other value leaves n null and those cases throw
        // NullPointerException.
        Number n = v instanceof Number ? (Number)v : null;
        // A vt not listed here, such as 0, writes nothing.
        switch (vt)
        {
        case 2:
        case 18:
            out.writeInt16(n.shortValue(), null, null);
            break;
        case 11:
            // A boolean takes 16 bits: -1 for true, 0 for false.
            out.writeInt16(((Boolean)v).booleanValue() ? -1 : 0, null, null);
            break;
        case 3:
        case 10:
        case 19:
        case 22:
        case 23:
            out.writeUInt32(n.longValue(), null, null);
            break;
        case 4:
            out.writeFloat(n.floatValue(), null, null);
            break;
        case 5:
            out.writeDouble(n.doubleValue(), null, null);
            break;
        case 7:
            out.writeDate((Date)v, null);
            break;
        case 6:
        case 20:
        case 21:
            out.writeSizedInt64Labeled(n.longValue(), null, null);
            break;
        case 14:
            out.writeDecimal((BigDecimal)v, null);
            break;
        case 16:
        case 17:
            out.writeUInt8(n.byteValue(), null, null);
            break;
        }
    }

    /** Reads what writeValue writes: the inline pass gives a non-null mark for a non-null pointer. */
    private static Object readValue(UnmarshalStream in, int vt, boolean inline, Object v) throws IOException
    {
        if ((vt & 0x6000) != 0 || vt == 8 || vt == 9 || vt == 12 || vt == 13)
        {
            if (inline)
                return in.readUnsignedInt(null, null) == 0 ? null : Boolean.TRUE;
            if (v == null)
                return null;
            if ((vt & 0x2000) != 0)
                return new Variant(null).unmarshalArray(in, vt);
            if ((vt & 0x4000) != 0)
                return readValue(in, vt & ~0x4000, false, readValue(in, vt & ~0x4000, true, null));
            if (vt == 8)
                return in.readWideString(null);
            if (vt == 12)
            {
                Variant x = new Variant(null);
                x.readFrom(in);
                // Only the nested VARIANT's value is returned; its type code is dropped.
                return x.value;
            }
            StdObjRef ref = new StdObjRef(false, in);
            Object o = ObjectRegistry.unwrapRef(ref);
            // A reference to an object exported by this runtime gives back the local Java object;
            // any other becomes a proxy for the interface it names.
            return o != null ? o : InterfaceDesc.createProxy(ref, ref.iid);
        }
        // For scalars the second pass hands back the value the inline pass read.
        if (!inline)
            return v;
        switch (vt)
        {
        case 2:
        case 18:
            return new Short(in.readShort(null, null));
        case 11:
            // Any non-zero 16-bit value reads as true, not only -1.
            return Boolean.valueOf(in.readShort(null, null) != 0);
        case 3:
        case 22:
            return new Integer(in.readInt(null, null));
        case 10:
        case 19:
        case 23:
            // Read unsigned into a Long, so 0xFFFFFFFF gives 4294967295, while 3 and 22 read
            // signed into an Integer and give -1.
            return new Long(in.readUnsignedInt(null, null));
        case 4:
            return new Float(in.readLoggedFloat(null, null));
        case 5:
            return new Double(in.readLoggedDouble(null, null));
        case 7:
            return in.readDate(null);
        case 6:
        case 20:
        case 21:
            return new Long(in.readAlignedLong(null, null));
        case 14:
            return in.readDecimal(null);
        case 16:
        case 17:
            return new Byte((byte)in.readByte(null, null));
        }
        return null;
    }

    /** The vt of a Java value: its type's, VT_ARRAY of its elements' for an array, VT_DISPATCH for other objects. */
    static int vtOf(Object o)
    {
        return o == null ? 0 : vtOf(o.getClass());
    }

    private static int vtOf(Class c)
    {
        // Arrays combine 0x2000 with the component's code: int[] gives 0x2003, String[] 0x2008.
        if (c.isArray())
            return 0x2000 | vtOf(c.getComponentType());
        for (int i = 0; i < CLASSES.length; i++)
            if (c == CLASSES[i] || c == wrapper(CLASSES[i]))
                return VTS[i];
        // Character gives 18; any other class outside the table, such as a List, gives 9.
        return c == Character.class ? 18 : 9;
    }

    /** The Java type readValue gives for vt. */
    private static Class classOf(int vt)
    {
        // Folds codes onto the table as readValue reads them: 18 to Short, 22 to Integer, 16 to
        // Byte, and 6, 10, 19, 21 and 23 to Long; a code absent from VTS, such as 9, gives Object.
        vt = vt == 18 ? 2 : vt == 22 ? 3 : vt == 16 ? 17 : vt == 6 || vt == 10 || vt == 19 || vt == 21 || vt == 23 ? 20 : vt;
        for (int i = 0; i < VTS.length; i++)
            if (VTS[i] == vt)
                return CLASSES[i];
        return Object.class;
    }

    private static Class wrapper(Class c)
    {
        // A new one-element primitive array holds a boxed default whose class is the wrapper: int
        // gives an Integer 0, so Integer.class.
        return c.isPrimitive() ? Array.get(Array.newInstance(c, 1), 0).getClass() : c;
    }

    /** v converted to the type a Java method or field takes: numbers to its number type, arrays element by element. */
    static Object coerce(Object v, Class type)
    {
        Class w = wrapper(type);
        // Wrapping the target first lets an Integer pass unchanged to an int parameter.
        if (v == null || w.isInstance(v))
            return v;
        if (v instanceof Number)
        {
            Number n = (Number)v;
            // Narrowing goes through Number's methods, so a Long 300 coerced to byte becomes Byte
            // 44.
            if (w == Byte.class)
                return new Byte(n.byteValue());
            if (w == Short.class)
                return new Short(n.shortValue());
            if (w == Integer.class)
                return new Integer(n.intValue());
            if (w == Long.class)
                return new Long(n.longValue());
            if (w == Float.class)
                return new Float(n.floatValue());
            if (w == Double.class)
                return new Double(n.doubleValue());
        }
        if (type.isArray() && v.getClass().isArray())
            return coerceArray(v, type.getComponentType());
        // Other values pass unchanged unless the target is String, which takes toString.
        return w == String.class ? v.toString() : v;
    }

    /** An array of componentType holding the elements of value. */
    static Object coerceArray(Object value, Class componentType)
    {
        int n = Array.getLength(value);
        Object a = Array.newInstance(componentType, n);
        // Each element is coerced before Array.set, which unboxes it into a primitive array.
        for (int i = 0; i < n; i++)
            Array.set(a, i, coerce(Array.get(value, i), componentType));
        return a;
    }
}
