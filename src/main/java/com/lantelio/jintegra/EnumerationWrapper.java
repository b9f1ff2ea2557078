package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * A Java Enumeration exported to COM as an IEnumVARIANT: its descriptor (registered here, for
 * the server that serves it and for VariantEnumeration that calls it) tells of Next, whose
 * VARIANTs are the next elements.
 */
class EnumerationWrapper implements Enumeration
{
    static InterfaceDesc interfaceDesc;

    static
    {
        // rgVar's element count is read from parameter 2, pCeltFetched, so only the fetched
        // VARIANTs go on the wire.
        Param rgVar = new Param("rgVar", 16396, 4, 8, null, Object.class);
        rgVar.arraySizeParamIndex = 2;
        // Kind 3: Next is opnum 3, the first method after IUnknown's three, so it is members[0].
        interfaceDesc = new InterfaceDesc(TypeInfo.IID_IENUM_VARIANT, EnumerationWrapper.class, null, 3, new MemberDesc[] {
            new MemberDesc("next", new Class[] {int.class, Object[].class, int[].class}, new Param[] {
                new Param("celt", 19, 2, 8, null, null), rgVar, new Param("pCeltFetched", 16403, 4, 8, null, null),
                new Param("", 24, 8, 8, null, null)})});
        // Put in descsByIid first, because registerIid looks the descriptor up by its IID.
        InterfaceDesc.descsByIid.put(interfaceDesc.iid, interfaceDesc);
        InterfaceDesc.registerIid(interfaceDesc.iid);
    }

    private Enumeration enumeration;

    EnumerationWrapper(Enumeration enumeration)
    {
        this.enumeration = enumeration;
    }

    public boolean hasMoreElements()
    {
        return enumeration.hasMoreElements();
    }

    public Object nextElement()
    {
        return enumeration.nextElement();
    }

    /** IEnumVARIANT::Next: up to celt next elements in rgVar[0] (an array), their count in fetched[0]. */
    public void next(int celt, Object[] rgVar, int[] fetched)
    {
        // A celt of 0 fetches nothing and returns an empty array.
        Object[] elements = new Object[celt];
        int n = 0;
        while (n < celt && enumeration.hasMoreElements())
            elements[n++] = enumeration.nextElement();
        // Trimmed to the n fetched, so a short last batch, e.g. 3 of a celt of 10, sends 3
        // elements.
        Object[] got = new Object[n];
        System.arraycopy(elements, 0, got, 0, n);
        rgVar[0] = got;
        fetched[0] = n;
    }
}
