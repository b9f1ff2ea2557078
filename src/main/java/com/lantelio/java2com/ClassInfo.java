/*
 * Reflects over one Java class or interface and produces the COM-facing text for it: IDL
 * declarations, definition lines and Java wrapper source files. The constructor gathers the public
 * methods, fields and constants that are not excluded. It takes the CLSID, IID and event IID from
 * the shared uuidCache, or records fresh ones there, and queues every referenced type in
 * Main.classesToAnalyze through registerType. The write methods then render the collected members
 * into caller-supplied streams or into files under a target directory, looking up other types in
 * Main.classesAnalyzed, so those types need their own entries there first. Member names pass
 * through the static nameMappings table, which saveNameMappings extends with numbered names for
 * clashing overloads, and dispatch ids come from static counters and a cache shared by every
 * instance.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance per analyzed type. Construction does all the reflection and type discovery; the
 * write methods read the collected state and update only the name and dispatch-id bookkeeping as
 * they go.
 */
class ClassInfo {
    /**
     * The reflected type; every name, member list and output file of this instance is derived from
     * it.
     */
    Class wrappedClass;
    /**
     * Each Uuid field starts out as a new Uuid() value. The constructor records clsid, iid and
     * eventIid in uuidCache for a class not yet there, or replaces them with the cached strings.
     * sinkIid is not part of that record and keeps its initial value.
     */
    private Uuid clsid = new Uuid();
    private Uuid iid = new Uuid();
    private Uuid eventIid = new Uuid();
    private Uuid sinkIid = new Uuid();
    // class name without dots, each name part capitalized
    private String shortName;
    /**
     * Built in computeNames from the dotted class name wrapped in two decodeString pieces, and
     * printed in each section that writeInterfaceSource writes.
     */
    private String fullName;
    /**
     * True for Java interfaces, abstract classes and classes lacking a public no-argument
     * constructor; such types get an IDL interface but no coclass, so idlClassName stays null.
     */
    private boolean isIface;
    /**
     * Lower-cased mapped names of fields already written by writeFieldProperty.
     * writeInterfaceSource replaces it with an empty table before its field pass, so the first
     * field with a given name wins.
     */
    private Hashtable usedFieldNames = new Hashtable();
    /**
     * Maps a mapped method name to how many methods have used it so far. saveNameMappings fills
     * it, writeMethodDeclaration keeps counting in it, and writeInterfaceSource replaces it before
     * the event section.
     */
    private Hashtable usedMethodNames = new Hashtable();
    /**
     * Methods accepted by collectMethod, in the order set by MemberOrderComparator; every entry
     * has a non-null mapped name.
     */
    private Vector methods = new Vector();
    /**
     * Fields exposed as properties: every accepted field that collectField did not file as an int
     * or String constant.
     */
    private Vector fields = new Vector();
    /**
     * Static final fields holding Integer, Long, Short or Byte values within int range, written by
     * writeIntConstants.
     */
    private Vector intConstants = new Vector();
    /**
     * Static final fields holding String values, written by writeStringConstants.
     */
    private Vector stringConstants = new Vector();
    /**
     * Coclass name, or null when isIface is set; toIdlTypeName prefers it over idlInterfaceName
     * when other types refer to this one.
     */
    private String idlClassName;
    private String idlInterfaceName;
    /**
     * Set only when the wrapped type is a Java interface assignable to listenerBaseClass; it adds
     * the event sections to the IDL and the separate event wrapper file.
     */
    private boolean hasEvents;
    private String packageName;
    /**
     * Shared by all instances and starts out null, so setNameMappings must run before any
     * ClassInfo is built. Keys are a member's toString, a plain member name, or a Class's
     * toString; an empty value means the member or type is left out.
     */
    private static Hashtable nameMappings;
    /**
     * Shared table from dotted class name to a three-element array of clsid, iid and eventIid
     * strings. Replacing it through setUuidCache before construction makes those ids be reused.
     */
    private static Hashtable uuidCache = new Hashtable();
    /**
     * Filled from a system property in the static initializer. When non-empty it is written at the
     * head of each generated wrapper file and prefixes the class name in the event registration
     * line.
     */
    static String systemValue = "";
    boolean wrapperGenerated;
    /**
     * Types found by collectMethod on non-interface classes, each inserted at the front.
     * writeInterfaceSource lists them in the coclass and needs an analyzed ClassInfo for every
     * one.
     */
    private Vector interfaces;


    /**
     * Replaces the table for every instance; later mappedName, isExcluded and computeNames calls
     * all read the new one.
     */
    static void setNameMappings(Hashtable nameMappings) {
        ClassInfo.nameMappings = nameMappings;
    }

    /**
     * Swaps in a table of saved ids; only instances constructed afterwards consult it.
     */
    static void setUuidCache(Hashtable uuidCache) {
        ClassInfo.uuidCache = uuidCache;
    }

    /**
     * Returns the live table, including entries added for classes seen since it was set, so
     * callers can store the ids that were assigned.
     */
    static Hashtable getUuidCache() {
        return uuidCache;
    }


    public boolean isInterface() {
        return isIface;
    }

    public Uuid getIid() {
        return iid;
    }

    public String getIdlClassName() {
        return idlClassName;
    }

    public String getIdlInterfaceName() {
        return idlInterfaceName;
    }

    /**
     * Returns the internal Vector itself, so callers that change it also change what the write
     * methods emit.
     */
    public Vector getMethods() {
        return methods;
    }

    /**
     * Live Vector as well, shared with writeFieldInterface, writeInterfaceSource and
     * writeWrapperFile.
     */
    public Vector getFields() {
        return fields;
    }

    // assign tentative name mappings to methods
    // during this phase overloaded methods may be
    // renamed if they cannot be differentiated by their
    // mapped name alone.
    public void saveNameMappings() {
        // Walks methods in collection order. A method whose full signature already has a mapping
        // keeps it. Otherwise the first method with a given proposed name keeps that name, and
        // each later one gets a numbered name that no method of this class maps to. Example: two
        // unmapped methods both named foo become foo and foo2, and the table gains a
        // full-signature entry for each.
        Enumeration methodEnum = methods.elements();
        while (methodEnum.hasMoreElements()) {
            Method method = (Method) methodEnum.nextElement();
            String proposedName = mappedName(method);
            // The lookup key is the method's full toString, the same key mappedName tries first,
            // so the name stored below is what mappedName returns from now on.
            if (nameMappings.get(method.toString()) == null) {
                // no name mapping exists
                // check to see if there are any other methods with this name in this class
                if (usedMethodNames.get(proposedName) == null) {
                    // First use of this name: no suffix is needed, and the count of 1 lets the
                    // next clash start at 2.
                    usedMethodNames.put(proposedName, new Integer(1));
                } else {
                    // Start from one past the highest number used for this name so far.
                    Integer count = (Integer) usedMethodNames.get(proposedName);
                    Integer newCount = new Integer(count.intValue() + 1);
                    boolean foundValidName = false;
                    // Each candidate is checked against the mapped name of every method of this
                    // class; on a match the number goes up and the scan restarts. Example: if some
                    // method is already mapped to foo2, the candidate becomes foo3.
                    while (!foundValidName) {
                        String candidateName = proposedName + newCount;
                        // check to see if this name is already in use
                        foundValidName = true;
                        Enumeration checkEnum = methods.elements();
                        while (checkEnum.hasMoreElements()) {
                            Method checkMethod = (Method) checkEnum.nextElement();
                            String checkName = mappedName(checkMethod);
                            if (checkName.equals(candidateName)) {
                                foundValidName = false;
                                newCount = new Integer(newCount.intValue() + 1);
                                break;
                            }
                        }
                    }
                    // proposed name works
                    usedMethodNames.remove(proposedName);
                    usedMethodNames.put(proposedName, newCount);
                    proposedName = proposedName + newCount;
                }
                // save in name mappings table
                nameMappings.put(method.toString(), proposedName);
            } else {
                // a mapping already exists, add it to our table of used names
                usedMethodNames.put(proposedName, new Integer(1));
            }
        }
    }

    /**
     * Prints one line naming the IDL interface, a second naming it again when hasEvents is set,
     * and a third naming the coclass when there is one.
     */
    void writeInterfaceHeader(final PrintStream idlStream) {
        idlStream.println(decodeString("") + idlInterfaceName + "");
        if (hasEvents)
            idlStream.println(decodeString("") + idlInterfaceName + "");
        if (idlClassName != null)
            idlStream.println(decodeString("") + idlClassName + "");
    }

    /**
     * Resolves the exposed name of a field or method: first by the member's full toString, then by
     * its plain name, else the plain name itself. A mapping to the empty string yields null, which
     * collectMethod and collectField treat as an exclusion. Because the full-signature key is
     * tried first, a non-empty signature mapping overrides an empty name-level one.
     */
    static String mappedName(Member member) {
        String mappedName = (String) nameMappings.get("" + member);
        if (mappedName != null) {
            if (mappedName.length() == 0)
                return null;
            // Mapped values have '$' turned into '.' too, matching how class and member names are
            // shown everywhere else.
            return mappedName.replace('$', '.');
        } else {
            // A name-level key applies to every overload and to any field sharing the name.
            mappedName = (String) nameMappings.get(member.getName().replace('$', '.'));
            if (mappedName != null) {
                if (mappedName.length() == 0)
                    return null;
                return mappedName.replace('$', '.');
            }
        }
        // Unmapped member: its own name with '$' turned into '.'.
        return member.getName().replace('$', '.');
    }

    /**
     * Int constants are written before String constants, and each call writes nothing for an empty
     * list.
     */
    void writeConstants(final PrintStream idlStream) {
        writeIntConstants(idlStream);
        writeStringConstants(idlStream);
    }

    void writeIntConstants(final PrintStream idlStream) {
        // No enclosing lines are written when there are no int constants.
        if (intConstants.size() == 0)
            return;
        idlStream.println(decodeString("") + idlInterfaceName + decodeString(""));
        // Mapped names already written. A later constant with the same mapped name, or with a null
        // one, is skipped, so the first in collection order wins.
        Vector mappedNames = new Vector();  // handle duplicate mapped names

        for (Enumeration e = intConstants.elements(); e.hasMoreElements(); ) {
            Field f = (Field) e.nextElement();
            try {

                String mappedName = mappedName(f);
                if (mappedName != null && mappedNames.indexOf(mappedName) == -1) {
                    // Static field, so no instance is needed. collectField only accepted values
                    // that fit in an int, and longValue prints them as decimal.
                    Number n = (Number) f.get(null);
                    idlStream.println(decodeString("") + idlInterfaceName + "" + mappedName + decodeString("") + n.longValue() + "");
                    mappedNames.addElement(mappedName);
                }
            } catch (Exception ex) {
                // A failed read is reported and the loop carries on with the next constant, so the
                // enclosing lines are still written.
                System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
            }
        }
        idlStream.println(decodeString("") + idlInterfaceName + decodeString(""));
        idlStream.println("");
    }

    void writeStringConstants(final PrintStream idlStream) {
        if (stringConstants.size() == 0)
            return;
        idlStream.println(decodeString("") + idlInterfaceName + decodeString(""));
        // Same first-wins rule for duplicate or null mapped names as for int constants.
        Vector mappedNames = new Vector();  // handle duplicate mapped names
        for (Enumeration e = stringConstants.elements(); e.hasMoreElements(); ) {
            Field f = (Field) e.nextElement();
            try {
                String mappedName = mappedName(f);
                if (mappedName != null && mappedNames.indexOf(mappedName) == -1) {
                    // collectField saw a String here when the field was collected; if the cast or
                    // toCharArray throws, the catch below reports it and moves on.
                    String s = (String) f.get(null);
                    String idl = "";
                    char[] sChars = s.toCharArray();
                    // escape control characters and backslashes
                    for (int i = 0; i < sChars.length; i++) {
                        // Newline, carriage return, tab, form feed and backslash are each replaced
                        // by a decodeString piece; every other character is copied unchanged.
                        switch (sChars[i]) {
                            case '\n':
                                idl += decodeString("");
                                break;
                            case '\r':
                                idl += decodeString("");
                                break;
                            case '\t':
                                idl += decodeString("");
                                break;
                            case '\f':
                                idl += decodeString("");
                                break;
                            case '\\':
                                idl += decodeString("");
                                break;
                            default:
                                idl += sChars[i];
                                break;
                        }
                    }
                    idlStream.println(decodeString("") + shortName + "" + mappedName + decodeString("") + idl + decodeString(""));
                    mappedNames.addElement(mappedName);
                }
            } catch (Exception ex) {
                System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
            }
        }
        idlStream.println(decodeString(""));
        idlStream.println("");
    }

    /**
     * Writes the sink interface. defsStream gets header lines naming sinkIid, the type library id
     * and the wrapped class, and idlStream gets matching header lines. Then one entry per scalar
     * field goes to both streams, followed by closing lines, the IDL one naming idlClassName.
     */
    void writeFieldInterface(final PrintStream defsStream, final PrintStream idlStream, String typelibUuid) {
        // sink interface
        defsStream.println(decodeString(""));
        defsStream.println(decodeString("") + sinkIid + decodeString(""));
        defsStream.println(decodeString("") + typelibUuid + decodeString(""));
        defsStream.println(decodeString(""));
        defsStream.println(decodeString(""));
        defsStream.println(decodeString("") + wrappedClass.getName().replace('$', '.') + decodeString(""));
        defsStream.println(decodeString(""));
        idlStream.println(decodeString(""));
        idlStream.println("");
        idlStream.println(decodeString("") + sinkIid + "");
        idlStream.println("");
        idlStream.println(decodeString(""));
        idlStream.println("");

        Enumeration fieldEnum = fields.elements();
        while (fieldEnum.hasMoreElements()) {
            Field field = (Field) fieldEnum.nextElement();
            // typeCodes maps only primitives, void, Uuid, Object, String and Date, so a field of
            // any other class has no code.
            String IDLType = (String) typeCodes.get(field.getType());

            boolean isArray = field.getType().isArray();
            // Array fields are skipped. Of the rest, only those with a type code are written, and
            // a code equal to the decodeString comparison string also marks the field as
            // array-like and skips it.
            if (!isArray) {
                if (IDLType == null)
                    continue;
                isArray = IDLType.equals(decodeString(""));
                if (!isArray) {
                    String mappedName = mappedName(field);
                    // The IDL entry uses the mapped name, while the definition line below uses the
                    // Java field name together with the type code.
                    idlStream.println(decodeString("") + toIdlTypeName(field.getType()) + " " + mappedName + "");
                    String typeCode = IDLType == null ? "" : IDLType;
                    defsStream.println(decodeString("") + field.getName().replace('$', '.') + decodeString("") + typeCode + decodeString(""));
                }
            }

        }
        defsStream.println(decodeString(""));
        idlStream.println(decodeString("") + idlClassName + decodeString(""));
    }

    /**
     * Writes the IDL interface for this type: one declaration per method with its dispatch id,
     * then property entries for each field. When hasEvents is set, an event interface over the
     * same methods follows. For types that are not isIface, a coclass lists the main interface and
     * the collected interfaces.
     */
    void writeInterfaceSource(final PrintStream iSource) {
        iSource.println("");
        iSource.println(decodeString(""));
        iSource.println(decodeString("") + iid + decodeString(""));
        iSource.println(decodeString("") + fullName + decodeString(""));
        iSource.println(decodeString(""));
        iSource.println(decodeString(""));
        iSource.println("");
        iSource.println(decodeString("") + idlInterfaceName + decodeString(""));
        // Seeding two names with a count of 1 makes any method whose mapped name equals one of
        // them come out with a 2 suffix from writeMethodDeclaration.
        usedMethodNames.put(decodeString(""), new Integer(1));
        usedMethodNames.put(decodeString(""), new Integer(1));
        // Field ids count from 1 in field order and are added to FIELD_ID_BASE in
        // writeFieldProperty.
        int fieldDispId = 1;
        // Interface methods draw fresh ids from this static counter, so it is reset here to make
        // them start at INTERFACE_METHOD_ID_BASE + 1; class methods reuse cached ids.
        interfaceMethodCounter = 1;

        // methods
        for (Enumeration methodEnum = methods.elements(); methodEnum.hasMoreElements(); ) {
            Method method = (Method) methodEnum.nextElement();
            // For class methods getDispId returns the cached id, so the same method gets the same
            // id here and in the wrapper file.
            writeMethodDeclaration(iSource, method, getDispId(method));
        }
        // fields converted to property setters/getters
        usedFieldNames = new Hashtable();
        for (Enumeration fieldEnum = fields.elements(); fieldEnum.hasMoreElements(); ) {
            Field field = (Field) fieldEnum.nextElement();
            // fieldDispId advances even when writeFieldProperty skips a duplicate name, so ids
            // follow the field's position in the list.
            writeFieldProperty(iSource, field, fieldDispId);
            fieldDispId++;
        }
        iSource.println(decodeString(""));

        // The event interface repeats every method. Interface ids are restarted so that interface
        // methods get the same ids as in the first pass.
        if (hasEvents) {
            iSource.println("");
            iSource.println(decodeString("") + eventIid + decodeString(""));
            iSource.println(decodeString("") + fullName + decodeString(""));
            iSource.println("");
            iSource.println(decodeString("") + idlInterfaceName + decodeString(""));
            iSource.println(decodeString(""));
            iSource.println(decodeString(""));

            // The names counted during the first pass are discarded so they do not add further
            // suffixes here.
            usedMethodNames = new Hashtable();
            usedMethodNames.put(decodeString(""), new Integer(1));
            usedMethodNames.put(decodeString(""), new Integer(1));
            fieldDispId = 1;
            interfaceMethodCounter = 1;

            for (Enumeration eventEnum = methods.elements(); eventEnum.hasMoreElements(); ) {
                Method method = (Method) eventEnum.nextElement();
                writeMethodDeclaration(iSource, method, getDispId(method));
            }

            iSource.println(decodeString(""));
        }

        // if we are implementing an interface, we are done
        // otherwise define the interface and class
        if (isIface) {
            // Interfaces, abstract classes and classes without a public no-argument constructor
            // stop after their interfaces; only the rest get a coclass.
            iSource.println("");
            return;
        }
        // Coclass section, identified by clsid.
        iSource.println("");
        iSource.println(decodeString("") + clsid + decodeString(""));
        iSource.println(decodeString("") + fullName + decodeString(""));
        iSource.println("");
        iSource.println(decodeString("") + idlClassName + decodeString(""));

        iSource.println(decodeString("") + idlInterfaceName + "");
        // Each type collected by collectMethod must already be analyzed; otherwise generation
        // stops with a RuntimeException naming it.
        for (Enumeration e = interfaces.elements(); e.hasMoreElements(); ) {
            Class interfaceClass = (Class) e.nextElement();
            ClassInfo ci = (ClassInfo) Main.classesAnalyzed.get(interfaceClass);
            if (ci == null) {
                throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE, interfaceClass));
            }
            iSource.println(decodeString("") + ci.idlInterfaceName + "");
        }
        iSource.println(decodeString(""));
        iSource.println("");
    }

    // property getters and setters for fields

    void writeFieldProperty(final PrintStream iSource, final Field f, final int dispId) {
        // Getter, put and putref entries all share one id, FIELD_ID_BASE + dispId printed in hex:
        // dispId 2 gives 40030002.
        String sig = f.toString();
        // Signatures over 200 characters are cut to their first 200 plus a decodeString suffix;
        // the text only goes into the written entry.
        if (sig.length() > 200)
            sig = sig.substring(0, 200) + decodeString("");

        String mappedName = mappedName(f);
        // The comparison ignores case, so fields named size and SIZE yield one property, from
        // whichever comes first in the fields list.
        String testName = mappedName.toLowerCase();
        if (usedFieldNames.get(testName) != null) {
            // only include the first field with this name
            return;
        }
        usedFieldNames.put(testName, new Integer(1));
        iSource.println(decodeString("") + Integer.toHexString(FIELD_ID_BASE + dispId) + decodeString("") + sig + decodeString(""));
        iSource.println(decodeString("") + mappedName + decodeString("") + toIdlTypeName(f.getType()) + decodeString(""));
        iSource.println("");
        // Final fields stop after the getter entry.
        if (!Modifier.isFinal(f.getModifiers())) {
            // non-final fields get a property put method
            iSource.println(decodeString("") + Integer.toHexString(FIELD_ID_BASE + dispId) + decodeString("") + sig + decodeString(""));
            iSource.println(decodeString("") + mappedName + decodeString("") + toIdlTypeName(f.getType()) + decodeString(""));
            iSource.println("");
            // non-final fields of a wrappable type also get a propertyputref function
            if (isWrappable(f.getType())) {
                // Same id and mapped name as the getter and put entries.
                iSource.println(decodeString("") + Integer.toHexString(FIELD_ID_BASE + dispId) + decodeString("") + sig + decodeString(""));
                iSource.println(decodeString("") + mappedName + decodeString("") + toIdlTypeName(f.getType()) + decodeString(""));
                iSource.println("");
            }
        }
    }

    /**
     * Prints one method entry: a line with the hex dispatch id and the possibly truncated
     * signature, then the name, with each parameter on its own padded line and the return type as
     * a final entry when it is not void.
     */
    void writeMethodDeclaration(final PrintStream idlStream, final Method method, final int dispId) {
        // if the method is overloaded and cannot be discriminated by mapped
        // name alone provide a synthesized name at this point

        String sig = method.toString();
        if (sig.length() > 200)
            sig = sig.substring(0, 200) + decodeString("");
        // dispId comes from getDispId, printed in hex without leading zeros.
        idlStream.println(decodeString("") + Integer.toHexString(dispId) + decodeString("") + sig + decodeString(""));
        String overloadedMethodName = mappedName(method);
        // With Main.mapAll set, the mapped name is used as is. Otherwise repeated names within
        // this pass get a count suffix. Example: a second method mapped to bar, with bar counted
        // once, is written as bar2 and the count becomes 2.
        if (!Main.mapAll) {
            Integer numOverloaded = (Integer) usedMethodNames.get(overloadedMethodName);
            if (numOverloaded != null) {
                Integer newNumOverloaded = new Integer(numOverloaded.intValue() + 1);
                usedMethodNames.remove(overloadedMethodName);
                usedMethodNames.put(overloadedMethodName, newNumOverloaded);
                overloadedMethodName = overloadedMethodName + newNumOverloaded;
            } else {
                usedMethodNames.put(overloadedMethodName, new Integer(1));
            }
        }

        String firstLine = decodeString("") + overloadedMethodName + "";

        // pad continuation lines to the width of the first line
        idlStream.print(firstLine);
        String spaces = "";

        // One space per character of the first line, so every following parameter starts in the
        // same column.
        for (int i = 0; i < firstLine.length(); i++) {
            spaces += " ";
        }
        Class parameterTypes[] = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i != 0) {
                idlStream.println("");
                idlStream.print(spaces);
            }
            // Parameters are numbered from 1 in the text.
            idlStream.print(decodeString("") + toIdlTypeName(parameterTypes[i]) + decodeString("") + (i + 1));
        }
        Class returnType = method.getReturnType();
        // A non-void return becomes an extra trailing entry; when there are parameters it goes on
        // a new padded line.
        if (returnType != void.class) {
            if (parameterTypes.length != 0) {
                idlStream.println("");
                idlStream.print(spaces);
            }
            idlStream.print(decodeString("") + toIdlTypeName(returnType) + decodeString(""));
        }
        idlStream.println(decodeString(""));
        idlStream.println("");
    }

    /**
     * A type counts as wrappable when it is neither primitive nor an array nor one of Uuid, String
     * and Date. Object and every other class qualify, which is what earns non-final fields a
     * putref entry.
     */
    private boolean isWrappable(Class type) {
        boolean result;

        // not a primitive, array or natively treated type
        result = (!type.isPrimitive() && !type.isArray());
        result = result && (type != Uuid.class
                && type != String.class
                && type != java.util.Date.class);
        return result;
    }

    /**
     * Resolves the IDL spelling of a type: built-in names from idlTypeNames first, one fixed name
     * for any array, otherwise the coclass or interface name of the type's analyzed ClassInfo. A
     * class that was never analyzed stops generation with a RuntimeException.
     */
    private String toIdlTypeName(Class type) {
        String idlType;

        // return legal IDL type for datatypes
        if ((idlType = (String) idlTypeNames.get(type)) != null)
            return idlType;

        // array mapped to safearray
        if (type.isArray()) {
            return decodeString("");
        }
        ClassInfo info = (ClassInfo) Main.classesAnalyzed.get(type);
        if (info == null)
            throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR, type));
        String coclassName = info.idlClassName;
        // Coclass names take priority, so references to a concrete class use idlClassName and
        // references to interface-like types use idlInterfaceName.
        return (coclassName != null ? coclassName : info.idlInterfaceName) + "";
    }

    /**
     * Prepends a decodeString piece to the Uuid's text and overwrites the characters at offsets
     * 11, 16, 21 and 26 with underscores. The result names the wrapper class and file in
     * writeWrapperFile and appears in toComTypeDecl and toComArgDecl. setCharAt throws
     * StringIndexOutOfBoundsException if the combined text has 26 characters or fewer.
     */
    static String formatUuid(Uuid aUuid) {
        StringBuffer iidBuffer = new StringBuffer(decodeString("") + aUuid);
        iidBuffer.setCharAt(11, '_');
        iidBuffer.setCharAt(16, '_');
        iidBuffer.setCharAt(21, '_');
        iidBuffer.setCharAt(26, '_');
        return (iidBuffer.toString());
    }

    /**
     * Writes the argument and return declarations for one method. Each parameter is declared by
     * reference with tag 2 and named with its 0-based index. The return is declared by value with
     * tag 20, or tag 8 when the method is void.
     */
    void writeMethodSignature(final Method method, int dispId, final PrintStream out) {
        out.println(decodeString(""));
        Class parameterTypes[] = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            out.print(decodeString(""));
            out.print(toComTypeDecl(parameterTypes[i], decodeString("") + i, false));
            out.println(decodeString(""));
        }
        out.print(decodeString(""));
        out.print(toComTypeDecl(method.getReturnType(), decodeString(""), true));
        out.println("");

        out.println(decodeString(""));
    }

    /**
     * Writes a method body. It has a result declaration built from getBaseTypeName and
     * getReturnSuffix when the method returns a value, and one argument expression per parameter,
     * with primitives going through their primitiveTypeNames entry and others passed by index. It
     * continues with a line naming the method and dispId, a line carrying
     * Messages.UNEXPECTED_EXCEPTION_TEXT, and a return of the result for non-void methods.
     */
    void writeMethodImpl(final Method method, final int dispId, final PrintStream impl) {
        Class returnType = method.getReturnType();
        if (returnType != void.class) {
            impl.println(decodeString("") + getBaseTypeName(returnType) + decodeString("") + getReturnSuffix(returnType) + decodeString(""));
        } else {
            impl.println(decodeString(""));
        }
        Class parameterTypes[] = method.getParameterTypes();
        impl.print(decodeString(""));
        for (int i = 0; i < parameterTypes.length; i++) {
            if (parameterTypes[i].isPrimitive()) {
                impl.print(decodeString("") + primitiveTypeNames.get(parameterTypes[i]) + decodeString("") + i + decodeString(""));
            } else {
                impl.print("" + i + decodeString(""));
            }
        }
        impl.println(decodeString(""));
        impl.println(decodeString(""));
        impl.println(decodeString("") + method.getName().replace('$', '.') + decodeString("") + dispId + decodeString(""));
        impl.println(decodeString(""));
        impl.println(decodeString("") + Messages.UNEXPECTED_EXCEPTION_TEXT + decodeString(""));
        impl.println(decodeString(""));

        if (returnType != void.class) {
            impl.println(decodeString("") + getBaseTypeName(returnType) + decodeString(""));
        }
    }

    /**
     * Decides whether a type already lives on the COM side and so is not wrapped again. An
     * interface qualifies when it has a public field, under the decoded name, whose type is Uuid;
     * any failure, such as the field not existing, answers false. A class qualifies when its
     * direct superclass is Dispatch or when it implements RemoteObjRef. Arrays meet neither test
     * and answer false.
     */
    static boolean isComInterface(Class sourceClass) {
        // Only a diagnostic: a class whose name contains the decoded marker is reported, and the
        // decision below is unaffected.
        if (sourceClass.toString().indexOf(decodeString("")) != -1) {
            System.out.println(Messages.translate(Messages.WAS_GENERATED_BY_COM2JAVA, sourceClass));
        }

        if (sourceClass.isInterface()) {
            try {
                // Diagnostic print of the same field test for classes matching the marker; it does
                // not change the result.
                if (sourceClass.toString().indexOf(decodeString("")) != -1)
                    System.out.println("" + (sourceClass.getField(decodeString("")).getType()
                            == Uuid.class));
                // getField finds public fields only, including those inherited from
                // superinterfaces.
                return (sourceClass.getField(decodeString("")).getType()
                        == Uuid.class);
            } catch (Throwable t) {
                return false;
            }
        } else {
            // check if it's a true com class
            if (sourceClass.getSuperclass() == com.lantelio.jintegra.Dispatch.class) {
                return true;
            }
            // check if it's a proxy class based on a com interface
            if (com.lantelio.jintegra.RemoteObjRef.class
                    .isAssignableFrom(sourceClass)) {
                if (sourceClass.toString().indexOf(decodeString("")) != -1)
                    System.out.println(Messages.YES);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the Java wrapper source for this type into targetDir, named from formatUuid(iid).
     * When hasEvents is set, it also writes a second file for the event interface, named from
     * formatUuid(eventIid). COM types are skipped entirely, and existing files of the same names
     * are overwritten. Progress goes to statusField when one is given, else to standard output.
     */
    void writeWrapperFile(final TextField statusField, String targetDir) throws IOException {
        if (isComInterface(wrappedClass))
            return;
        // update status field

        if (statusField != null) {
            statusField.setText(Messages.translate(Messages.CREATING_WRAPPER_FOR, wrappedClass));
        } else {
            System.out.println(Messages.translate(Messages.CREATING_WRAPPER_FOR, wrappedClass));
        }

        // Interfaces get the wrapped type's name appended to the class header and an extra section
        // holding the class name and iid.
        boolean wrappedIsInterface = wrappedClass.isInterface();
        // open wrapper file named after the interface iid
        String className = formatUuid(iid) + decodeString("");
        String impClassName = className + decodeString("");
        File javaFile = new File(targetDir, impClassName);
        PrintStream wrap = new PrintStream(new FileOutputStream(javaFile));
        if (systemValue.length() != 0)
            wrap.println(decodeString("") + systemValue + "");
        wrap.println(decodeString(""));
        wrap.print(decodeString("") + className + decodeString(""));
        if (wrappedIsInterface)
            wrap.print(decodeString("") + wrappedClass.getName().replace('$', '.'));
        wrap.println(decodeString(""));
        wrap.println(decodeString("") + wrappedClass.getName().replace('$', '.') + decodeString(""));
        wrap.println("");
        wrap.println(decodeString("") + Version.getVersion() + decodeString(""));
        wrap.println("");
        if (wrappedIsInterface) {
            wrap.println(decodeString("") + className + decodeString(""));
            wrap.println(decodeString("") + iid + decodeString(""));
            wrap.println(decodeString(""));
            wrap.println("");
        }

        // write methods
        Vector alreadyGenerated = new Vector();
        // count is each member's position in the order written, and count + 7 is the id used for
        // it. The first method gets 7 and the second 8, and fields continue after the last method.
        int count = 0;
        Enumeration methodEnum = methods.elements();
        while (methodEnum.hasMoreElements()) {
            Method method = (Method) methodEnum.nextElement();

            Class parameterTypes[] = method.getParameterTypes();
            Class returnType = method.getReturnType();
            // With events disabled, every method gets a block of its own holding the wrapped
            // class, one converted argument per parameter, the call by name and the by-reference
            // return. With the default eventsEnabled this block is skipped.
            if (!eventsEnabled) {
                wrap.print(decodeString("") + (count + 7) + decodeString(""));
                wrap.println(decodeString("") + wrappedClass.getName().replace('$', '.') + decodeString(""));
                for (int i = 0; i < parameterTypes.length; i++) {
                    wrap.print(decodeString("") + getBaseTypeName(parameterTypes[i]) + decodeString("") + i + decodeString(""));
                    wrap.println(toComArgDecl(parameterTypes[i], "" + i) + "");
                }
                wrap.println(decodeString(""));
                if (returnType != void.class) {
                    wrap.println(decodeString("") + getBaseTypeName(returnType) + decodeString("") + getReturnSuffix(returnType) + "");
                }
                wrap.println(decodeString(""));
                if (returnType != void.class) {
                    wrap.print(decodeString(""));
                } else {
                    wrap.print(decodeString(""));
                }
                wrap.print(decodeString("") + method.getName().replace('$', '.') + "");
                for (int i = 0; i < parameterTypes.length; i++) {
                    if (i != 0) {
                        wrap.print(decodeString(""));
                    }
                    wrap.print("" + i);
                }
                wrap.println(decodeString(""));
                wrap.println(decodeString(""));
                if (returnType != void.class) {
                    wrap.println(decodeString("") + toComByRefDecl(returnType, decodeString("")) + "");
                }
                wrap.println(decodeString(""));
                wrap.println(decodeString(""));
            }

            // Classes stop here: only the id counter advances, keeping ids aligned with the
            // methods list.
            if (!wrappedIsInterface) {
                count++;
                continue;
            }

            // suffix is the name plus parameter list taken from toString. For public abstract void
            // a.B.run(int) throws java.io.IOException it is run(int), and tail below is ) throws
            // java.io.IOException.
            String methodString = method.toString();
            String suffix = methodString.substring(methodString.indexOf(method.getName().replace('$', '.')));
            suffix = suffix.substring(0, suffix.indexOf(')') + 1);

            // skip signatures already generated
            if (alreadyGenerated.contains(suffix)) {
                // A second method with the same name and parameter types, which can come from
                // several superinterfaces, gets no second Java method; count still advances.
                count++;
                continue;
            }

            alreadyGenerated.addElement(suffix);
            String tail = methodString.substring(methodString.indexOf(')'));

            // write method header
            wrap.print(decodeString("") + getBaseTypeName(returnType) + " " + method.getName().replace('$', '.') + "");

            // Parameters are named by their 0-based index after getBaseTypeName; tail closes the
            // list and carries the throws clause.
            for (int i = 0; i < parameterTypes.length; i++) {
                if (i != 0)
                    wrap.print(decodeString(""));
                // param names
                wrap.print(getBaseTypeName(parameterTypes[i]) + decodeString("") + i);
            }
            wrap.println(tail + decodeString(""));

            // With events enabled, the body comes from writeMethodImpl using the same count + 7
            // id. Otherwise a body is written inline from the by-reference and argument
            // conversions.
            if (eventsEnabled) {
                writeMethodImpl(method, count + 7, wrap);
            } else {
                wrap.println(decodeString(""));
                wrap.println(decodeString("") + method.getName().replace('$', '.') + decodeString(""));
                for (int i = 0; i < parameterTypes.length; i++) {
                    wrap.println(decodeString("") + toComByRefDecl(parameterTypes[i], "" + i) + "");
                }

                wrap.println(decodeString("") + method.getName().replace('$', '.') + decodeString("") + (count + 7) + decodeString(""));
                if (returnType != void.class) {
                    wrap.print(decodeString("") + getBaseTypeName(returnType) + decodeString(""));
                    wrap.println(toComArgDecl(returnType, decodeString("")) + "");
                }
                wrap.println(decodeString(""));
                if (returnType != void.class) {
                    wrap.println(decodeString(""));
                }
                wrap.println(decodeString(""));
                wrap.println(decodeString(""));
                wrap.println(decodeString(""));
            }
            wrap.println(decodeString(""));
            count++;
        }

        // write field properties
        Enumeration fieldEnum = fields.elements();
        while (fieldEnum.hasMoreElements()) {
            Field field = (Field) fieldEnum.nextElement();
            // Field blocks exist only when events are disabled. Each field then takes one id for
            // the getter, one more when it is not final, and a third when its type is wrappable,
            // the same layout writeFieldProperty uses.
            if (eventsEnabled)
                continue;
            wrap.print(decodeString("") + (count + 7) + decodeString(""));
            wrap.println(decodeString("") + wrappedClass.getName().replace('$', '.') + decodeString(""));
            wrap.println(decodeString("") + toComByRefDecl(field.getType(), decodeString("") + field.getName().replace('$', '.')) + "");
            wrap.println(decodeString(""));
            wrap.println(decodeString(""));
            count++;

            if (Modifier.isFinal(field.getModifiers()))
                continue;
            wrap.print(decodeString("") + (count + 7) + decodeString(""));
            wrap.println(decodeString("") + wrappedClass.getName().replace('$', '.') + decodeString(""));
            wrap.println(decodeString("") + field.getName().replace('$', '.') + decodeString("") + toComArgDecl(field.getType(), field.getName().replace('$', '.')) + "");
            wrap.println(decodeString(""));
            wrap.println(decodeString(""));
            count++;

            if (isWrappable(field.getType())) {
                wrap.print(decodeString("") + (count + 7) + decodeString(""));
                wrap.println(decodeString("") + wrappedClass.getName().replace('$', '.') + decodeString(""));
                wrap.println(decodeString("") + field.getName().replace('$', '.') + decodeString("") + toComArgDecl(field.getType(), field.getName().replace('$', '.')) + "");
                wrap.println(decodeString(""));
                wrap.println(decodeString(""));
                count++;
            }
        }

        // The registration section lists each method's name, its getDispId in hex, its parameter
        // COM type names and its signature from writeMethodSignature. It then lists the getter,
        // put and putref entries of each field.
        if (eventsEnabled) {
            wrap.println(decodeString(""));
            // systemValue, when set, is prepended to the class name here as well as written at the
            // top of the file.
            String prefix = systemValue.length() == 0 ? "" : systemValue + "";
            wrap.println(decodeString("") + iid + decodeString("") + prefix + className + decodeString(""));
            int dispIndex = 0;
            // Reset so that interface methods get the same getDispId values as in
            // writeInterfaceSource, which also resets before walking the same methods list.
            interfaceMethodCounter = 1;
            for (Enumeration e = methods.elements(); e.hasMoreElements(); ) {
                Method method = (Method) e.nextElement();
                wrap.println(decodeString("") + method.getName().replace('$', '.') + decodeString(""));
                wrap.println(decodeString("") + Integer.toHexString(getDispId(method)) + "");
                wrap.print(decodeString(""));
                Class parameterTypes[] = method.getParameterTypes();
                for (int i = 0; i < parameterTypes.length; i++) {
                    wrap.print(toComTypeName(parameterTypes[i]) + decodeString(""));
                }
                wrap.println(decodeString(""));
                // dispIndex + 7 matches the count + 7 ids of the method bodies above, since both
                // count from 0 over the whole methods list.
                writeMethodSignature(method, dispIndex + 7, wrap);
                dispIndex++;
            }
            for (Enumeration e = fields.elements(); e.hasMoreElements(); ) {
                Field field = (Field) e.nextElement();
                wrap.println(decodeString("") + field.getName().replace('$', '.') + decodeString(""));
                // Field ids continue from dispIndex: with three methods, the first field's getter
                // is FIELD_ID_BASE + 4, written as 40030004, and every put or putref entry takes
                // the next number.
                wrap.println(decodeString("") + Integer.toHexString(FIELD_ID_BASE + dispIndex + 1) + "");
                wrap.println(decodeString(""));
                wrap.println(decodeString(""));
                wrap.print(decodeString(""));
                wrap.print(toComTypeDecl(field.getType(), decodeString(""), true));
                wrap.println(decodeString(""));
                dispIndex++;
                // Non-final fields add a put entry with a void return, and wrappable ones a putref
                // entry as well.
                if (!Modifier.isFinal(field.getModifiers())) {
                    wrap.println(decodeString("") + field.getName().replace('$', '.') + decodeString(""));
                    wrap.println(decodeString("") + Integer.toHexString(FIELD_ID_BASE + dispIndex + 1) + "");
                    wrap.println(decodeString("") + toComTypeName(field.getType()) + decodeString(""));
                    wrap.println(decodeString(""));
                    wrap.print(decodeString(""));
                    wrap.print(toComTypeDecl(field.getType(), decodeString(""), false));
                    wrap.println(decodeString(""));
                    wrap.print(decodeString(""));
                    wrap.print(toComTypeDecl(void.class, decodeString(""), true));
                    wrap.println(decodeString(""));
                    dispIndex++;
                    if (isWrappable(field.getType())) {
                        wrap.println(decodeString("") + field.getName().replace('$', '.') + decodeString(""));
                        wrap.println(decodeString("") + Integer.toHexString(FIELD_ID_BASE + dispIndex + 1) + "");
                        wrap.println(decodeString("") + toComTypeName(field.getType()) + decodeString(""));
                        wrap.println(decodeString(""));
                        wrap.print(decodeString(""));
                        wrap.print(toComTypeDecl(field.getType(), decodeString(""), false));
                        wrap.println(decodeString(""));
                        wrap.println(decodeString(""));
                        wrap.print(toComTypeDecl(void.class, decodeString(""), true));
                        wrap.println(decodeString(""));
                        dispIndex++;
                    }
                }
            }
            wrap.println(decodeString(""));
            wrap.println(decodeString(""));
        }
        wrap.println("");
        // The main wrapper is complete; the event file is written only afterwards.
        wrap.close();

        // Event wrapper for listener interfaces, identified by eventIid.
        if (hasEvents) {
            // event wrapper file named after the event iid
            String eventClassName = formatUuid(eventIid) + decodeString("");
            String eventFileName = eventClassName + decodeString("");
            File eventFile = new File(targetDir, eventFileName);
            PrintStream eventWrap = new PrintStream(new FileOutputStream(eventFile));
            if (systemValue.length() != 0)
                eventWrap.println(decodeString("") + systemValue + "");
            eventWrap.println(decodeString(""));
            eventWrap.println(decodeString("") + eventClassName + decodeString("") + wrappedClass.getName().replace('$', '.') + decodeString(""));
            eventWrap.println(decodeString("") + wrappedClass.getName().replace('$', '.') + decodeString(""));
            eventWrap.println("");
            eventWrap.println("");
            eventWrap.println(decodeString("") + Version.getVersion() + decodeString(""));
            eventWrap.println("");
            eventWrap.println(decodeString("") + eventClassName + decodeString(""));
            eventWrap.println(decodeString("") + eventIid + decodeString(""));
            eventWrap.println(decodeString(""));
            eventWrap.println("");
            // Uses the type's public methods straight from reflection rather than the filtered,
            // sorted methods list, so methods excluded there appear here, in the order getMethods
            // returns them.
            Method[] listenerMethods = wrappedClass.getMethods();
            // Restarted so listener methods, which are interface methods, take ids from
            // INTERFACE_METHOD_ID_BASE + 1 in this loop's order.
            interfaceMethodCounter = 1;
            for (int methodIndex = 0; methodIndex < listenerMethods.length; methodIndex++) {
                String listenerName = listenerMethods[methodIndex].getName().replace('$', '.');
                // skipMethodNames is matched against the plain dotted method name.
                if (skipMethodNames.contains(listenerName))
                    continue;
                String signature = listenerMethods[methodIndex].toString();
                String tail = signature.substring(signature.indexOf(')'));
                Class argTypes[] = listenerMethods[methodIndex].getParameterTypes();
                // A listener method returning a value is reported on standard error and gets a
                // stub carrying Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC instead of a
                // forwarding body.
                if (listenerMethods[methodIndex].getReturnType() != void.class) {
                    System.err.println(Messages.translate(Messages.METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD, signature));
                    eventWrap.print(decodeString("") + getBaseTypeName(listenerMethods[methodIndex].getReturnType()) + " " + listenerName + "");
                    for (int argIndex = 0; argIndex < argTypes.length; argIndex++) {
                        if (argIndex != 0)
                            eventWrap.print(decodeString(""));
                        eventWrap.print(getBaseTypeName(argTypes[argIndex]) + decodeString("") + argIndex);
                    }
                    eventWrap.println(tail + decodeString(""));
                    eventWrap.println(decodeString("") + Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC + decodeString(""));
                    eventWrap.println(decodeString(""));
                    continue;
                }
                // Void listener methods take dotted parameter types and 1-based argument names.
                // The body writes each argument with its variant type, then a line naming the
                // method and its dispatch id.
                eventWrap.print(decodeString("") + listenerName + "");
                for (int argIndex = 0; argIndex < argTypes.length; argIndex++) {
                    eventWrap.print(getDottedName(argTypes[argIndex]) + decodeString("") + (argIndex + 1));
                    if (argIndex != argTypes.length - 1)
                        eventWrap.print("");
                }
                eventWrap.println(tail + decodeString(""));
                eventWrap.println(decodeString(""));
                eventWrap.print(decodeString(""));
                for (int argIndex = 0; argIndex < argTypes.length; argIndex++) {
                    // An array is typed by its element type. Elements with no type code default to
                    // 9, and arrays add 8192, so an array of some unmapped class gets 9 + 8192 =
                    // 8201.
                    Class argBase = argTypes[argIndex].isArray() ? argTypes[argIndex].getComponentType() : argTypes[argIndex];
                    String typeCode = (String) typeCodes.get(argBase);
                    // 9 is VT_DISPATCH, 8192 the VT_ARRAY flag
                    int variantType = typeCode == null ? 9 : Integer.parseInt(typeCode);
                    if (argTypes[argIndex].isArray()) {
                        variantType += 8192;
                        eventWrap.print(decodeString("") + (argIndex + 1) + decodeString("") + variantType + decodeString("")
                                + getDottedName(argTypes[argIndex]) + decodeString("") + (argIndex + 1) + decodeString(""));
                    } else {
                        eventWrap.print(decodeString("") + (argIndex + 1) + decodeString("") + variantType + decodeString("")
                                + (argIndex + 1) + decodeString(""));
                    }
                }
                eventWrap.println(decodeString(""));
                eventWrap.println(decodeString("") + listenerName + decodeString("") + getDispId(listenerMethods[methodIndex]) + decodeString(""));
                eventWrap.println(decodeString(""));
                eventWrap.println(decodeString(""));
                eventWrap.println(decodeString(""));
                eventWrap.println(decodeString(""));
                eventWrap.println("");
            }
            eventWrap.println("");
            eventWrap.close();
        }
    }

    /**
     * Gives the dotted name of a class, or of an array's element type plus a decodeString suffix.
     * Only one array level is removed, so int[][] gives the name of int[] plus the suffix.
     */
    String getDottedName(Class componentType) {
        if (!componentType.isArray()) {
            return componentType.getName().replace('$', '.');
        } else {
            String baseName = componentType.getComponentType().getName().replace('$', '.');
            return baseName + decodeString("");
        }
    }

    /**
     * Static counters behind getDispId. Class methods number up from CLASS_METHOD_ID_BASE once per
     * distinct method across every instance; interface methods number up from
     * INTERFACE_METHOD_ID_BASE on each call until reset.
     */
    static int classMethodCounter = 1;
    static int interfaceMethodCounter = 1;
    /**
     * Maps a resolved Method to its class-method dispatch id, so overriding methods share one id.
     */
    static Hashtable methodIdCache = new Hashtable();


    /**
     * Interface-declared methods get the next interface id on every call, so their ids depend on
     * call order since the last reset. Class methods are first resolved up the superclass chain
     * and then looked up in methodIdCache, so each resolved method keeps one id: the first gets
     * 0x60030001, the next distinct one 0x60030002.
     */
    static int getDispId(Method m) {
        Method tm = m;
        String methodName = m.getName().replace('$', '.');
        Class parameterTypes[] = m.getParameterTypes();
        // resolve overridden methods to assign
        // them the same dispid
        Class clz = m.getDeclaringClass();

        if (clz.isInterface()) {
            return INTERFACE_METHOD_ID_BASE + (interfaceMethodCounter++);
        }

        // find the last class in the inheritance hierarchy
        // below java.lang.Object that has the same method in it.
        // Get its assigned dispid, and use that
        try {
            // Each step asks the next superclass for a public method with the same name and
            // parameter types. The walk ends at Object or at the first superclass without one, and
            // tm holds the last match, or m when the direct superclass has none.
            Class oc = clz.getSuperclass();
            while (oc != null && oc != Object.class) {
                tm = oc.getMethod(methodName, parameterTypes);
                oc = oc.getSuperclass();
            }
        } catch (NoSuchMethodException nsme) {
        }
        Integer dispid = (Integer) methodIdCache.get(tm);

        if (dispid == null) {
            dispid = new Integer(CLASS_METHOD_ID_BASE + (classMethodCounter++));
            methodIdCache.put(tm, dispid);
        }
        return (dispid.intValue());
    }

    /**
     * Separate bases keep class method, interface method and field ids in distinct ranges; each
     * counter adds 1 and upward to its base.
     */
    static final int CLASS_METHOD_ID_BASE = 0x60030000;
    static final int INTERFACE_METHOD_ID_BASE = 0x50030000;
    static final int FIELD_ID_BASE = 0x40030000;


    /**
     * Supplies java.util.EventListener as the type that listener interfaces are tested against in
     * computeNames.
     */
    private static Class loadBaseClass() {
        try {
            return java.util.EventListener.class;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Primitives use their primitiveTypeNames entry and any other type its getBaseTypeName; both
     * get the same decodeString suffix.
     */
    static String toComTypeName(Class type) {
        if (!type.isPrimitive()) {
            return getBaseTypeName(type) + decodeString("");
        } else {
            return primitiveTypeNames.get(type) + decodeString("");
        }
    }

    /**
     * Builds a declaration for var with a tag: 2 for by-reference use, 20 for a non-void type by
     * value, 8 for void by value. Arrays are declared as Object. Types with a typeCodes entry
     * include that code, analyzed wrapped types include their iid and its formatUuid form, and
     * anything else gets only the tag.
     */
    static String toComTypeDecl(Class type, String var, boolean callByValue) {
        int tag;
        if (callByValue) {
            if (type.equals(void.class))
                tag = 8;
            else
                tag = 20;
        } else {
            tag = 2;
        }
        if (type.isArray()) type = Object.class;
        String typeName = (String) typeCodes.get(type);
        if (typeName != null) {
            return ("" + var + decodeString("") + typeName + decodeString("") + tag + decodeString(""));
        }

        ClassInfo ci = (ClassInfo) Main.classesAnalyzed.get(type);
        if (ci == null) {
            return ("" + var + decodeString("") + tag + decodeString(""));

        } else {
            return ("" + var + decodeString("") + tag + decodeString("") + ci.iid + decodeString("") + formatUuid(ci.iid) + decodeString("") + decodeString(""));
        }
    }

    /**
     * Builds argument conversion text. Primitives, Uuid, Object, String and Date use their table
     * entry. Other single types give the class name, plus the formatUuid of the iid when the type
     * is analyzed, and arrays depend on their element type as below.
     */
    static String toComArgDecl(Class type, String var) {
        String answer = (String) paramTypeNames.get(type);
        if (answer != null)
            return (answer + "" + var + decodeString(""));
        if (!type.isArray()) {
            ClassInfo ci = (ClassInfo) Main.classesAnalyzed.get(type);
            if (ci == null) {
                return ("" + type.getName().replace('$', '.') + decodeString("") + var + decodeString(""));
            } else {
                return ("" + type.getName().replace('$', '.') + decodeString("") + var + decodeString("") + formatUuid(ci.iid) + decodeString("") + decodeString(""));
            }
        }
        // Arrays of primitives, Uuid, String or Date use their element name directly.
        Class baseType = type.getComponentType();
        if (baseType.isPrimitive()
                || baseType == Uuid.class
                || baseType == String.class
                || baseType == java.util.Date.class) {
            return ("" + baseType.getName().replace('$', '.') + decodeString("") + var + decodeString(""));
        }
        // Two-level arrays use the innermost element name; deeper levels are not unwrapped
        // further.
        if (baseType.isArray()) {
            baseType = baseType.getComponentType();
            return ("" + baseType.getName().replace('$', '.') + decodeString("") + var + decodeString(""));
        }
        // Arrays of any other class repeat the element class name twice in the text.
        return ("" + baseType.getName().replace('$', '.') + decodeString("") + decodeString("") + var + decodeString("") + baseType.getName().replace('$', '.') + decodeString(""));
    }

    /**
     * Builds by-reference holder text. Known types give their table entry followed by var twice,
     * analyzed wrapped types add their iid, and every array shares one form.
     */
    static String toComByRefDecl(Class type, String var) {
        String answer = (String) byRefTypeNames.get(type);
        if (answer != null)
            return (answer + var + decodeString("") + var + decodeString(""));
        if (!type.isArray()) {
            ClassInfo ci = (ClassInfo) Main.classesAnalyzed.get(type);
            if (ci == null) {
                return (decodeString("") + var + decodeString("") + var + decodeString(""));
            } else {
                return (decodeString("") + var + decodeString("") + var + decodeString("") + ci.iid + decodeString(""));
            }
        }
        return (decodeString("") + var + decodeString("") + var + decodeString(""));

    }

    /**
     * Primitive return types and void have entries; every other type falls back to one shared
     * suffix.
     */
    static String getReturnSuffix(Class returnType) {
        String answer = (String) returnTypeSuffixes.get(returnType);
        if (answer == null) {
            answer = decodeString("");
        }
        return answer;
    }

    /**
     * When set, the constructor, collectMethod, collectField and registerType print what they are
     * processing.
     */
    static boolean debug = false;

    /**
     * Chooses between the two wrapper layouts in writeWrapperFile; on by default.
     */
    static boolean eventsEnabled = true;

    /**
     * Order matters here: the ids are settled first, then isIface, which computeNames needs, then
     * methods and fields are collected, each registering its referenced types for later analysis.
     */
    ClassInfo(Class c, String packageName) {

        wrapperGenerated = false;

        interfaces = new Vector();
        if (debug) System.out.println(c);
        wrappedClass = c;

        this.packageName = packageName;

        // The key is the dotted class name. On a miss the freshly generated ids are recorded; on a
        // hit the saved strings are parsed back into Uuids.
        String uuids[] = (String[]) uuidCache.get(c.getName().replace('$', '.'));
        if (uuids == null) {
            // generate new iids for this wrapper
            uuids = new String[3];
            uuids[0] = clsid + "";
            uuids[1] = iid + "";
            uuids[2] = eventIid + "";
            uuidCache.put(c.getName().replace('$', '.') + "", uuids);
        } else {
            // retrieve saved iids for this wrapper
            clsid = new Uuid(uuids[0]);
            iid = new Uuid(uuids[1]);
            eventIid = new Uuid(uuids[2]);
        }

        isIface = c.isInterface();
        // abstract classes are treated as interfaces
        if (!isIface) isIface = ((c.getModifiers() & Modifier.ABSTRACT) != 0);
        // getConstructor() with no arguments finds only a public constructor with no parameters;
        // without one, the class is handled like an interface.
        if (!isIface) {
            try {
                // a class without a public no-arg constructor is treated as an interface
                c.getConstructor();
            } catch (NoSuchMethodException nsme) {
                isIface = true;
            }
        }

        // assign class/interface name
        computeNames();

        // sort methods into name order
        Method[] methods = c.getMethods();
        // getMethods returns no particular order, so sorting with MemberOrderComparator fixes the
        // order in which overloads are numbered and ids are handed out.
        Arrays.sort(methods, new MemberOrderComparator());

        boolean warningDisplayed = false;
        for (int i = 0; i < methods.length; i++) {
            boolean methodAdded = collectMethod(methods[i]);
            // Only for real interfaces: the first dropped method whose name is not in
            // knownMethodNames triggers one warning and sets wrappersWontCompile; later drops are
            // silent.
            if (!warningDisplayed && c.isInterface() && !methodAdded)
                // display the warning only once
                if (!knownMethodNames.contains(methods[i].getName().replace('$', '.'))) {
                    System.err.println(Messages.translate(Messages.GENERATED_WRAPPERS_WILL_NOT_COMPILE, methods[i]));
                    warningDisplayed = true;
                    wrappersWontCompile = true;
                }
        }
        // Public fields, including inherited ones, in reflection order; collectField sorts them
        // into constants and properties.
        Field[] fields = c.getFields();
        for (int i = 0; i < fields.length; i++) {
            collectField(fields[i]);
        }
    }


    /**
     * Derives shortName, fullName, the IDL names and hasEvents, and relies on isIface being set
     * already.
     */
    private void computeNames() {
        shortName = wrappedClass.getName().replace('$', '.');
        int dotPos = shortName.indexOf('.');
        // Removes each dot and upper-cases the letter after it, then upper-cases the first letter:
        // java.util.Map$Entry becomes java.util.Map.Entry, then JavaUtilMapEntry.
        while (dotPos != -1) {
            String left = shortName.substring(0, dotPos);
            String right = shortName.substring(dotPos + 1);
            right = right.substring(0, 1).toUpperCase() + right.substring(1);
            shortName = left + right;
            dotPos = shortName.indexOf('.');
        }
        // Upper-cases the first letter of the joined name.
        shortName = shortName.substring(0, 1).toUpperCase() + shortName.substring(1);
        fullName = decodeString("") + wrappedClass.getName().replace('$', '.') + decodeString("");

        hasEvents = false;
        if (wrappedClass.isInterface()) {
            // Only Java interfaces extending EventListener have events.
            hasEvents = listenerBaseClass.isAssignableFrom(wrappedClass);
        }

        // A type-level mapping, keyed by the Class's toString such as interface a.B, replaces
        // shortName as the base of both IDL names.
        String baseName = (String) nameMappings.get("" + wrappedClass);
        if (baseName == null) {
            baseName = shortName;
        }
        // Interface-like types get no coclass name.
        if (isIface) {
            idlInterfaceName = baseName;
            idlInterfaceName = idlInterfaceName.replace('$', '.');
            idlClassName = (null);
            return;
        }
        idlInterfaceName = "" + baseName;
        idlInterfaceName = idlInterfaceName.replace('$', '.');
        idlClassName = (baseName);
        idlClassName = idlClassName.replace('$', '.');
        hasEvents = false;

    }

    /**
     * Accepts a method into methods unless it is mapped away, matches one of the two name patterns
     * tested below, or uses an excluded type; the referenced types of accepted methods are queued.
     * Returns false for a dropped method, which the constructor uses for its warning.
     */
    private boolean collectMethod(final Method method) {

        if (debug) {
            System.out.println(decodeString("") + method);
        }
        // skip methods mapped to an empty name
        if (mappedName(method) == null) {
            return false;
        }
        String name = method.getName().replace('$', '.');
        Class parameterTypes[] = method.getParameterTypes();
        // Methods whose names have the first prefix and suffix are dropped from classes but kept
        // for interfaces.
        if (name.startsWith(decodeString("")) && name.endsWith(decodeString("")) && !wrappedClass.isInterface()) {
            return false;
        }
        // For a single-parameter method matching the second pattern, the parameter type is queued.
        // Classes also put it at the front of interfaces and drop the method; interfaces keep the
        // method and go on to the checks below.
        if (name.startsWith(decodeString("")) && name.endsWith(decodeString("")) && parameterTypes.length == 1) {
            registerType(parameterTypes[0]);
            if (!wrappedClass.isInterface()) {
                // put the parameter type first among the interfaces
                interfaces.insertElementAt(parameterTypes[0], 0);
                // Each match goes to index 0, so matches found later in sorted order come earlier
                // in the list.
                return false;
            }
        }
        // skip excluded return types
        if (isExcluded(method.getReturnType())) {
            // One excluded type anywhere in the signature drops the whole method.
            return false;
        }
        // skip excluded parameter types
        for (int i = 0; i < parameterTypes.length; i++) {
            if (isExcluded(parameterTypes[i])) {
                return false;
            }
        }
        // Return and parameter types are queued only after the method is accepted.
        methods.addElement(method);
        registerType(method.getReturnType());
        for (int i = 0; i < parameterTypes.length; i++) {
            registerType(parameterTypes[i]);
        }
        return true;
    }

    /**
     * Files an accepted field under intConstants, stringConstants or fields and queues its type;
     * String constants return before their type is queued.
     */
    private void collectField(Field field) {
        if (debug) {
            System.out.println(decodeString("") + field);
        }

        // skip fields mapped to an empty name
        if (mappedName(field) == null) {
            return;
        }

        // skip excluded types
        if (isExcluded(field.getType())) {
            return;
        }
        // categorize static constants
        if (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
            try {
                Object constant = field.get(null);
                // Only Integer, Long, Short and Byte count as integer constants; Character,
                // Boolean, Float and Double constants become ordinary properties.
                if (constant instanceof Integer || constant instanceof Long || constant instanceof Short || constant instanceof Byte) {
                    long value = ((Number) constant).longValue();
                    // values outside the int range are treated as getters/setters
                    if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                        // Example: a static final long of 5 is a constant, while one holding
                        // Long.MAX_VALUE fails the range test and becomes a property.
                        intConstants.addElement(field);
                        registerType(field.getType());
                        return;
                    }
                } else if (constant instanceof String) {
                    stringConstants.addElement(field);
                    return;
                }
            } catch (Exception ex) {
                // A field whose value cannot be read is reported and then treated as a property.
                System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
            }
        }
        fields.addElement(field);
        registerType(field.getType());
    }

    /**
     * For arrays, gives the element name plus a decodeString suffix, stripping at most two levels;
     * otherwise the plain dotted name.
     */
    static String getBaseTypeName(Class c) {
        String baseName;
        if (c.isArray()) {
            Class baseType = c.getComponentType();
            if (baseType.isArray()) {
                baseType = baseType.getComponentType();
                baseName = baseType.getName().replace('$', '.') + decodeString("");
            } else {
                baseName = c.getComponentType().getName().replace('$', '.') + decodeString("");
            }
        } else {
            baseName = c.getName().replace('$', '.');
        }
        return baseName;
    }


    /**
     * The COM check runs on the type as given; arrays are then stripped, so a type mapped to the
     * empty name also excludes arrays of it.
     */
    static boolean isExcluded(final Class clazz) {
        Class baseClass = clazz;
        if (isComInterface(baseClass))
            return true;
        while (baseClass.isArray())
            baseClass = baseClass.getComponentType();
        String mappedName = (String) nameMappings.get("" + baseClass);
        if (mappedName != null && mappedName.length() == 0)
            return true;
        return false;
    }

    /**
     * Adds the element type of any array to Main.classesToAnalyze once. It is left out when
     * excluded, primitive (void included), already queued or analyzed, or one of ignoredClasses.
     */
    static void registerType(final Class type) {
        Class baseType = type;

        // dereference arrays to get fundamental type
        while (baseType.isArray()) {
            baseType = baseType.getComponentType();
        }
        // skip excluded types

        if (isExcluded(baseType))
            return;
        if (!baseType.isPrimitive() &&
                !Main.classesToAnalyze.contains(baseType) &&
                !Main.classesAnalyzed.containsKey(baseType) &&
                !ignoredClasses.contains(baseType)) {
            if (debug) {
                System.out.println(decodeString("") + Messages.translate(Messages.ADDING_TYPE, baseType));
            }
            Main.classesToAnalyze.addElement(baseType);
        }

    }


    /**
     * Turns a missing class into a NoClassDefFoundError carrying the same message.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }

    /**
     * Set by the constructor when an interface method had to be dropped.
     */
    static boolean wrappersWontCompile = false;

    // Utility constants and static data
    static private Vector skipMethodNames = new Vector();
    /**
     * Types that registerType never queues, set up in the static initializer.
     */
    static private Vector ignoredClasses = new Vector();
    /**
     * Lookup tables keyed by Class, filled once in the static initializer and read by the type
     * conversion helpers.
     */
    static private Hashtable idlTypeNames = new Hashtable();
    static private Hashtable typeCodes = new Hashtable();
    /**
     * Initialized after the tables above, in textual order, from loadBaseClass.
     */
    static private final Class listenerBaseClass = loadBaseClass();

    static private Hashtable returnTypeSuffixes = new Hashtable();
    static private Hashtable paramTypeNames = new Hashtable();
    static private Hashtable byRefTypeNames = new Hashtable();
    static private Hashtable primitiveTypeNames = new Hashtable();

    /**
     * Method names for which a dropped interface method raises no warning; seven entries are added
     * in the static initializer.
     */
    static private Vector knownMethodNames = new Vector();
    static Class uuidClass;
    static Class stringClass;
    static Class dateClass;
    static Class comBaseClass;
    static Class comInterfaceClass;
    static Class objectClass;

    /**
     * XORs each character with a key that repeats every five positions, so the result has the
     * input's length and running it twice gives back the input.
     */
    private static String decodeString(String sourceString) {
        char[] chars = sourceString.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++) {
            char code;
            switch (i % 5) {
                case 0:
                    code = 77;
                    break;
                case 1:
                    code = 26;
                    break;
                case 2:
                    code = 117;
                    break;
                case 3:
                    code = 93;
                    break;
                default:
                    code = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ code);
        }
        return new String(chars);
    }

    static {
        // The property lookup can fail, for instance with a SecurityException; systemValue then
        // keeps its default.
        try {
            String inValue = System.getProperty(decodeString(""));
            if (inValue != null)
                systemValue = inValue;
        } catch (Exception err) {

        }

        knownMethodNames.addElement(decodeString(""));
        knownMethodNames.addElement(decodeString(""));
        knownMethodNames.addElement(decodeString(""));
        knownMethodNames.addElement(decodeString(""));
        knownMethodNames.addElement(decodeString(""));
        knownMethodNames.addElement(decodeString(""));
        knownMethodNames.addElement(decodeString(""));


        // Uuid, String, Object and Date are handled by the tables below rather than wrapped.
        ignoredClasses.addElement(Uuid.class);
        ignoredClasses.addElement(String.class);
        ignoredClasses.addElement(Object.class);
        ignoredClasses.addElement(java.util.Date.class);


        // idlTypeNames covers the eight primitives plus Uuid, Object, String and Date;
        // toIdlTypeName needs an analyzed ClassInfo for anything else.
        idlTypeNames.put(boolean.class, decodeString(""));
        idlTypeNames.put(byte.class, decodeString(""));
        idlTypeNames.put(short.class, decodeString(""));
        idlTypeNames.put(char.class, decodeString(""));
        idlTypeNames.put(int.class, decodeString(""));
        idlTypeNames.put(long.class, decodeString(""));
        idlTypeNames.put(float.class, decodeString(""));
        idlTypeNames.put(double.class, decodeString(""));
        idlTypeNames.put(Uuid.class, decodeString(""));
        idlTypeNames.put(Object.class, decodeString(""));
        idlTypeNames.put(String.class, decodeString(""));
        idlTypeNames.put(java.util.Date.class, decodeString(""));

        //// STANDARD TYPECODE NUMBERS /////////////
        typeCodes.put(void.class, decodeString(""));
        // typeCodes also maps void, which toComTypeDecl uses for void returns.
        typeCodes.put(boolean.class, decodeString(""));
        typeCodes.put(byte.class, decodeString(""));
        typeCodes.put(short.class, "");
        typeCodes.put(char.class, "");
        typeCodes.put(int.class, "");
        typeCodes.put(long.class, "");
        typeCodes.put(float.class, "");
        typeCodes.put(double.class, "");

        typeCodes.put(Uuid.class, "");
        typeCodes.put(Object.class, decodeString(""));
        typeCodes.put(String.class, "");
        typeCodes.put(java.util.Date.class, decodeString(""));

        // primitiveTypeNames covers only the eight primitives, used by toComTypeName and
        // writeMethodImpl.
        primitiveTypeNames.put(boolean.class, decodeString(""));
        primitiveTypeNames.put(byte.class, decodeString(""));
        primitiveTypeNames.put(short.class, decodeString(""));
        primitiveTypeNames.put(char.class, decodeString(""));
        primitiveTypeNames.put(int.class, decodeString(""));
        primitiveTypeNames.put(long.class, decodeString(""));
        primitiveTypeNames.put(float.class, decodeString(""));
        primitiveTypeNames.put(double.class, decodeString(""));


        //// BYREF STORAGE CONTAINERS ///////////////
        byRefTypeNames.put(boolean.class, decodeString(""));
        // byRefTypeNames and paramTypeNames share the twelve keys of idlTypeNames.
        byRefTypeNames.put(byte.class, decodeString(""));
        byRefTypeNames.put(short.class, decodeString(""));
        byRefTypeNames.put(char.class, decodeString(""));
        byRefTypeNames.put(int.class, decodeString(""));
        byRefTypeNames.put(long.class, decodeString(""));
        byRefTypeNames.put(float.class, decodeString(""));
        byRefTypeNames.put(double.class, decodeString(""));

        byRefTypeNames.put(Uuid.class, decodeString(""));
        byRefTypeNames.put(Object.class, decodeString(""));
        byRefTypeNames.put(String.class, decodeString(""));
        byRefTypeNames.put(java.util.Date.class, decodeString(""));


        //// FUNCTION PARAMETER TYPES //////////////////
        paramTypeNames.put(boolean.class, decodeString(""));
        paramTypeNames.put(byte.class, decodeString(""));
        paramTypeNames.put(short.class, decodeString(""));
        paramTypeNames.put(char.class, decodeString(""));
        paramTypeNames.put(int.class, decodeString(""));
        paramTypeNames.put(long.class, decodeString(""));
        paramTypeNames.put(float.class, decodeString(""));
        paramTypeNames.put(double.class, decodeString(""));

        paramTypeNames.put(Uuid.class, decodeString(""));
        paramTypeNames.put(Object.class, decodeString(""));
        paramTypeNames.put(String.class, decodeString(""));
        paramTypeNames.put(java.util.Date.class, decodeString(""));

        //// METHOD RETURN TYPE SUFFIXES /////////////////
        returnTypeSuffixes.put(boolean.class, decodeString(""));
        // returnTypeSuffixes covers the primitives and void; getReturnSuffix supplies the default
        // for everything else.
        returnTypeSuffixes.put(byte.class, "");
        returnTypeSuffixes.put(short.class, "");
        returnTypeSuffixes.put(char.class, "");
        returnTypeSuffixes.put(int.class, "");
        returnTypeSuffixes.put(long.class, "");
        returnTypeSuffixes.put(float.class, decodeString(""));
        returnTypeSuffixes.put(double.class, decodeString(""));

        returnTypeSuffixes.put(void.class, "");

    }

}
