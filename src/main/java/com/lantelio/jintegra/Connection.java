/*
 * Holds the string bindings (tower id plus string) and security bindings (authentication service,
 * authorization service, principal) of an object reference in parallel fixed-size arrays, filled
 * either by the unmarshaling constructor or by addStringBinding and addSecurityBinding, and
 * written back by write. A binding whose tower id is NETWORK_ADDRESS_TAG supplies the address: the
 * constructor keeps the first one, while addStringBinding takes the latest. A port travels as a
 * "[port]" suffix, and when the address has none the port set by setDefaultPort is appended.
 * equals and hashCode depend only on the address, and toString caches its text until a binding is
 * added.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.Serializable;

final class Connection implements Serializable
{
    /**
     * Capacity of every binding array; the constructor throws as soon as a count reaches it.
     */
    private static final int MAX_BINDINGS = 255;
    
    static final int HEADER_SIZE_4 = 4;
    
    static final int ENTRY_SIZE_8 = 8;

    static final int MAX_PORT = 65535;
    
    static final int BINDING_TAG_10 = 10;

    static final int BINDING_TAG_12 = 12;

    static final int BINDING_TAG_13 = 13;

    static final int BINDING_TAG_14 = 14;

    static final int NETWORK_ADDRESS_TAG = 7;

    static final int BINDING_TAG_18 = 18;
    
    static final int HASH_MULTIPLIER = 31;
    
    /**
     * May carry a bracketed port suffix such as "host[135]"; stays null until a network address
     * binding is stored.
     */
    private String address;
    
    /**
     * Text built by toString; each add method sets it back to null so the next call rebuilds it.
     */
    private String cachedString = null;

    /**
     * Index of the last string binding nextAddress examined; -1 means the next call starts at
     * index 0.
     */
    private int cursor = -1;
    
    /**
     * Port appended to an address without brackets; -1 means no default, which getPort treats as
     * an error.
     */
    private int defaultPort = -1;
    
    /**
     * The number of string bindings in the object reference, including
     * the network address binding.
     */
    private int stringCount = 0;
    
    /**
     * The array should be no longer than MAX_BINDINGS
     */
    private int[] stringTowerIds = new int[MAX_BINDINGS];
    
    /**
     * The array should be no longer than MAX_BINDINGS
     */
    private String[] strings = new String[MAX_BINDINGS];

    /**
     * The number of security bindings in the object reference.
     */
    private int securityCount = 0;
    
    /**
     * The array should be no longer than MAX_BINDINGS
     */
    private int[] authnServices = new int[MAX_BINDINGS];
    
    /**
     * The array should be no longer than MAX_BINDINGS
     */
    private int[] authzServices = new int[MAX_BINDINGS];
    
    /**
     * The array should be no longer than MAX_BINDINGS
     */
    private String[] principals = new String[MAX_BINDINGS];

    /**
     * Built once by concatenation: each string binding contributes its tower id in hex and its
     * string, and each security binding contributes both service ids in hex and its principal.
     */
    public String toString()
    {
        if (cachedString != null)
            return cachedString;
        
        cachedString = decodeString("");
 
        for (int i = 0; i < stringCount; i++)
        {
            if (i != 0)
                cachedString += decodeString("");
        
            cachedString += decodeString("") +
                            Integer.toHexString(stringTowerIds[i]) +
                            decodeString("") +
                            strings[i] +
                            "";
        }
        
        cachedString += decodeString("");
        
        for (int i = 0; i < securityCount; i++)
        {
            if (i != 0)
                cachedString += decodeString("");
        
            cachedString += decodeString("") +
                            Integer.toHexString(authnServices[i]) +
                            decodeString("") +
                            Integer.toHexString(authzServices[i]) +
                            decodeString("") +
                            principals[i] +
                            "";
        }
        cachedString += "";

        return cachedString;
    }
    
    public boolean equals(Object o)
    {
        Connection c = (o instanceof Connection) ? (Connection)o : null;
        
        if (c == null)
            return false;
        
        // Only the address is compared, so connections with equal addresses but different bindings
        // are equal, matching hashCode.
        return (address == null) ? (c.address == null) : address.equals(c.address);
    }
    
    public int hashCode()
    {
        return (address == null) ? 0 : address.hashCode();
    }
    
    void rewind()
    {
        cursor = -1;
    }

    /**
     * Gets the address from the next network string binding in the object
     * reference. To start enumerating the list of possible addresses, call
     * rewind() and then nextAddress() until it returns null.
     */
    String nextAddress()
    {
        // Advancing before the scan makes a rewound cursor start at 0 and makes later calls resume
        // just past the binding returned last time.
        cursor++;

        // Scans the full capacity rather than stringCount; unused slots keep tower id 0, which
        // never equals NETWORK_ADDRESS_TAG.
        while (cursor < strings.length)
        {
            if (stringTowerIds[cursor] == NETWORK_ADDRESS_TAG)
            {
                String name = strings[cursor];

                // Drops the port suffix, so "host[135]" yields "host".
                int colon = name.indexOf("[");
                if (colon == -1)
                    return name;
                else
                    return name.substring(0, colon);
            }

            cursor++;
        }

        return null;
    }

    String getAddress()
    {
        return address;
    }
    
    /**
     *  Returns the host part of this connection's address.
     */
    String getHost()
    {
        // With no address there is no host.
        if (address == null)
            return null;
    
        int colon = address.indexOf("[");
        if (colon == -1)
            return address;
        else
            return address.substring(0, colon);
    }
    
    void setDefaultPort(int defaultPort)
    {
        this.defaultPort = defaultPort;
        
        if (address == null)
            return;
        
        int colon = address.indexOf("[");
        // The port is appended only when the address has no bracket, so with address "host" and
        // port 135 the address becomes "host[135]", while a later call with another port leaves
        // that address unchanged.
        if ((colon == -1) && (this.defaultPort != -1))
            address += "[" + this.defaultPort + "]";
    }
    
    /**
     *  Returns the port of this connection.
     */
    int getPort()
    {
        // Requires a non-null address; "host[1234]" parses the text between the brackets to 1234,
        // and an unbracketed address falls back to defaultPort.
        int colon = address.indexOf("[");
        if (colon == -1)
        {
            if (defaultPort == -1)
                throw new RuntimeException(decodeString("") + this);
            else
                return defaultPort;
        }
        int colon2 = address.indexOf("]");
        return Integer.parseInt(address.substring(colon+1, colon2));
    }
    
    Connection()
    {
    }
    
    void addSecurityBinding(int authnService, int authzService, String principal)
    {
        // Appends at index securityCount, which the last assignment increments.
        authnServices[securityCount] = authnService;
        authzServices[securityCount] = authzService;
        principals[securityCount++] = principal;
        cachedString = null;
    }
    
    void addStringBinding(int tower, String binding)
    {
        // Each network address binding replaces the current address, then receives the default
        // port if it lacks one.
        if (tower == NETWORK_ADDRESS_TAG)
        {
            address = binding;
            
            int colon = address.indexOf("[");
            if ((colon == -1) && (defaultPort != -1))
                address += "[" + defaultPort + "]";
        }
        stringTowerIds[stringCount] = tower;
        strings[stringCount++] = binding;
        cachedString = null;
    }
    
    Connection(UnmarshalStream in) throws IOException
    {
        // One tag string labels every section and field passed to the stream.
        String tag = decodeString("");
        
        in.beginSection(tag);
        // Both header shorts count 16-bit units, hence the doubling when they are turned into
        // stream positions below.
        int numEntries = in.readShort(tag, decodeString(""));
        int securityOffset = in.readShort(tag, decodeString(""));
        
        // Example: with position 10 after the header and securityOffset 20, stringEnd is 10 + 40 -
        // 3 = 47 and the loop below runs while position is under 45.
        int stringEnd = in.position + securityOffset * 2 - 3;
        int securityEnd = in.position + numEntries * 2 - 2;
        
        // read string bindings
        
        while (in.position < (stringEnd - 2))
        {
            in.beginSection(tag);
            stringTowerIds[stringCount] = in.readShort(tag, decodeString(""));
            strings[stringCount] = in.readWideCString(decodeString(""));
            
            if (stringTowerIds[stringCount] == NETWORK_ADDRESS_TAG && address == null)
            {
                // Leaves the cursor on the address binding, so nextAddress without a rewind
                // resumes after it.
                cursor = stringCount;
                address = strings[stringCount];
                
                if ((address.indexOf("[") == -1) && (defaultPort != -1))
                    address += "[" + defaultPort + "]";
            }
            
            stringCount++;
            
            // The check follows the increment, so at most 254 bindings of each kind are accepted.
            if (stringCount == MAX_BINDINGS)
                throw new RuntimeException(ErrorMessages.TOO_MANY_STRING_BINDINGS);
            
            in.endSection();
        }
        
        // Consumes the zero short that ends the string bindings, as write emits after them.
        in.readShort(tag, decodeString(""));
        
        // read security bindings
        
        while (in.position < (securityEnd - 2))
        {
            in.beginSection(tag);
            authnServices[securityCount] =
                in.readShort(tag, decodeString(""));
            authzServices[securityCount] =
                in.readShort(tag, decodeString(""));
            principals[securityCount] =
                in.readWideCString(decodeString(""));
            
            securityCount++;
            
            if (securityCount == MAX_BINDINGS)
                throw new RuntimeException(ErrorMessages.TOO_MANY_SECURITY_BINDINGS);
            
            in.endSection();
        }
        
        // Consumes the zero short ending the security bindings before closing the outer section.
        in.readShort(tag, decodeString(""));
        in.endSection();
    }
    
    /* Returns the number of bytes the marshaled string and security
     * bindings of this connection occupy.
     */
    int computeLength()
    {
        // Counts 16-bit units: a four-unit header, then per string binding one for the tower id,
        // its characters and a terminator, and per security binding two ids, the characters and a
        // terminator; one string "ab" alone gives 4 + 1 + 2 + 1 = 8.
        int size = HEADER_SIZE_4;
        
        for (int i = 0; i < stringCount; i++)
            size += 1 + strings[i].length() + 1;
        
        for (int i = 0; i < securityCount; i++)
            size += 2 + principals[i].length() + 1;
        
        return size;
    }
    
    /* Returns the number of bytes the marshaled string bindings of this
     * connection occupy, including the terminator.
     */
    private int computeStringLength()
    {
        int size = 0;
        
        for (int i = 0; i < stringCount; i++)
            size += 1 + strings[i].length() + 1;
        
        // Adds one unit for the zero short that ends the string bindings; a single string "ab"
        // gives 4 + 1 = 5.
        size += 1;
        
        return size;
    }
    
    void write(MarshalStream out) throws IOException
    {
        String tag = decodeString("");
        
        out.beginSection(tag);
        
        // Without string bindings only a 32-bit zero is written in place of the header and binding
        // lists.
        if (stringCount == 0)
        {
            out.writeUInt32(0L, tag, decodeString(""));
            out.endSection();

            return;
        }
        
        // The total is written two units short of computeLength, followed by the length of the
        // string section.
        out.writeInt16(computeLength() - 2, tag, decodeString(""));
        out.writeInt16(computeStringLength(), tag, decodeString(""));
            
        for (int i = 0; i < stringCount; i++)
        {
            out.beginSection(tag);
            out.writeInt16(stringTowerIds[i], tag, decodeString(""));
            // Each string is written with a trailing NUL character.
            out.writeUnicodeChars(strings[i] + "\0", decodeString(""));
            out.endSection();
        }
        
        out.writeInt16(0, tag, decodeString(""));
        
        for (int i = 0; i < securityCount; i++)
        {
            out.beginSection(tag);
            out.writeInt16(authnServices[i], tag, decodeString(""));
            out.writeInt16(authzServices[i], tag, decodeString(""));
            out.writeUnicodeChars(principals[i] + "\0", decodeString(""));
            out.endSection();
        }
        
        out.writeInt16(0, tag, decodeString(""));
        out.endSection();
    }
    
    /**
     * XORs each character with a five-value key cycling by index modulo 5; applying it twice
     * returns the input.
     */
    private static String decodeString(String input)
    {
        char[] a = input.toCharArray();
        int key[] = new int[5];
        for (int i = 0; i < key.length; i++)
        {
            switch (i % 5) 
            {
                case 0:
                    key[i] = 57;
                    break;
                case 1:
                    key[i] = 85;
                    break;
                case 2:
                    key[i] = 85;
                    break;
                case 3:
                    key[i] = 112;
                    break;
                default:
                    key[i] = 57;
                    break;
            }
        }
        for (int i = 0; i < a.length; i++)
            a[i] = (char)((int)a[i] ^ key[i % key.length]);
        return new String(a);
    }
}
