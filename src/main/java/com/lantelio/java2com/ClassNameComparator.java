package com.lantelio.java2com;

import java.util.Comparator;

/**
 * Orders the analysed classes (ClassInfo) by class name.
 */
class ClassNameComparator implements Comparator {
    public int compare(Object a, Object b) {
        // Both arguments must be ClassInfo; equal class names compare as 0.
        return ((ClassInfo) a).wrappedClass.getName().compareTo(((ClassInfo) b).wrappedClass.getName());
    }
}
