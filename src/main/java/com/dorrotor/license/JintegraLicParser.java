package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.m;
import net.n3.nanoxml.q;

class JintegraLicParser implements Checkable
{
    private JintegraCrypto crypto = null;
    private String licenseKey = "";
    private String licenseId = "";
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
                loaded = false;
            }
        }
        catch(Exception e)
        {
            JintegraHelpers.logError(e);
            throw new LicenseException(xorDecode(""));
        }
    }

    private void parseLicense(String filename, InputStream stream)
    {
        try
        {
            net.n3.nanoxml.g parser = q.a();
            parser.a(m.a(filename, stream));
            net.n3.nanoxml.e xml = (net.n3.nanoxml.e)parser.e();

            // parse the file
            Enumeration elements = xml.e();
            while(elements.hasMoreElements())
            {
                net.n3.nanoxml.e root = (net.n3.nanoxml.e)elements.nextElement();

                if(root.c().equals(xorDecode("")))
                {
                    licenseKey = root.o();
                    initCrypto(licenseKey);
                }
                if(root.c().equals(xorDecode("")))
                {
                    licenseId = root.o();
                    JintegraHelpers.register(licenseId);
                }
                if(root.c().equals(xorDecode("")))
                {
                    Enumeration licenseElements = root.e();
                    while(licenseElements.hasMoreElements())
                    {
                        net.n3.nanoxml.e element = (net.n3.nanoxml.e)licenseElements.nextElement();

                        if(element.c().equals(xorDecode("")))
                        {
                            registerEntry(element.o(), element.e(xorDecode(""), ""));
                        }
                        if(element.c().equals(xorDecode("")))
                        {
                            String serializer = element.o();
                            JintegraHelpers.serializedData = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto.decrypt(serializer)));
                        }
                        if(element.c().equals(xorDecode("")))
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

    private void parseProducts(net.n3.nanoxml.e root)
    {
        try
        {
            // put the licenses in the container
            SecureVector licenses = new SecureVector();
            Enumeration productLicenses = root.e();
            while(productLicenses.hasMoreElements())
            {
                net.n3.nanoxml.e productLicense =
                    (net.n3.nanoxml.e)productLicenses.nextElement();

                if(productLicense.c().equals(xorDecode("")))
                {
                    JintegraProductSpecificLicenseImpl license =
                        new JintegraProductSpecificLicenseImpl();
                    license.productVersion = licenseKey;
                    license.licenseDate = licenseId;

                    // read the 2 attributes
                    readProductFields(productLicense, license);

                    // read the extras
                    readProductExtras(productLicense, license);

                    // read the keyword and serial number
                    readOptionalFields(productLicense, license);

                    licenses.addChecked(this, license);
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
        name = crypto.decrypt(name);
        if(!vendor.equals(""))
        {
            vendor = crypto.decrypt(vendor);
        }
        CheckedValue value = new CheckedValue();
        StringTokenizer tokens = new StringTokenizer(name, "");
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

        Container.put(xorDecode(""), value);
    }

    private void initCrypto(String cryptoText)
    {
        JintegraConstants constants = new JintegraConstants();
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

    private void readProductFields(net.n3.nanoxml.e element,
                                   JintegraProductSpecificLicenseImpl license)
    {
        String productName = element.e(xorDecode(""), "");
        String vendorName = element.e(xorDecode(""), "");
        license.productName = productName;
        license.vendor = vendorName;
    }

    private void readProductExtras(net.n3.nanoxml.e productLicense,
                                   JintegraProductSpecificLicenseImpl license)
    {
        Enumeration extraFields = productLicense.e();
        while(extraFields.hasMoreElements())
        {
            net.n3.nanoxml.e extra = (net.n3.nanoxml.e)extraFields.nextElement();
            if(extra.c().equals(xorDecode("")))
            {
                String extraText = extra.o();
                license.parseLicense(crypto.decrypt(extraText));
            }
        }
    }

    private void readOptionalFields(net.n3.nanoxml.e productLicense,
                                    JintegraProductSpecificLicenseImpl license)
    {
        Enumeration extraFields = productLicense.e();
        while(extraFields.hasMoreElements())
        {
            net.n3.nanoxml.e extra = (net.n3.nanoxml.e)extraFields.nextElement();
            if(extra.c().equals(xorDecode("")))
            {
                String extraText = extra.o();
                license.keyword = crypto.decrypt(extraText);
            }
            if(extra.c().equals(xorDecode("")))
            {
                String extraText = extra.o();
                license.serialNumber = crypto.decrypt(extraText);
            }
        }
    }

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
