package com.lantelio.java2com;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows directories and the files whose name ends with the given extension.
 */
class ExtensionFileFilter extends FileFilter {
    private String description;
    private String extension;

    ExtensionFileFilter(String description, String extension) {
        this.description = description;
        // Lower-cased once, and the file name too, so ".JAR" matches ".jar".
        this.extension = extension.toLowerCase();
    }

    public boolean accept(File file) {
        // Directories always pass, so the chooser can still move between folders.
        return file.isDirectory() || file.getName().toLowerCase().endsWith(extension);
    }

    public String getDescription() {
        return description;
    }
}
