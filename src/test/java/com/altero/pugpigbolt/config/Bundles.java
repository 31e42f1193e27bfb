package com.altero.pugpigbolt.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the content server would publish as config bundle <version>: the stock bundle under
 * "bundle/", with that version in config.json and its own app_name in strings.xml.
 */
final class Bundles {

    private Bundles() {
    }

    static byte[] zip(int version) throws IOException {
        File stock = new File("src/main/assets/bundle");
        String[] names = stock.list();
        Arrays.sort(names);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                byte[] data = Files.readAllBytes(new File(stock, name).toPath());
                if (name.equals("config.json")) {
                    data = new String(data, StandardCharsets.UTF_8).replaceFirst("\"version\": *\\d+", "\"version\": " + version).getBytes(StandardCharsets.UTF_8);
                } else if (name.equals("strings.xml")) {
                    data = new String(data, StandardCharsets.UTF_8).replaceFirst("name=\"app_name\">[^<]*<", "name=\"app_name\">" + appName(version) + "<").getBytes(StandardCharsets.UTF_8);
                }
                zip.putNextEntry(new ZipEntry("bundle/" + name));
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String appName(int version) {
        return "Altero News " + version;
    }
}
