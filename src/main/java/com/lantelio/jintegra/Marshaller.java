/*
 * Encodes and decodes the parameter block of one remote call described by a MemberDesc. A
 * caller-side marshaller gets setVersion and setCausalityId, then buildRequest writes a header and
 * each [in] parameter; readResults later fills the caller's one-element holders. A receiver-side
 * one rebuilds arguments with unmarshalArguments and answers with writeArguments. Each parameter
 * goes through two passes sharing the secondPass flag: with it true, inline data and pointer ids
 * are handled; with it false, the data behind those ids, matched first-in first-out through
 * pendingIds.
 */
package com.lantelio.jintegra;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

/**
 * This class handles the state necessary to export or import the parameters for a
 * {@link MemberDesc}. A marshaller is constructed for a method, an array of parameters is
 * provided to export the state of the method invocation and then this state is used to
 * construct a MarshalStream which represents the data that must be exported over the wire.
 * Alternatively a stream is provided and the results of a method invocation that should be
 * imported are unmarshalled from that stream and then imported into the array of parameters.
 */
public class Marshaller {

  /**
   * The member whose parameter list (params, paramTypes, method) drives every read and write; the
   * UnmarshalStream-only and no-argument constructors leave it null.
   */
  MemberDesc memberDesc;
  Uuid causalityId;
  int majorVersion = 0;
  int minorVersion = 0;
  static volatile int sequenceCounter;
  /**
   * Source for readStruct, readParam and readValue; replaced by each unmarshalArguments or
   * readResults call.
   */
  UnmarshalStream stream;
  /**
   * Argument array indexed like memberDesc.params; [out] entries are one-element holder arrays
   * whose slot 0 carries the value, and counted arrays take their size from the entry named by
   * arraySizeParamIndex.
   */
  Object[] args;
  /**
   * Pass flag shared by the write and read routines: writeParam and readParam set it true for the
   * inline pass and false for the deferred pass, and writeStruct, readStruct, writeValue and
   * readValue branch on it for every value.
   */
  boolean secondPass;
  /**
   * FIFO queue of pointer ids: the inline read pass appends each id and the deferred pass removes
   * them from the front, so both passes must visit pointers in the same order. Example: ids 5 then
   * 0 are queued; the deferred pass reads an object for 5 and returns null for 0. Any id left over
   * makes unmarshalArguments or readResults throw.
   */
  Vector pendingIds = new Vector();

  /**
   * Looks the member up by interface id and method index and keeps the caller's args array itself,
   * so readResults stores results into the caller's holders.
   */
  Marshaller(Uuid iid, int methodIndex, Object[] args)
      throws java.io.IOException, AutomationException {
    memberDesc = InterfaceDesc.getMember(iid, methodIndex);
    this.args = args;
  }

  Marshaller(MemberDesc memberDesc) throws java.io.IOException, AutomationException {
    this.memberDesc = memberDesc;
  }

  void setCausalityId(Uuid uuid) {
    causalityId = uuid;
  }  

  String getName() {
    return memberDesc.name;
  }

  /**
   * Must be called with a nonzero major version before buildRequest, which throws otherwise; both
   * values go into the request header.
   */
  void setVersion(int major, int minor) {
    majorVersion = major;
    minorVersion = minor;
  }

  static Class enumerationClass;

  /**
   * Leaves memberDesc null, so only routines that take a Param or class directly, such as
   * readStruct, can use this instance.
   */
  Marshaller(UnmarshalStream stream) {
    this.stream = stream;
  }

  
  
  // **********************************************************************************************
  // *  READ ARGUMENTS
  // **********************************************************************************************
  
  
  Object[] unmarshalArguments(UnmarshalStream stream) throws java.io.IOException {

    // Copy previously supplied arguments into a fresh array
    
    Object[] oldArgs = args;
    // One slot per parameter except the last; entries supplied earlier are carried over, so an
    // ignored parameter keeps its old value. Example: three params give a two-element array.
    args = new Object[memberDesc.params.length - 1];
    if (oldArgs != null) {
      for (int i = 0; i < oldArgs.length && i < args.length; i++) {
        args[i] = oldArgs[i];
      }
    }
    this.stream = stream;
        
    // Get the argument classes
    
    Class [] argumentClasses = memberDesc.paramTypes;
    // Reflected parameter types of the bound Java method take precedence over the described ones;
    // [out] holders are built from their component types, so these must be array classes.
    if (memberDesc.method != null) {
      argumentClasses = memberDesc.method.getParameterTypes();
    }
    
    // Loop through arguments and read them from the stream

    for (int i = 0; i < args.length; i++) {
      
      if (memberDesc.params[i].isIn() == false) {
        // Parameter is not read from stream, it only gets an empty one-element holder
        args[i] = Array.newInstance(argumentClasses[i].getComponentType(), 1);
        continue;
      }

      // readParam runs both passes for this parameter, draining any pointer ids it queued.
      Object v = readParam(memberDesc.name, memberDesc.params[i]);

      // An ignored parameter is still read so the stream position stays correct, but its value is
      // dropped and the carried-over entry stays.
      if (!memberDesc.params[i].isIgnored()) {
        if (memberDesc.params[i].isOut()) {
          // [in, out] param is passed as a one-element array
          args[i] = Array.newInstance(argumentClasses[i].getComponentType(), 1);
          Array.set(args[i], 0, v);

        } else {
          // plain old [in]
          args[i] = v;
        }
      }
    }

    // Leftover pointer ids mean some deferred data was never read, so the call is refused.
    if (!pendingIds.isEmpty()) {
      throw new RuntimeException(ErrorMessages.UNCLAIMED_POINTER_IDS);
    }
    return args;
  }

    
  
  // **********************************************************************************************
  // *  WRITE ARGUMENTS
  // **********************************************************************************************
  
  
  void writeArguments(MarshalStream stream, Object iunknown) throws java.io.IOException {
    // Writes the reply body from offset 8: each [out] argument from its holder in parameter order,
    // then the return value.
    stream.position = 8;

    for (int i = 0; i < args.length; i++) {
      if (memberDesc.params[i].isOut()) {
        writeParam(memberDesc.name, memberDesc.params[i], args[i], stream);
      }
    }

    // Return value
    int i = memberDesc.params.length - 1;
    // The last parameter is written as the return value only when flagged retval and its type code
    // is not 24; iunknown goes in a one-element array, the holder shape writeParam unwraps for
    // [out] parameters.
    if ((i >= 0) && memberDesc.params[i].isRetval() && (memberDesc.params[i].vt != 24)) {
      writeParam(memberDesc.name, memberDesc.params[i], new Object[]{iunknown}, stream);
    }
  }
  
  
  
  /**
   * Builds the request from offset 40 with alignment on: a header holding the major and minor
   * version, two zero words, the causality id and another zero word, then every [in] parameter in
   * order.
   */
  MarshalStream buildRequest() throws java.io.IOException {
  
    MarshalStream stream = new MarshalStream(true, null);
  
    // setVersion must have run first; zero is the unset default.
    if (majorVersion == 0) {
      throw new RuntimeException(ErrorMessages.COM_VERSION_NOT_INITIALIZED);
    }

    stream.position = 40;

    stream.alignmentEnabled = true;
    stream.beginSection(memberDesc.name + decodeString(""));

    stream.beginSection(decodeString(""));
    stream.beginSection(decodeString(""));

    stream.writeInt16(majorVersion, decodeString(""), decodeString(""));
    stream.writeInt16(minorVersion, decodeString(""), decodeString(""));
    stream.endSection();
    stream.writeUInt32(0L, decodeString(""), decodeString(""));
    stream.writeUInt32(0L, decodeString(""), decodeString(""));

    // The id set through setCausalityId.
    stream.writeUuid(causalityId, decodeString(""));
    stream.writeUInt32(0L, decodeString(""), decodeString(""));
    stream.endSection();

    // [in, out] parameters are included here; writeParam unwraps their holders.
    for (int i = 0; i < memberDesc.params.length; i++) {
      if (memberDesc.params[i].isIn()) {
        writeParam(memberDesc.name, memberDesc.params[i], args[i], stream);
      }
    }

    return stream;
  }
  
  
  
  /**
   * Writes one parameter in the layout its description selects: unfixed arrays in one call through
   * Variant.marshalArray, fixed-size and size-counted arrays as all elements' inline data followed
   * by all elements' deferred data, and scalars as an inline then a deferred write.
   */
  private void writeParam(String name, Param p, Object value, MarshalStream stream)
      throws java.io.IOException {
      
    // Inline pass first; writeValue emits values and pointer placeholders now and the pointed-to
    // data once this is false.
    secondPass = true;
    // Clears bit 0x4000 so a type code with and without that bit selects the same case.
    int vt = p.vt & (~0x4000);

    // [out] and [in, out] values sit in slot 0 of a one-element holder.
    if (p.isOut()) {
      value = Array.get(value, 0);
    }

    if (p.isArray() && (p.fixedArrayDimensions == null)) {
      // Bit 0x2000 is added to the element code to mark the Variant as an array.
      Variant v = new Variant(p.name, 0x2000 | vt, value);
      v.marshalArray(stream, p.name);
      return;
    }

    if (p.isArray()) {  // [fixedArrayDimensions]
      // Aligns to one element's wire alignment before the inline values. Example: an element code
      // of 5 aligns to 8.
      stream.writePlaceholder(alignmentOf(p));
      for (int i = 0; i < p.fixedArrayDimensions[0]; i++) {
        writeValue(p, Array.get(value, i), name + decodeString("") + p.name + "" + i + "", stream);
      }
      secondPass = false;
      for (int i = 0; i < p.fixedArrayDimensions[0]; i++) {
        writeValue(p, Array.get(value, i), name + decodeString("") + p.name + "" + i + "", stream);
      }
      return;
    }

    // The element count comes from the argument at arraySizeParamIndex, taken from slot 0 of its
    // holder when that argument is [out].
    if (p.arraySizeParamIndex != -1) {
      int arraySize;

      if (memberDesc.params[p.arraySizeParamIndex].isOut()) {
        arraySize = ((Number)Array.get(args[p.arraySizeParamIndex], 0)).intValue();
      } else {
        // Get array size from the actual argument
        arraySize = ((Number)args[p.arraySizeParamIndex]).intValue();
      }
      // Count, zero, count precede the elements; readParam reads the same three words and uses the
      // third as its count.
      stream.writeUInt32(arraySize, decodeString(""), decodeString(""));
      stream.writeUInt32(0L, decodeString(""), decodeString(""));
      stream.writeUInt32(arraySize, decodeString(""), decodeString(""));

      // With a count of 1 a non-array value is written as the single element. Example: count 1 and
      // a lone Integer write one element without Array.get.
      if ((arraySize == 1) && (!value.getClass().isArray())) {
        // Single value given instead of an array
        writeValue(p, value, name + decodeString("") + p.name, stream);
        secondPass = false;
        writeValue(p, value, name + decodeString("") + p.name, stream);
        return;
      }

      // All inline element data comes before any deferred element data.
      for (int i = 0; i < arraySize; i++) {
        writeValue(p, Array.get(value, i), name + decodeString("") + p.name + "" + i + "", stream);
      }
      secondPass = false;
      for (int i = 0; i < arraySize; i++) {
        writeValue(p, Array.get(value, i), name + decodeString("") + p.name + "" + i + "", stream);
      }
      return;
    }

    // Non-array value
    writeValue(p, value, name + decodeString("") + p.name, stream);
    secondPass = false;
    writeValue(p, value, name + decodeString("") + p.name, stream);
  }


  /**
   * Writes one value. With secondPass true it writes numbers, dates, decimals, strings and
   * booleans inline, plus placeholders and pointer ids for references; with it false it writes
   * only the data behind those ids (code-8 strings, object references, variants) and structs, and
   * other codes write nothing.
   */
  private void writeValue(Param p, Object value, String name, MarshalStream stream)
      throws java.io.IOException {

    int vt = p.vt & (~0x4000);
    Uuid uuid = p.assocUuid;
    Number n = (value instanceof Number) ? (Number)value : null;

    if (secondPass) {
      // Non-numbers are converted: a Character becomes its char code and anything else, including
      // null, becomes 0. Example: 'A' gives 65 for a code-2 parameter.
      if (n == null) {
        n = (value instanceof Character)
            ? new Short((short)((Character)value).charValue()) : new Long(0L);
      }

      switch (vt) {
      //------------------------.SHORT, USHORT.------------------------.
      case 2:
      case 18:
        stream.writeInt16(n.shortValue(), name, decodeString(""));
        break;

      //------------------------.INT, UINT.------------------------.
      case 3:
      case 19:
      case 22:
      case 23:
      case 24:
        stream.writeInt32(n.intValue(), name, decodeString(""));
        break;

      //------------------------.FLOAT, DOUBLE.------------------------.
      case 4:
        stream.writeFloat(n.floatValue(), name, decodeString(""));
        break;
      case 5:
        stream.writeDouble(n.doubleValue(), name, decodeString(""));
        break;

      //------------------------.LONG, ULONG.------------------------.
      case 6:
      case 20:
      case 21:
        stream.writeSizedInt64Labeled(n.longValue(), name, decodeString(""));
        break;

      //------------------------.DATE.------------------------.
      case 7:
        stream.writeDate(((Date)value), name);
        break;

      case 8:
      case 12:
        // Codes 8 and 12 align to four bytes and write a fixed marker string here; the string or
        // variant itself follows on the deferred pass.
        stream.writePlaceholder(4);
        stream.writeAsciiString(decodeString(""), decodeString(""));
        break;

      case 9:
      case 13:
        stream.writePlaceholder(4);
        // A null reference writes id 0, which the reader turns into null without reading data;
        // otherwise stream.nextId supplies a fresh id.
        stream.writeUInt32((value == null) ? 0L : stream.nextId(), decodeString(""), decodeString(""));
        break;

      case 10:
      case 25:
        stream.writeUInt32(n.longValue(), name, decodeString(""));
        break;

      case 11:
        // true is written as -1 and false or null as 0; readValue maps any nonzero back to true.
        stream.writeInt16((value != null) ? ((Boolean)value).booleanValue() ? -1 : 0 : 0, name, decodeString(""));
        break;

      case 14:
        stream.writeDecimal(((BigDecimal)value), name);
        break;

      //------------------------.BYTE, UBYTE.------------------------.
      case 16:
      case 17:
        stream.writeUInt8(n.byteValue(), name, decodeString(""));
        break;

      case 29:
        // With assocKind 1 the value is a struct written in place; other kinds are references
        // written as an id here and as an object reference on the deferred pass.
        if (p.assocKind == 1) {
          writeStruct(value, stream);
          break;
        }
        stream.writePlaceholder(4);
        stream.writeUInt32((value == null) ? 0L : stream.nextId(), decodeString(""), decodeString(""));
        break;

      case 30:
      case 31:
        // A null code-31 string writes nothing, while a null code-30 string is sent as an empty
        // one.
        if ((vt == 31) && (value == null)) {
          break;
        }
        String str = ((String)value);
        if (str == null) { // [string]
          str = "";
        }
        // A terminating NUL is appended unless already present. Example: "hi" becomes "hi\0" of
        // length 3, so 3, 0, 3 and three characters are written.
        if ((str.length() == 0) || (str.charAt(str.length() - 1) != '\0')) {
          str = str + "\0";
        }
        stream.writeUInt32(str.length(), decodeString(""), decodeString(""));
        stream.writeUInt32(0L, decodeString(""), decodeString(""));
        stream.writeUInt32(str.length(), decodeString(""), decodeString(""));

        if (vt == 31) {
          stream.writeUnicodeChars(str, name);
        } else {
          stream.writeAsciiString(str, name);
        }
        break;

      case 36:
        writeStruct(value, stream);
        break;

      default:
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
      }
      return;
    }

    // Deferred pass: only codes with pointer data or structs do anything here.
    switch (vt) {
    case 8:
      stream.writeBstr((String)value, name);
      break;

    case 9:
      if (value != null) {
        // Without an associated interface id the reference is marshalled for the IDispatch id.
        if (uuid == null) {
          uuid = TypeInfo.IID_IDISPATCH;
        }
        StdObjRef dispatchImpl = ObjectRegistry.marshal(value, uuid, null);
        dispatchImpl.marshal(stream, uuid, false);
      }
      break;

    case 12:
      Variant v;
      
      if (value instanceof Variant) {
        Variant vValue = (Variant)value;
        // 2147614724 equals 0x80020004, so such a code-10 Variant and a null value both produce
        // the same code-10 Variant.
        if ((vValue.vt == 10) && (vValue.returnValue == 0x80020004L)) {
          v = new Variant(name, 10, 2147614724L);
        } else {
          v = new Variant(name, 12, value);
        }
      } else if (value == null) {
        v = new Variant(name, 10, 2147614724L);
      } else {
        v = new Variant(name, 12, value);
      }
      // Variant data is aligned to eight bytes, as readValue aligns before reading it.
      stream.writePlaceholder(8);
      v.writeTo(stream);
      break;

    case 13:
      if (value != null) {
        // Without an associated interface id the reference is marshalled for the IUnknown id.
        if (uuid == null) {
          uuid = TypeInfo.IID_IUNKNOWN;
        }
        StdObjRef unknownImpl = ObjectRegistry.marshal(value, uuid, null);
        unknownImpl.marshal(stream, uuid, false);
      }
      break;

    case 29:
      if (p.assocKind == 1) {
        writeStruct(value, stream);
        break;
      }
      
      if (value != null) {
        StdObjRef objImpl = ObjectRegistry.marshal(value, uuid, null);
        objImpl.marshal(stream, uuid, false);
      }
      break;
 
    case 36:
      writeStruct(value, stream);
      break;
    }
  }

  
  /**
   * Writes a struct's fields in StructDesc order for whichever pass secondPass selects; each field
   * follows the same flag, and a class without field descriptions is rejected.
   */
  void writeStruct(Object input, MarshalStream stream) throws java.io.IOException {
    StructDesc desc = StructDesc.forClass(input.getClass());
    Param[] fields = desc.fields;

    if (fields == null) {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, desc));
    }

    // Only the inline pass aligns to the struct's alignment, matching readStruct.
    if (secondPass) {
      stream.writePlaceholder(desc.getAlignment());
    }

    stream.beginSection(decodeString("") + desc.targetClass);

    for (int i = 0; i < fields.length; i++) {
      Object value = null;
      
      try {
        value = fields[i].field.get(input);
      
      } catch (IllegalAccessException iae) {
        Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, iae, fields[i].field));
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, iae, fields[i].field));
      }
      
      int vt = fields[i].vt & (~0x4000);

      if (!fields[i].isArray()) {
        
        //--------------------------.Non-array.--------------------------.
        writeValue(fields[i], value, fields[i].name, stream);
        
      } else {
      
        //--------------------------.Array.--------------------------.
        if (fields[i].fixedArrayDimensions == null) {
        
          //--------------------------.Variant array.--------------------------.
          if (secondPass) {
            // Unfixed array fields write an aligned marker on the inline pass; the deferred pass
            // writes the array body.
            stream.writePlaceholder(4);
            stream.writeAsciiString(decodeString(""), decodeString(""));
          } else {
            Variant v = new Variant(fields[i].name, vt | 0x2000, value);
            // The body is marshalled into a cloned stream first, then copied in as bytes after
            // aligning to four.
            MarshalStream baos = stream.cloneStream();
            v.marshalArrayBody(baos, fields[i].name);
            stream.writePlaceholder(4);
            byte[] data = baos.snapshotBytes();
            stream.writeBytes(data, 0, data.length, decodeString(""));
          }
        } else {
          //--------------------------.Fixed-size array.--------------------------.
          if (secondPass) {
            // Fixed-size array field on the inline pass: align to the element alignment and write
            // each element labelled with the field name; continue moves on to the next field.
            stream.writePlaceholder(alignmentOf(fields[i]));
            for (int j = 0; j < fields[i].fixedArrayDimensions[0]; j++) {
              writeValue(fields[i], Array.get(value, j), fields[i].name, stream);
            }
            continue;
          }
      
          // Deferred pass of the same elements, each labelled with its index.
          for (int j = 0; j < fields[i].fixedArrayDimensions[0]; j++) {
            writeValue(fields[i], Array.get(value, j),
                fields[i].name + "" + j + "", stream);
          }
        }
      }
    }

    stream.endSection();
  }

  
  
  // **********************************************************************************************
  // *  PROCESS RESULTS
  // **********************************************************************************************
  
  
  void readResults(UnmarshalStream stream) throws java.io.IOException {
    // Reads results for [out] parameters in parameter order from the given stream and stores each
    // into slot 0 of its holder in args.
    this.stream = stream;

    // Loop through arguments and read results to arguments

    for (int i = 0; i < memberDesc.params.length; i++) {
      
      if (!memberDesc.params[i].isOut()) {
        continue;
      }

      Object value = readParam(memberDesc.name, memberDesc.params[i]);
      
      try {
        // A missing holder is replaced by a one-element Object array, which accepts any value.
        if (args[i] == null) {
          Object[] returnValue = new Object[1];
          returnValue[0] = null;
          args[i] = returnValue;
        }
        Array.set(args[i], 0, value);

      } catch (IllegalArgumentException e) {
        // Array.set fails when the value does not fit the holder's component type; an Enumeration
        // holder then receives the value wrapped in a VariantEnumeration.
        if (args[i].getClass() == java.util.Enumeration[].class) {
          Array.set(args[i], 0, new VariantEnumeration(value));
        } else {
          // array values may need coercion to the declared component type
          Class returnType = args[i].getClass().getComponentType();
          // An array value for a holder of arrays is converted by Variant.coerceArray to the
          // holder's inner element type, e.g. an Object[] for an int[][] holder is coerced toward
          // int; any other mismatch or failed coercion is reported with value, holder and
          // parameter.
          if (returnType.isArray() && value.getClass().isArray()) {
            try {
              Array.set(args[i], 0, Variant.coerceArray(value, returnType.getComponentType()));
            } catch (Throwable t) {
              throw new RuntimeException(ErrorMessages.translate(
                  ErrorMessages.MARSHALLER_CANNOT_SET_VALUE, new Object[]{value, args[i],
                  memberDesc.params[i]}));
            }
          } else {
            throw new RuntimeException(ErrorMessages.translate(
                ErrorMessages.MARSHALLER_CANNOT_SET_VALUE, new Object[]{value, args[i],
                memberDesc.params[i]}));
          }
        }
      }
    }

    // Same leftover-id check as unmarshalArguments, with the ids included in the message.
    if (!pendingIds.isEmpty()) {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.UNCLAIMED_POINTER_IDS, pendingIds));
    }
  }

  
  Marshaller() {}

  
  /**
   * Reads a structure of the given class from the current stream.
   *
   * @param type
   *          class of the structure to be read
   * @param output
   *          existing instance to fill, or null to create a new one
   * 
   * @return the populated structure
   */
  Object readStruct(Class type, Object output) throws java.io.IOException {
    // Fields are read in StructDesc order for whichever pass secondPass selects; the inline pass
    // may build a new instance, and the deferred pass must be given that instance to finish it.
    StructDesc desc = StructDesc.forClass(type);
    Param[] fields = desc.fields;

    if (fields == null) {
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.DO_NOT_KNOW_HOW_TO_MARSHAL, type));
    }

    // Only the inline pass aligns, mirroring writeStruct.
    if (secondPass) {
      stream.align(desc.getAlignment());
    }

    stream.beginSection(decodeString("") + desc.targetClass + decodeString("") + secondPass);

    if (output == null) {
      // A null instance is accepted only on the inline pass; the deferred pass needs the field
      // values the inline pass stored.
      if (!secondPass) {
        throw new RuntimeException(ErrorMessages.STRUCTURE_NULL_ON_SECOND_PASS);
      }
      try {
        // newInstance requires an accessible no-argument constructor; either failure is logged and
        // rethrown unchecked.
        output = type.newInstance();

      } catch (InstantiationException ie) {
        Log.logError(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, ie, type));
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, ie, type));
 
      } catch (IllegalAccessException iae) {
        Log.logError(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, iae, type));
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CREATE_INSTANCE_EXCEPTION, iae, type));
      }
    }

    for (int i = 0; i < fields.length; i++) {
      Object value = null;
            
      if (!fields[i].isArray()) {

        //--------------------------.Object or primitive field value.--------------------------.
        if (!secondPass) { // Avoid on first pass.
          // The field's value from the inline pass is handed on; readValue returns it unchanged
          // for plain values or replaces it with the pointed-to data.
          try {
            value = fields[i].field.get(output);
          
          } catch (IllegalAccessException iae) {
            Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, iae, fields[i].field));
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, iae, fields[i].field));
          }
        }
        value = readParamValue(fields[i], value);
        
      } else {
      
        //--------------------------.Array.--------------------------.
        if (fields[i].fixedArrayDimensions != null) {
        
          //   --------------------------.Fixed-size array.--------------------------.
          if (fields[i].fixedArrayDimensions.length != 1) {
            throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
          }
          // The inline pass allocates a fresh array of the declared length; the deferred pass
          // reuses the one stored in the field.
          if (secondPass) {
            value = Array.newInstance(
                fields[i].field.getType().getComponentType(),
                fields[i].fixedArrayDimensions[0]);
          
          } else {
            try { 
              value = fields[i].field.get(output);
              
              if (value == null) {
                Log.logError(ErrorMessages.translate(ErrorMessages.INTERNAL_ERROR_ON, output));
              }
              
            } catch (IllegalAccessException iae) {
              Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, iae, fields[i].field));
              throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_GET_FIELD, iae, fields[i].field));
            }
          }
          
          if (secondPass) {
            stream.align(alignmentOf(fields[i]));
          }
          
          // Elements are read with null on the inline pass and with their inline value on the
          // deferred pass; a null result leaves the slot unchanged.
          for (int j = 0; j < fields[i].fixedArrayDimensions[0]; j++) {
            Object outputValue = null;
            
            if (!secondPass) {
              outputValue = Array.get(value, j);
            }
            
            outputValue = readValue(fields[i], outputValue, fields[i].name + "" + j + "");
            
            if (outputValue != null) {
              Array.set(value, j, outputValue);
            }
          }

        } else {
          
          //--------------------------.Variant array.--------------------------.
          if (secondPass) {
            // Unfixed array field: the inline pass queues its pointer id and the deferred pass
            // takes the front id, reading the array only if it is nonzero.
            int arrayPtr = stream.readInt(fields[i].name + decodeString(""),
                decodeString(""));
            pendingIds.addElement(new Integer(arrayPtr));
          } else {
            int arrayObjPtr = (Integer)pendingIds.firstElement();
            pendingIds.removeElementAt(0);
            if (arrayObjPtr != 0) {
              Variant v = new Variant(fields[i].name);
              value = v.unmarshalArray(stream, fields[i].vt);
            }
          }
        }
      }
      // Null results never overwrite a field, so a field keeps its current value when a pass
      // yields nothing for it.
      if (value != null) {
        try {
          fields[i].field.set(output, value);
          
        } catch (IllegalAccessException iae) {
          Log.logError(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, iae, fields[i].field));
          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.MARSHALLER_CANNOT_SET_FIELD, iae, fields[i].field));
        }
      }
    }

    stream.endSection();

    return output;
  }


  /**
   * Reads one parameter in the layouts writeParam produces, running both passes itself and
   * returning the finished value.
   */
  private Object readParam(String name, Param p) throws java.io.IOException {
    secondPass = true;

    if (p.isArray()) {
      if (p.fixedArrayDimensions == null) {
        // Unfixed arrays are a pointer word followed directly by the array; 0 means null, and no
        // id is queued either way.
        int arrayPtr = stream.readInt(p.name + decodeString(""), decodeString(""));
        if (arrayPtr != 0) {
          return new Variant(p.name).unmarshalArray(stream, p.vt);
        }
        return null;
      }
      if (p.fixedArrayDimensions.length != 1) {
        throw new RuntimeException(ErrorMessages.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
      }
      // The element type comes from the parameter's reflected field type; elements are aligned
      // like writeParam's placeholder.
      Object value = Array.newInstance(p.field.getType().getComponentType(), p.fixedArrayDimensions[0]);
      stream.align(alignmentOf(p));

      // Inline pass; slots whose result is null keep the array's default.
      for (int i = 0; i < p.fixedArrayDimensions[0]; i++) {
        Object obj = readValue(p, null, p.name + "" + i + "");
        if (obj != null) {
          Array.set(value, i, obj);
        }
      }
      secondPass = false;
      for (int i = 0; i < p.fixedArrayDimensions[0]; i++) {
        Object obj = readValue(p, Array.get(value, i), p.name + "" + i + "");
        if (obj != null) {
          Array.set(value, i, obj);
        }
      }
      return value;
    }

    // The first two words written by writeParam are skipped; the third is the element count.
    if (p.arraySizeParamIndex != -1) {

      stream.readUnsignedInt(decodeString(""), decodeString(""));
      stream.readUnsignedInt(decodeString(""), decodeString(""));
      long arraySizei = stream.readUnsignedInt(decodeString(""), decodeString(""));
      // Rejects counts that cannot size a Java array before allocation.
      checkCount(arraySizei, p.name);

      secondPass = true;
      // Example: a count of 3 with assocClass Integer gives an Integer[3].
      Object value = Array.newInstance(p.assocClass,(int)arraySizei);

      for (int i = 0; i < arraySizei; i++) {
        Array.set(value, i, readValue(p, null, p.name + "" + i + ""));
      }
      
      secondPass = false;
      // Each element's inline result is handed back to readValue to finish it.
      for (int i = 0; i < arraySizei; i++) {
        Array.set(value, i, readValue(p, Array.get(value, i), p.name + "" + i + ""));
      }
      return value;
    }

    // Non-array value
    
    Object value = readValue(p, null, p.name);
    // Scalars: the deferred read receives the inline result.
    secondPass = false;
    return readValue(p, value, p.name);
  }

  
  /**
   * Reads a struct field, labelled with the field's own name.
   */
  private Object readParamValue(Param p, Object value) throws java.io.IOException {
    return readValue(p, value, p.name);
  }

  // Ensures an element count read from the stream fits in a Java array or string
  private static void checkCount(long count, String name) throws java.io.IOException {
    // Example: a count of 2147483648 exceeds Integer.MAX_VALUE and raises IOException instead of
    // turning negative when cast to int.
    if (count < 0 || count > Integer.MAX_VALUE) {
      throw new java.io.IOException("Element count out of range for " + name + ": " + count);
    }
  }
  

  /**
   * Reads one value. With secondPass true it reads inline data and, for reference codes, queues
   * the pointer id and returns null; with it false it returns plain values unchanged and, for
   * reference codes, takes the front queued id and reads the data behind it.
   */
  private Object readValue(Param p, Object value, String name) throws java.io.IOException {

    int vt = p.vt & (~0x4000);

    if (secondPass) {
      switch (vt) {
      case 2:
      case 18:
        return new Short(stream.readShort(decodeString(""), name));

      case 3:
      case 19:
      case 22:
      case 23:
        return new Integer(stream.readInt(decodeString(""), name));

      case 4:
        return new Float(stream.readLoggedFloat(decodeString(""), name));

      case 5:
        return new Double(stream.readLoggedDouble(decodeString(""), name));

      case 6:
      case 20:
      case 21:
        return new Long(stream.readAlignedLong(decodeString(""), name));

      case 7:
        return stream.readDate(name);

      // These codes hold only a pointer id inline; the break leads to the queueing code after the
      // switch.
      case 8:
      case 9:
      case 12:
      case 13:
        break;

      case 10:
      case 25:
        return new Long(stream.readUnsignedInt(name, decodeString("")));

      case 11:
        // Any nonzero short is true, matching the -1 written for true.
        return new Boolean(stream.readShort(name, decodeString("")) != 0);

      case 14:
        return stream.readDecimal(name);

      case 16:
      case 17:
        return new Byte((byte)stream.readByte(decodeString(""), name));

      case 29:
        // References of assocKind 3, 4 or 5 queue their id; kind 1 is a struct read in place.
        if ((p.assocKind == 4) || (p.assocKind == 3) || (p.assocKind == 5)) {
          int unknownPtr = stream.readInt(name + decodeString(""), decodeString(""));
          pendingIds.addElement(new Integer(unknownPtr));
          return null;
        } else if (p.assocKind == 1) {
          return readStruct(p.assocClass, value);
        } else {
          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED, Integer.toString(p.assocKind), p));
        }

      case 30: {
        // Count, then two skipped words, then that many characters; the count includes the NUL
        // writeValue appends.
        long lengthL0 = stream.readUnsignedInt(decodeString(""), decodeString(""));
        checkCount(lengthL0, name);
        int lengthI0 = (int)lengthL0;
        stream.readUnsignedInt(decodeString(""), decodeString(""));
        stream.readUnsignedInt(decodeString(""), decodeString(""));
        String stringA = stream.readString(lengthI0, name);
        // Only one trailing NUL is removed. Example: count 3 reading "hi\0" returns "hi"; a count
        // of 0 returns the string as read.
        if (lengthI0 != 0) { // Drop the trailing 0 character
          if (stringA.charAt(lengthI0 - 1) == '\0') {
            stringA = stringA.substring(0, lengthI0 - 1);
          }
        }
        return stringA;
      }

      case 31: {
        long lengthL1 = stream.readUnsignedInt(decodeString(""), decodeString(""));
        checkCount(lengthL1, name);
        int lengthI1 = (int)lengthL1;
        stream.readUnsignedInt(decodeString(""), decodeString(""));
        stream.readUnsignedInt(decodeString(""), decodeString(""));
        String stringU = stream.readChars(name, lengthI1);
        if (lengthI1 != 0) { // Drop the trailing 0 character
          if (stringU.charAt(lengthI1 - 1) == '\0') {
            stringU = stringU.substring(0, lengthI1 - 1);
          }
        }
        return stringU;
      }

      case 36:
        return readStruct(p.assocClass, value);

      default:
        throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
      }

      // Pointer types: remember the pointer id for the next pass
      int pointerId = stream.readInt(name + decodeString(""), decodeString(""));
      pendingIds.addElement(new Integer(pointerId));
      return null;
    }

    switch (vt) {
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 10:
    case 11:
    case 14:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 25:
    case 30:
    case 31:
      // Plain values were completed on the inline pass and come back as passed in.
      return value;

    case 36:
      return readStruct(p.assocClass, value);

    default: {
        if ((vt == 29) && (p.assocKind == 1)) { // a record went by value on the first pass: no pointer id
          return readStruct(p.assocClass, value);
        }
        // The front id belongs to this value because both passes visit pointers in the same order.
        int pointerId = (Integer)pendingIds.firstElement();
        pendingIds.removeElementAt(0);

        // Id 0 marks a null pointer with no data following.
        if (pointerId == 0) {
          return null;
        }

        switch (vt) {
        case 8:
          return stream.readWideString(name);

        case 9:
        case 13: {
            // Check is this one of our previously exported objects
            StdObjRef unknownImpl = new StdObjRef(false, stream);
            // A reference to an object exported from this side resolves to that object; otherwise
            // a proxy is built for the reference's own interface id.
            Object stub = ObjectRegistry.unwrapRef(unknownImpl);
            return stub == null ? InterfaceDesc.createProxy(unknownImpl, unknownImpl.iid) : stub;
          }

        case 12: {
            Variant v = new Variant(name);
            // Variant data is aligned to eight bytes, matching writeValue.
            stream.align(8);
            v.readFrom(stream);
            return v.getVARIANT();
          }

        case 29:
          if ((p.assocKind == 4) || (p.assocKind == 3) || (p.assocKind == 5)) {
            // Check is this one of our previously exported objects
            StdObjRef unknownImpl = new StdObjRef(false, stream);
            Object stub = ObjectRegistry.unwrapRef(unknownImpl);
            if (stub != null) {
              return stub;
            }

            // An unresolved reference is wrapped through the parameter when it names a class, else
            // proxied for the associated interface id.
            if (p.assocClass != null) {
              return p.wrap(unknownImpl);
            }

            return InterfaceDesc.createProxy(unknownImpl, p.assocUuid);

          } else if (p.assocKind == 1) {
            return readStruct(p.assocClass, value);
          } else {
            throw new RuntimeException(ErrorMessages.translate(ErrorMessages.TKIND_NOT_SUPPORTED, Integer.toString(p.assocKind), p));
          }

        default:
          throw new RuntimeException(ErrorMessages.translate(ErrorMessages.CANNOT_HANDLE_COM_TYPE, name, Integer.toString(vt)));
        }
      }
    }
  }

  
  // Returns the wire alignment of a parameter's values
  static int alignmentOf(Param p) {
    // Maps a type code to its byte alignment of 1, 2, 4 or 8. Example: code 12 gives 8.
    switch (p.vt & (~0x4000)) {
    case 2:
    case 11:
    case 18:
      return 2;
    case 3:
    case 4:
    case 8:
    case 9:
    case 10:
    case 13:
    case 19:
    case 22:
    case 23:
    case 25:
      return 4;
    case 5:
    case 6:
    case 7:
    case 12:
    case 20:
    case 21:
      return 8;
    case 16:
    case 17:
      return 1;
    case 29:
      // References align to 4; struct kinds leave the switch.
      if ((p.assocKind == 4) || (p.assocKind == 3) || (p.assocKind == 5)) {
        return 4;
      }
      break;
    case 36:
      break;
    default:
      // An unknown code is logged and 0 returned.
      Log.logError(ErrorMessages.translate(ErrorMessages.UNKNOWN_ALIGNMENT_FOR, p));
      return 0;
    }
    // Arrays of struct codes align to 4; otherwise the struct's class decides.
    if (p.isArray()) {
      return 4;
    }
    return StructDesc.alignmentOf(p.assocClass);
  }

  static Class classForName(String target) {
    try {
      return Class.forName(target);
    } catch (ClassNotFoundException cnfe) {
      // A missing class becomes an unchecked error carrying the same message.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
  
  /**
   * Returns a copy of the input with each character XORed against a key character chosen by its
   * position modulo 5; applying it twice restores the input.
   */
  private static String decodeString(String encodedString) {
    char[] enchr = encodedString.toCharArray();
    int loops = enchr.length;
    int i;
    char keyChar;
    for (i = 0; i < loops; i++) {
      switch (i % 5) {
      case 0:
        keyChar = 'a';
        break;
      case 1:
        keyChar = 24;
        break;
      case 2:
        keyChar = 'a';
        break;
      case 3:
        keyChar = 'e';
        break;
      default:
        keyChar = 7;
      }
      enchr[i] = (char)(enchr[i] ^ keyChar);
    }
    return new String(enchr);
  }
}
