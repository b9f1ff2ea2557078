/*
 * Tree node that stands either for one wrapped class or for an editable list of global names,
 * depending on its kind. Class nodes expose methods and then fields through one flat index:
 * indices below the method count pick a method, and the rest pick a field offset by that count.
 * Global-mapping nodes index straight into the names Vector, which addField, removeField and
 * updateFieldName change in place.
 */
package com.lantelio.java2com;

class TypeInfoNode extends javax.swing.tree.DefaultMutableTreeNode {
    static final int KIND_NONE = 0;
    static final int KIND_CLASS = 1;
    static final int KIND_GLOBAL_MAPPING = 2;
    static final int KIND_OTHER = 3;

    /**
     * Holds one of the KIND_ constants and decides which branch every getter takes; only the
     * ClassInfo constructor sets KIND_CLASS.
     */
    private int kind;
    private String displayName;
    /**
     * Used only by global-mapping nodes and stays null on nodes built from a ClassInfo, so the
     * field-editing methods need a node built by the first constructor.
     */
    private java.util.Vector globalNames;
    private ClassInfo classInfo;

    public TypeInfoNode(int kind, String displayName, java.util.Vector globalNames) {
	super();
	this.kind = kind;
	this.displayName = displayName;
	this.globalNames = globalNames;
    }

    public TypeInfoNode(ClassInfo classInfo) {
	super();
	this.classInfo = classInfo;
	// Sorts the lists held by classInfo in place, fixing the index order that getFieldName and
	// getFieldSignature rely on.
	MemberOrderComparator comparator = new MemberOrderComparator();
	java.util.Collections.sort(classInfo.getMethods(), comparator);
	java.util.Collections.sort(classInfo.getFields(), comparator);

	String displayName = classInfo.wrappedClass.toString();
	// Keeps the text after the last dot: "a.b.Foo" becomes "Foo", and a name with no dot is kept
	// whole.
	int index = displayName.lastIndexOf(".");
	if (index != -1)
	    displayName = displayName.substring(index + 1, displayName.length());
	this.displayName = displayName;
	kind = KIND_CLASS;
    }

    public boolean isClass() {
	return kind == KIND_CLASS;
    }
    public boolean isGlobalMapping() {
	return kind == KIND_GLOBAL_MAPPING;
    }
    public String getFieldName(int i) {
	if (isGlobalMapping()) {
	    return (String) globalNames.get(i);
	} else if (isClass()) {
	    int methodCount = classInfo.getMethods().size();
	    // Example: with 3 methods and 2 fields, i=3 falls past the methods and selects field 0.
	    if (i < methodCount) {
		java.lang.reflect.Method m = (java.lang.reflect.Method) classInfo.getMethods().get(i);
		String methodSignature = m.toString();
		// parameter list without the enclosing parentheses
		methodSignature = methodSignature.substring(methodSignature.indexOf('(') + 1, methodSignature.indexOf(')'));
		return m.getName() + "(" + methodSignature + ")";
	    } else {
		return ((java.lang.reflect.Field) classInfo.getFields().get(i - methodCount)).getName();
	    }
	} else return unscramble("");
    }
    
    /**
     * @return signature of member at given index
     */
    public String getFieldSignature(int i) {
	if (isGlobalMapping()) {
	    return getFieldName(i);
	} else if (isClass()) {
	    int methodCount = classInfo.getMethods().size();
	    if (i < methodCount) {
		return classInfo.getMethods().get(i).toString();
	    } else {
		return classInfo.getFields().get(i - methodCount).toString();
	    }
	} else return "";
    }
    public int getFieldCount() {
	if (isGlobalMapping()) {
	    return globalNames.size();
	} else if (isClass()) {
	    // This total is the index range that getFieldName and getFieldSignature accept.
	    return classInfo.getMethods().size() + classInfo.getFields().size();
	} else return 0;
    }
    public void addField(String fieldName) {
	globalNames.add(fieldName);
    }
    public void removeField(String fieldName) {
	globalNames.remove(fieldName);
    }
    public void updateFieldName(String oldName, String newName) {
	// An absent oldName gives -1 here, and setElementAt then throws
	// ArrayIndexOutOfBoundsException.
	int fieldIndex = globalNames.indexOf(oldName);
	globalNames.setElementAt(newName, fieldIndex);
    }
    public String getFullClassname() {
	return isClass() ? classInfo.wrappedClass.toString() : displayName;
    }
    public String getCOMName() {
	// Reads classInfo, so it is meaningful only on class nodes.
	return classInfo.isInterface() ?
	    classInfo.getIdlInterfaceName() :
	    classInfo.getIdlClassName();
    }
    public String toString() {
	return displayName;
    }

    /**
     * XORs each char with a key picked by its position mod 5, so running the result through again
     * restores the input.
     */
    private static String unscramble(String input) {
	char[] chars = input.toCharArray();
	int length = chars.length;
	for (int i = 0; i < length; i++) {
	    int j = i % 5;
	    int k = 0;
	    switch (j) {
	    case 0: k = 28; break;
	    case 1: k = 113; break;
	    case 2: k = 109; break;
	    case 3: k = 40; break;
	    case 4: k = 68; break;
	    }
	    chars[i] ^= k;
	}
	return new String(chars);
    }
}
