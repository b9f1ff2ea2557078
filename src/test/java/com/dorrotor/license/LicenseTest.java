/*
 * Runs the licence tool's commands and the runtime's licence checks where no licence is installed,
 * and checks that each path refuses. The tool prints only fixed lines, the manager and record
 * throw, keys of the wrong shape are rejected, and the parser accepts well-formed licence XML
 * while the manager still yields no record.
 */
package com.dorrotor.license;

import static org.junit.jupiter.api.Assertions.*;

import com.lantelio.jintegra.Version;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The licence code's texts, command words, tag and key names are blank hidden strings: "" here too.
class LicenseTest
{
    /**
     * Runs the tool with System.err captured, restoring it even when main throws, and turns
     * platform line ends into \n so the expected strings match on any system.
     */
    private static String tool(String... args)
    {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try
        {
            JintegraLicenseTool.main(args);
        }
        finally
        {
            System.setErr(err);
        }
        return out.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    void toolBranchesPrintAndReturn()
    {
        assertEquals("\n", tool());                              // usage
        String v = Version.getVersion();
        assertEquals(v + "\n\n\n\n", tool(""));                   // list: version, no licence entry found
        assertEquals(v + "\nx.jar\nx.jar\n\n", tool("", "x.jar")); // list for a named jar: not found
        assertEquals("remove\n\n", tool("remove"));               // unknown command
    }

    @Test
    void runtimeCheckRefuses()
    {
        // The factory finds no licence for the tool's class and yields null.
        assertNull(LicenseFactory.getLicense(JintegraLicenseTool.class));
        LicenseManager lm = LicenseManagerFactory.createManager("");
        assertTrue(lm instanceof JintegraLicenseManager);
        assertNull(LicenseManagerFactory.createManager("other"));
        assertThrows(NoClassDefFoundError.class, lm::loadLicense); // the licence resource's class name is blank

        StringBuffer good = new StringBuffer(), bad = new StringBuffer();
        LicenseRecord lr = new LicenseRecord();
        // Checking before setTargetAndMethod throws; so does a check with the first flag false,
        // and one after an empty licence list is stored in the Container.
        assertThrows(LicenseException.class, () -> lr.check(true, good, bad));
        JintegraLicenseChecker checker = new JintegraLicenseChecker();
        lr.setTargetAndMethod(checker, "doCheck");
        assertThrows(LicenseException.class, () -> lr.check(false, good, bad));
        Container.put("", new SecureVector());                    // an empty licence list
        assertThrows(LicenseException.class, () -> lr.check(true, good, bad));
        assertFalse(checker.stackFrames.isEmpty());                // doCheck ran: no licence to fall back on
    }

    @Test
    void licenseKeyVerifyRejectsMalformedKeys() throws Exception
    {
        // A three-character key is refused; the next differs from the accepted 21-character key
        // only in its last character and is refused too.
        assertThrows(IllegalArgumentException.class, () -> new LicenseKey("ABC", "secret"));
        assertThrows(IllegalArgumentException.class, () -> new LicenseKey("AAAAAAAAAAAAAAAAAAAA1", "secret"));
        LicenseKey key = new LicenseKey("AAAAAAAAAAAAAAAAAAAAA", "secret");
        // A key of the right shape still fails verify and yields no product name.
        assertFalse(key.verify());
        assertNull(key.getProductName());
    }

    /**
     * Writes the XML to a file and parses it from that file's stream, giving the file URL as the
     * source.
     */
    private static void load(Path file, String xml) throws Exception
    {
        Files.write(file, xml.getBytes("UTF-8"));
        try (InputStream in = Files.newInputStream(file))
        {
            new JintegraLicParser().load(file.toUri().toURL().toString(), in);
        }
    }

    @Test
    void parserReadsOwnLicenceAndLoadRefuses(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("licence.xml");
        // An unclosed root element makes the parser throw.
        assertThrows(LicenseException.class, () -> load(file, "<licence><key>k</key>"));
        // an element named "" meets the blank tag names: refused
        assertThrows(LicenseException.class, () -> load(file, "<licence><key>k</key>< /></licence>"));
        load(file, "<licence>\n <key>k</key>\n <id>1</id>\n <products><product name=\"p\">00</product></products>\n</licence>");
        // Loading well-formed XML succeeds, yet a manager built afterwards still throws instead of
        // giving a record.
        assertThrows(LicenseException.class, () -> new JintegraLicenseManager().getLicenseRecord());
    }
}
