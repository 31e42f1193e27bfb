/*
 * Reads and writes the whole text content of one file, and reports I/O failures as warnings
 * through the app log instead of throwing.
 */
package com.altero.pugpigbolt.io;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class TextStore {

    private final File file;

    public TextStore(File file) {
        this.file = file;
    }

    /**
     * A missing file reads as an empty string; on a read error, the text gathered so far is
     * returned.
     */
    public String read() {
        if (!file.exists()) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();

        //read up to 1M chars at a time
        char[] chunk = new char[1024*1024];
        int bytesRead = -1;

        try (FileInputStream fis = new FileInputStream(file); InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
            // read returns -1 at the end of the stream, which stops the loop; each chunk is
            // appended only up to the count actually read.
            while ((bytesRead = isr.read(chunk)) > 0) {
                stringBuilder.append(String.copyValueOf(chunk, 0, bytesRead));
            }
        } catch (Exception e) {
            App.getLog().w("read error: %s (%s)", e.getLocalizedMessage(), file.getPath());
        }
        return stringBuilder.toString();
    }

    /**
     * Creates the parent directory first, then replaces the file's whole content, because
     * FileWriter here opens without append.
     */
    public void write(String string) {
        try {
            FileUtils.createDirectoryAtPath(file.getParent(),true);
            try (FileWriter fw = new FileWriter(file); BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(string);
            }
        } catch (Exception e) {
            App.getLog().w("write error: %s (%s)", e.getLocalizedMessage(), file.getPath());
        }
    }
}
