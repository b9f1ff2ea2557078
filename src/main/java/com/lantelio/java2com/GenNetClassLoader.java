package com.lantelio.java2com;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes that java2com analyses: through the loader made from the
 * user's class path once there is one, else through the tool's own loader.
 */
class GenNetClassLoader {
    /** Control-flow flags of the tool's code; 0 on every real path. */
    static int controlFlag;
    static int flowFlag;

    private static ClassLoader loader;

    static Class getClassForName(String name) throws ClassNotFoundException {
        if (loader == null) {
            // Before createClassLoader runs, names resolve through this class's own loader.
            return Class.forName(name);
        }
        // true initialises the class, so its static initialisers run on loading.
        return Class.forName(name, true, loader);
    }

    /**
     * Makes a new loader over the given jar files and directories, and makes it
     * the current thread's context loader.
     */
    static void createClassLoader(String[] classpath) {
        URL[] urls = new URL[classpath.length];
        try {
            for (int i = 0; i < classpath.length; i++) {
                // toURI escapes characters such as spaces, and an existing directory's URL ends in
                // '/', which URLClassLoader needs to read it as a directory.
                urls[i] = new File(classpath[i]).toURI().toURL();
            }
        }
        catch (MalformedURLException e) {
            throw new IllegalArgumentException(e.toString());
        }
        // The tool's own loader is the parent, so classes it can see are found there first.
        loader = new URLClassLoader(urls, GenNetClassLoader.class.getClassLoader());
        // Each call replaces the loader; classes loaded earlier keep the loader that loaded them.
        ThreadContextLoader.setContextClassLoader(loader);
    }
}
