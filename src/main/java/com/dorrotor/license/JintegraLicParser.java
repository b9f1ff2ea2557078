/*
 * Reads an XML license document and spreads its contents into shared stores. load parses at most
 * once per class; parseLicense walks the top-level children, builds the decryption key from the
 * key element, records the id, and sends the nested license entries to registerEntry, the
 * serialized-data decode or parseProducts. Most element text is passed through crypto.decrypt, so
 * the key element must come before any encrypted element in document order. Each failure is logged
 * and rethrown as LicenseException.
 */
package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

class JintegraLicParser implements Checkable
{
    /**
     * Null until initCrypto runs; any decrypt before then throws NullPointerException, which the
     * catch blocks turn into LicenseException.
     */
    private JintegraCrypto crypto = null;
    /**
     * Kept after parsing because parseProducts copies it into every product license.
     */
    private String licenseKey = "";
    private String licenseId = "";
    /**
     * Static, so it is shared by all instances: once one parse succeeds, later load calls on any
     * instance skip parsing.
     */
    private static boolean loaded = true;

    protected JintegraLicParser()
    {
    }


    protected void load(String filename, InputStream stream)
    {
        try
        {
            // the license file is only parsed once
            if(loaded)
            {
                parseLicense(filename, stream);
                // Cleared only after parseLicense returns, so a failed parse leaves the flag set
                // and a later call tries again.
                loaded = false;
            }
        }
        catch(Exception e)
        {
            JintegraHelpers.logError(e);
            // parseLicense already logs and wraps its own errors, so a parse failure is logged
            // twice and rewrapped here.
            throw new LicenseException(xorDecode(""));
        }
    }

    private void parseLicense(String filename, InputStream stream)
    {
        try
        {
            IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
            IXMLReader reader = new StdXMLReader(stream);
            reader.setSystemID(filename);
            parser.setReader(reader);
            // parse() returns the document root; only its direct children are inspected below.
            IXMLElement xml = (IXMLElement)parser.parse();

            // parse the file
            Enumeration elements = xml.enumerateChildren();
            while(elements.hasMoreElements())
            {
                IXMLElement root = (IXMLElement)elements.nextElement();

                if(root.getName().equals(xorDecode("")))
                {
                    licenseKey = root.getContent();
                    // The key element has to be seen first: every decrypt below depends on the
                    // crypto object this builds.
                    initCrypto(licenseKey);
                }
                if(root.getName().equals(xorDecode("")))
                {
                    licenseId = root.getContent();
                    // The id is also stored on the parser, because parseProducts copies it into
                    // each product license.
                    JintegraHelpers.register(licenseId);
                }
                if(root.getName().equals(xorDecode("")))
                {
                    Enumeration licenseElements = root.enumerateChildren();
                    while(licenseElements.hasMoreElements())
                    {
                        IXMLElement element = (IXMLElement)licenseElements.nextElement();

                        if(element.getName().equals(xorDecode("")))
                        {
                            registerEntry(element.getContent(), element.getAttribute(xorDecode(""), ""));
                        }
                        if(element.getName().equals(xorDecode("")))
                        {
                            String serializer = element.getContent();
                            // The content is decrypted, passed through two conversions, and the
                            // result replaces the shared serializedData field.
                            JintegraHelpers.serializedData = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto.decrypt(serializer)));
                        }
                        if(element.getName().equals(xorDecode("")))
                        {
                            parseProducts(element);
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            JintegraHelpers.logError(ex);
            throw new LicenseException(xorDecode(""));
        }
    }

    private void parseProducts(IXMLElement root)
    {
        try
        {
            // put the licenses in the container
            SecureVector licenses = new SecureVector();
            Enumeration productLicenses = root.enumerateChildren();
            while(productLicenses.hasMoreElements())
            {
                IXMLElement productLicense =
                    (IXMLElement)productLicenses.nextElement();

                if(productLicense.getName().equals(xorDecode("")))
                {
                    JintegraProductSpecificLicenseImpl license =
                        new JintegraProductSpecificLicenseImpl();
                    // These two fields take values from the parser state, not from the product
                    // element, so the key and id elements must come before the products element.
                    license.productVersion = licenseKey;
                    license.licenseDate = licenseId;

                    // read the 2 attributes
                    readProductFields(productLicense, license);

                    // read the extras
                    readProductExtras(productLicense, license);

                    // read the keyword and serial number
                    readOptionalFields(productLicense, license);

                    // Only children whose name matches become licenses; any other child is skipped
                    // without error.
                    licenses.addElement(this, license);
                }
            }

            Container.put(xorDecode(""), licenses);
        }
        catch(Exception ex)
        {
            JintegraHelpers.logError(ex);
            throw new LicenseException(xorDecode(""));
        }
    }


    //------------------------------------------------------------------------


    private void registerEntry(String name, String vendor)
    {
        // The vendor attribute defaults to an empty string and is decrypted only when present, so
        // a missing vendor stays empty rather than going through decrypt.
        name = crypto.decrypt(name);
        if(!vendor.equals(""))
        {
            vendor = crypto.decrypt(vendor);
        }
        CheckedValue value = new CheckedValue();
        StringTokenizer tokens = new StringTokenizer(name, "");
        // Counts tokens from 1: token 1 fills provider, token 2 fills name, and tokens 3 and up
        // are read but dropped; with fewer tokens the unfilled fields keep their defaults.
        int i = 1;

        // the first token is the provider, the second the name
        while(tokens.hasMoreTokens())
        {
            String token = tokens.nextToken();
            if(i == 1)
                value.provider = token;
            else if(i == 2)
                value.name = token;

            i++;
        }
        value.vendor = vendor;

        // The stored value is built from this single entry, so registering a second entry calls
        // put again with a new object.
        Container.put(xorDecode(""), value);
    }

    private void initCrypto(String cryptoText)
    {
        JintegraConstants constants = new JintegraConstants();
        // The key is seven constant lookups, then a fixed separator, then the license key text,
        // joined in this order; changing the order or any part changes the key, and nothing
        // already encrypted will decrypt.
        String key = new StringBuffer().
            append(constants.getValue(xorDecode(""), this)).
			append(constants.getValue(xorDecode(""), this)).
			append(constants.getValue(xorDecode(""), this)).
			append(constants.getValue(xorDecode(""), this)).
			append(constants.getValue(xorDecode(""), this)).
			append(constants.getValue(xorDecode(""), this)).
			append(constants.getValue(xorDecode(""), this)).
			append(xorDecode("")).
			append(cryptoText).toString();

        crypto = new JintegraCrypto(key);
    }

    private void readProductFields(IXMLElement element,
                                   JintegraProductSpecificLicenseImpl license)
    {
        // Both attributes default to an empty string when absent, so a product never gets null for
        // these fields.
        String productName = element.getAttribute(xorDecode(""), "");
        String vendorName = element.getAttribute(xorDecode(""), "");
        license.productName = productName;
        license.vendor = vendorName;
    }

    private void readProductExtras(IXMLElement productLicense,
                                   JintegraProductSpecificLicenseImpl license)
    {
        Enumeration extraFields = productLicense.enumerateChildren();
        while(extraFields.hasMoreElements())
        {
            IXMLElement extra = (IXMLElement)extraFields.nextElement();
            if(extra.getName().equals(xorDecode("")))
            {
                String extraText = extra.getContent();
                // Called once for each matching child, so a product with several extras passes
                // each decrypted text to parseLicense in document order.
                license.parseLicense(crypto.decrypt(extraText));
            }
        }
    }

    private void readOptionalFields(IXMLElement productLicense,
                                    JintegraProductSpecificLicenseImpl license)
    {
        Enumeration extraFields = productLicense.enumerateChildren();
        while(extraFields.hasMoreElements())
        {
            IXMLElement extra = (IXMLElement)extraFields.nextElement();
            // A second matching child overwrites the earlier keyword; the serial number below
            // follows the same rule.
            if(extra.getName().equals(xorDecode("")))
            {
                String extraText = extra.getContent();
                license.keyword = crypto.decrypt(extraText);
            }
            if(extra.getName().equals(xorDecode("")))
            {
                String extraText = extra.getContent();
                license.serialNumber = crypto.decrypt(extraText);
            }
        }
    }

    /**
     * XORs each character with a five-character key that repeats by position: index 6 uses key[1]
     * and index 7 uses key[2]. XOR undoes itself, so applying the method twice returns the
     * original text.
     */
    static private String xorDecode(String source) 
    {
        final char[] key = new char[] {'u', 'b',
                    '\\', 'J', '{'};
        char[] charArray = source.toCharArray();
        for (int i = 0, n = charArray.length; i < n; i++) 
        {
            charArray[i] = (char) (charArray[i] ^ key[i % key.length]);
        }
        return new String(charArray);
    }

}
