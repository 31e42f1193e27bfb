package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Path-based file helpers; writing and directory creation use the File extensions in File.kt.
 */
public class FileUtils {

    /**
     * Joins with one "/" and keeps the component as given, e.g. ("/a/", "b/c/") gives "/a/b/c/".
     */
    public static String appendPath(String path, String component) {
        // An empty path gives "/" followed by the component.
        return path.endsWith("/") ? path + component : path + "/" + component;
    }

    public static boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

    public static void removeItemAtPath(String path) {
        removeItemAtPath(new File(path));
    }

    /**
     * Removes a file, or a directory with everything in it.
     */
    public static void removeItemAtPath(File file) {
        // listFiles gives null for a plain file or an unreadable directory; then only the item
        // itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeItemAtPath(child);
            }
        }
        // The result of delete is not checked, so the item may still exist afterwards.
        file.delete();
    }

    /**
     * Replaces the file's content atomically; a failed write is logged and leaves the old file.
     */
    public static void writeToFile(byte[] data, String path) {
        try {
            FileKt.writeAtomically(new File(path), data);
        } catch (Exception e) {
            App.getLog().w("write error: %s (%s)", e.getLocalizedMessage(), path);
        }
    }

    /**
     * A file: URL whose getPath() is the path as given (not percent-encoded).
     */
    public static URL fileURLWithPath(String path) {
        try {
            return new URL("file", "", path);
        } catch (MalformedURLException e) {
            // Null when the URL cannot be built.
            return null;
        }
    }

    public static void createDirectoryAtPath(String path, boolean withIntermediateDirectories) {
        File directory = new File(path);
        if (withIntermediateDirectories) {
            FileKt.createDirectoriesWithIntermediatesAndFileReplacement(directory);
        } else {
            // mkdir creates only the last directory; no parent is made, and a failure is not
            // reported.
            directory.mkdir();
        }
    }
}
