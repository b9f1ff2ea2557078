/*
 * Tests the java2com tool's command-line entry and its class analysis with JUnit 5. The nested
 * Sample, Sub, Events and Changes types are the input, and each is written as a jar whose one
 * entry carries the class's path. Some tests call Main in-process with System.out swapped, and
 * others start a separate JVM in the temporary directory and read its output streams. The
 * Hashtable that analyzeClasses returns, keyed by Class, feeds ClassInfo's header, wrapper and
 * name-mapping writers, and dispatch ids are checked directly through ClassInfo.getDispId.
 */
package com.lantelio.java2com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    /**
     * Sample.listener has this type, so analysing Sample also yields it, and its two overloads of
     * fired exercise the numbered renaming in saveNameMappings.
     */
    public interface Events extends java.util.EventListener {
        void fired(int code);
        void fired(String text);
    }

    /** A listener whose event wrapper needs no type code (those of int and String are blank hidden values). */
    public interface Changes extends java.util.EventListener {
        void changed();
    }

    /**
     * Input class: two constants that the field list leaves out, an int field that the test's
     * mappings rename to "", two interface-typed fields that pull Events and Runnable into the
     * analysis, and a run method that Sub overrides.
     */
    public static class Sample {
        public static final int MAX = 7;
        public static final String NAME = "s";
        public int count;
        public Events listener;
        public Runnable task;
        public void run() {}
    }

    /**
     * Overrides run so that the dispid test can compare an override with its base declaration.
     */
    public static class Sub extends Sample {
        public void run() {}
    }

    /**
     * JUnit gives each test a fresh temporary directory, and every jar, settings file and output
     * file goes there.
     */
    @TempDir Path dir;

    static String sampleJar(Path dir) throws Exception {
        return jarOf(dir, Sample.class);
    }

    /** A jar whose one entry is named as the class is: the blank suffix of Main:152 takes the whole name. */
    static String jarOf(Path dir, Class c) throws Exception {
        // For Sample this is Sample.jar inside dir.
        File jar = dir.resolve(c.getSimpleName() + ".jar").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            // The entry name is the binary name with dots as slashes, for example
            // com/lantelio/java2com/MainTest$Sample, and it is written with no content.
            zip.putNextEntry(new ZipEntry(c.getName().replace('.', '/')));
        }
        return jar.getPath();
    }

    /**
     * Runs Main in a child JVM whose classpath joins the code-source locations of Main and of this
     * test, with headless AWT and cwd as the working directory; any exit code but 0 fails the
     * test, and the finished Process is returned so that callers can read stdout and stderr.
     */
    static Process run(Path cwd, String arg) throws Exception {
        // java.home plus /bin/java picks the same JVM that runs the tests.
        String cp = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                + new File(MainTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp", cp,
                Main.class.getName(), arg).directory(cwd.toFile()).start();
        assertEquals(0, p.waitFor());
        return p;
    }

    @Test
    void twoArgumentsPrintTheHelp() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes everything main prints reach the buffer before it is read; the finally
        // below restores the real stream even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[] {"a", "b"});
        } finally {
            System.setOut(old);
        }
        assertEquals(System.lineSeparator(), out.toString()); // the help text is hidden, so blank
    }

    @Test
    void aMissingSettingsFileIsReported() throws Exception {
        // The settings file named here does not exist in dir; the report is one line on stderr,
        // nothing goes to stdout, and the process still exits 0.
        Process p = run(dir, "missing.xml");
        assertEquals(System.lineSeparator(), new String(p.getErrorStream().readAllBytes()));
        assertEquals("", new String(p.getInputStream().readAllBytes()));
    }

    @Test
    void batchRunReadsTheSettingsAndWritesTheTypeLibrary() throws Exception {
        // SettingsTest shows that the six children are taken by position: a gives the classes
        // (here the jar path), b the typelib element, c saveOnExit, d the mappings, e the uuids
        // and f the classpath (here dir).
        Files.writeString(dir.resolve("s.xml"), "<?xml version=\"1.0\"?>\n<s>\n<a>" + sampleJar(dir) + "</a>\n<b n=\"x\"/>\n"
                + "<c></c>\n<d>\n</d>\n<e></e>\n<f>" + dir + "</f>\n</s>\n");
        // The failure to open the IDL file shows up as text on stdout while the process still
        // exits 0.
        String out = new String(run(dir, "s.xml").getInputStream().readAllBytes());
        // analysed, then the IDL file is opened under the typelib name and directory, whose attribute names are hidden
        assertTrue(out.contains("java.io.FileNotFoundException: null" + File.separator + "null"), out);
    }

    @Test
    void generateWritesTheIdlUpToTheIidFile() throws Exception {
        // writeTypeLibrary writes the IDL file "lib" into dir and then fails while opening the IID
        // file in the same directory, so both the exception and the partial IDL can be checked.
        String jar = sampleJar(dir);
        FileNotFoundException e = assertThrows(FileNotFoundException.class,
                () -> Main.writeTypeLibrary(dir.toString(), jar, "lib", null, new Hashtable()));
        assertTrue(e.getMessage().startsWith(dir.toString()), e.getMessage()); // the IID file's name is hidden
        String idl = Files.readString(dir.resolve("lib"));
        assertTrue(idl.contains(Main.typelibUuid));
        // Interface names are built from the binary name in camel case:
        // com.lantelio.java2com.MainTest$Sample becomes ComLantelioJava2comMainTestSample.
        assertTrue(idl.contains("ComLantelioJava2comMainTestSample") && idl.contains("ComLantelioJava2comMainTestEvents"), idl);
    }

    /** The files under dir that this process holds open (Linux's /proc). */
    static List<Path> openFiles(Path dir) throws Exception {
        // Each entry in /proc/self/fd is a symbolic link to whatever that descriptor has open, and
        // only targets under dir are kept; on systems without /proc the directory stream throws.
        List<Path> open = new ArrayList<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                Path target = Files.readSymbolicLink(fd);
                if (target.startsWith(dir)) open.add(target);
            }
        }
        return open;
    }

    @Test
    void wrapperFilesAreClosedOnceWritten() throws Exception {
        // Analyses a jar of Changes alone and takes its ClassInfo from the result, keyed by the
        // Class object.
        ClassInfo events = (ClassInfo) Main.analyzeClasses(jarOf(dir, Changes.class), null, "lib", new Hashtable()).get(Changes.class);
        // toRealPath makes the prefix match the resolved paths that /proc links name, even when
        // the temporary directory sits under a symbolic link.
        Path out = Files.createDirectory(dir.resolve("out")).toRealPath();
        events.writeWrapperFile(null, out.toString());
        try (Stream<Path> files = Files.list(out)) {
            assertEquals(2, files.count()); // the interface's wrapper and its event wrapper
        }
        // An empty list means that the streams for both wrapper files were closed after writing.
        assertEquals(List.of(), openFiles(out));
    }

    /**
     * Analyses the Sample jar under typelib name "lib"; the caller's mappings table is read by the
     * analysis and filled by saveNameMappings.
     */
    static Hashtable analyze(Path dir, Hashtable mappings) throws Exception {
        return Main.analyzeClasses(sampleJar(dir), null, "lib", mappings);
    }

    @Test
    void classInfoMapsNamesFieldsMethodsAndEvents() throws Exception {
        Hashtable mappings = new Hashtable();
        // A key of "class " plus the binary name renames the IDL class; a field name mapped to ""
        // drops that field.
        mappings.put("class " + Sample.class.getName(), "Renamed");
        mappings.put("count", "");
        Hashtable classes = analyze(dir, mappings);
        assertEquals(3, classes.size()); // Sample and the types of its fields, Events and Runnable
        ClassInfo sample = (ClassInfo) classes.get(Sample.class), events = (ClassInfo) classes.get(Events.class);
        assertEquals("Renamed", sample.getIdlClassName());
        assertFalse(sample.isInterface());
        assertEquals("[listener, task]", names(sample.getFields())); // MAX and NAME are constants, count mapped to ""
        assertTrue(events.isInterface());
        assertNull(events.getIdlClassName());
        assertEquals("ComLantelioJava2comMainTestEvents", events.getIdlInterfaceName());
        // A Method's toString looks like "public abstract void
        // com.lantelio.java2com.MainTest$Events.fired(int)"; the regex strips the modifiers and
        // the declaring type, leaving fired(int).
        assertEquals("[fired(int), fired(java.lang.String)]", events.getMethods().toString().replaceAll("public abstract void [\\w.$]+\\.", ""));

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // All three headers are written into one buffer, and the lines are counted by splitting on
        // newlines.
        events.writeInterfaceHeader(new PrintStream(header, true));
        ((ClassInfo) classes.get(Runnable.class)).writeInterfaceHeader(new PrintStream(header, true));
        sample.writeInterfaceHeader(new PrintStream(header, true));
        assertEquals(5, header.toString().split("\n").length); // events: interface + source; Runnable: 1; class: interface + coclass

        // saveNameMappings stores each Method's toString against its IDL name; the second overload
        // gets a numeric suffix, so the two become fired and fired2.
        events.saveNameMappings();
        assertEquals("fired", mappings.get(events.getMethods().get(0).toString()));
        assertEquals("fired2", mappings.get(events.getMethods().get(1).toString()));

        // The IID is kept as a string so that it can be compared with one from a separate second
        // analysis run on the now-filled mappings.
        String iid = sample.getIid().toString();
        assertEquals(iid, ((ClassInfo) analyze(dir, mappings).get(Sample.class)).getIid().toString()); // from the uuid cache
    }

    @Test
    void dispidsAreSharedByOverridesAndCountedForInterfaces() throws Exception {
        Method base = Sample.class.getMethod("run"), sub = Sub.class.getMethod("run");
        // An override and the method it overrides share one dispid, which lies above
        // CLASS_METHOD_ID_BASE.
        int id = ClassInfo.getDispId(sub);
        assertEquals(id, ClassInfo.getDispId(base));
        assertTrue(id > ClassInfo.CLASS_METHOD_ID_BASE);
        // Asking twice for the same interface method gives consecutive ids, for example base+3 and
        // then base+4, and the high 16 bits always equal INTERFACE_METHOD_ID_BASE.
        int first = ClassInfo.getDispId(Events.class.getMethod("fired", int.class));
        assertEquals(first + 1, ClassInfo.getDispId(Events.class.getMethod("fired", int.class)));
        assertEquals(ClassInfo.INTERFACE_METHOD_ID_BASE, first & 0xffff0000);
    }

    /**
     * Sorts the member names so that the assertion does not depend on the order in which
     * reflection returns fields.
     */
    private static String names(java.util.Vector members) {
        java.util.Vector names = new java.util.Vector();
        for (Object m : members) names.add(((java.lang.reflect.Member) m).getName());
        java.util.Collections.sort(names);
        return names.toString();
    }
}
