package com.lantelio.java2com;

import java.lang.reflect.Member;
import java.util.Comparator;

/**
 * Orders methods and fields by name, overloads by their signature.
 */
class MemberOrderComparator implements Comparator {
    public int compare(Object a, Object b) {
        int order = ((Member) a).getName().compareTo(((Member) b).getName());
        // On equal names, toString, which includes the parameter types, orders the overloads.
        return order != 0 ? order : a.toString().compareTo(b.toString());
    }
}
