/*
 * Extracts a zip stream into a target directory entry by entry, returning true only when the whole
 * stream was read without an IOException or OutOfMemoryError. Each entry name is joined to the
 * target with FileUtils.appendPath and checked by canonical path. It is then created as a
 * directory or written as a file.
 */
package com.altero.pugpigbolt.util;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
    public static boolean unzip(@NonNull InputStream is, @NonNull String targetDirectory) {
        boolean success = false;
        try {
            // The canonical form resolves '..' and links, so the containment test below compares
            // real locations.
            final String targetPath = new File(targetDirectory).getCanonicalPath();
            byte[] buffer = new byte[4096];
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();

                // Normalise Windows-style path separators
                fileName = fileName.replace("\\", "/");

                String localPath = FileUtils.appendPath(targetDirectory, fileName);

                String canonicalLocalPath = new File(localPath).getCanonicalPath();
                // Entries whose canonical path is neither the target nor inside it, such as ../x,
                // are logged and skipped instead of written.
                if (canonicalLocalPath.equals(targetPath)
                        || canonicalLocalPath.startsWith(targetPath + File.separator)) {
                    // A name ending in '/' is a directory entry. For a file, parent directories
                    // are created first because an entry may arrive before its folder.
                    if (!localPath.endsWith("/")) {
                        String targetDir = new File(localPath).getParent();
                        if (targetDir != null) {
                            FileUtils.createDirectoryAtPath(targetDir, true);
                        }

                        OutputStream fos = new FileOutputStream(localPath);
                        // ZipInputStream.available reports 0 once the current entry is exhausted,
                        // and a non-positive read also ends the loop.
                        while (zis.available() > 0) {
                            int r = zis.read(buffer, 0, buffer.length);
                            if (r > 0) {
                                fos.write(buffer, 0, r);
                            } else {
                                break;
                            }
                        }
                        fos.flush();
                        fos.close();
                    } else {
                        FileUtils.createDirectoryAtPath(localPath, true);
                    }
                } else {
                    App.getLog().d("Unzip failed - file outside sandbox %s", localPath);
                }

                zis.closeEntry();
                ze = zis.getNextEntry();
            }
            zis.close();
            success = true;
        } catch (IOException | OutOfMemoryError err) {
            App.getLog().d("Exception unzipping %s: %s", targetDirectory, err);
        }

        if (success == false) {
            App.getLog().d("Unzip failed: %s", targetDirectory);
        }
        return success;
    }
}
