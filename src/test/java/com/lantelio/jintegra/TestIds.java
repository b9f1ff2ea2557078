package com.lantelio.jintegra;

import java.lang.reflect.Field;
import sun.misc.Unsafe;

/**
 * Tests only: the ids a bind and the client's calls write are blank hidden values (BindPdu's NDR
 * transfer syntax, TypeInfo's IIDs), which Uuid cannot write. Loading this class (install()) puts
 * made-up ids in their place, once per JVM and before the client or server writes them, so that
 * the path behind them runs on both ends. They are not the well-known ids.
 */
final class TestIds {

    /**
     * The shared transfer syntax id, which tests compare against what BindPdu writes and reads
     * back.
     */
    static final Uuid SYNTAX = new Uuid("51c4e7a2-09b3-4d6f-8e15-c2a7f0d93b48");

    static {
        try {
            set(BindPdu.class, "NDR_TRANSFER_SYNTAX", SYNTAX);
            set(TypeInfo.class, "IID_IDISPATCH", new Uuid("fc0de98b-7a7a-4673-960f-b61ec9c44fad"));
            set(TypeInfo.class, "IID_IREM_UNKNOWN", new Uuid("b1ac9a37-c6a0-4341-847b-daeba24dcdc7"));
            set(TypeInfo.class, "IID_IOXID_RESOLVER", new Uuid("d2d115e4-997b-499e-8da1-b2098ef33e13"));
            set(TypeInfo.class, "IID_IREMOTE_ACTIVATION", new Uuid("8e0f3a61-5b2c-4d97-a4e8-19c7d2b05f3e"));
            set(TypeInfo.class, "NULL_UUID", new Uuid("c0c8b745-ea5d-4eee-a1dc-26d0b8628b0c"));
            set(TypeInfo.class, "IID_IUNKNOWN", new Uuid("0d54c3b8-7916-4b4e-a4ad-5cabb90346d9"));
            set(TypeInfo.class, "IID_ICONNECTION_POINT_CONTAINER", new Uuid("0702547e-b038-4165-8186-8792123d5720"));
            set(TypeInfo.class, "IID_ICONNECTION_POINT", new Uuid("e0b11419-1de9-4c74-a368-ef4cafbcd3dd"));
            set(TypeInfo.class, "IID_IENUM_CONNECTIONS", new Uuid("a4fc29cb-9cc2-4030-a506-4464834549a6"));
            set(TypeInfo.class, "IID_IENUM_VARIANT", new Uuid("5766aad8-a846-4f17-8275-248570a12bea"));
        } catch (Exception e) {
            // A failure here leaves the class unusable: any later use in this JVM gets
            // NoClassDefFoundError instead.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Empty on purpose: calling it only forces class initialisation, so the static block runs once
     * per JVM.
     */
    static void install() {
    }

    private static void set(Class<?> c, String name, Uuid value) throws Exception {
        Class.forName(c.getName()); // initialised first, so that its own initialiser does not write the blank back
        Field f = c.getDeclaredField(name);
        Unsafe u = (Unsafe) ExecutorTest.field(Unsafe.class, "theUnsafe", null);
        // Reflective Field.set refuses static final fields even when made accessible, so the value
        // is written through Unsafe at the field's static base and offset.
        u.putObject(u.staticFieldBase(f), u.staticFieldOffset(f), value);
    }
}
