package com.lantelio.java2com;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The settings of both windows in the serialized form of settings files that are not XML.
 */
class Settings2 implements Serializable {
    /**
     * No serialVersionUID is declared, so changing any field changes the computed one and settings
     * files written earlier no longer read.
     */
    String classes;
    String typelibName;
    String outputDirectory;
    /** Java name to COM name. */
    Hashtable mappings;
    /** Class name to {clsid, iid, event iid}; the key "" holds the type library's uuid. */
    Hashtable uuids;
    Vector extras;
}
