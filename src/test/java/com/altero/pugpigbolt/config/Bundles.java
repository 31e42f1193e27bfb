package com.altero.pugpigbolt.config;

import android.content.Context;

import com.altero.pugpigbolt.util.ZipUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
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

    /**
     * Entries are sorted because File.list gives no order, so the zip bytes are the same on every
     * run. The relative path resolves against the working directory. If that folder is missing,
     * names is null and the sort throws.
     */
    static byte[] zip(int version) throws IOException {
        File stock = new File("src/main/assets/bundle");
        String[] names = stock.list();
        Arrays.sort(names);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                byte[] data = Files.readAllBytes(new File(stock, name).toPath());
                if (name.equals("config.json")) {
                    // Only the first "version" key is rewritten. For example, with version 3,
                    // "version": 1 becomes "version": 3.
                    data = new String(data, StandardCharsets.UTF_8).replaceFirst("\"version\": *\\d+", "\"version\": " + version).getBytes(StandardCharsets.UTF_8);
                } else if (name.equals("strings.xml")) {
                    // For version 3 the app name becomes "Altero News 3". This lets a test tell a
                    // downloaded bundle's strings from the stock ones.
                    data = new String(data, StandardCharsets.UTF_8).replaceFirst("name=\"app_name\">[^<]*<", "name=\"app_name\">" + appName(version) + "<").getBytes(StandardCharsets.UTF_8);
                }
                // The "bundle/" prefix makes unzipping into bundles/<version>/ produce
                // bundles/<version>/bundle.
                zip.putNextEntry(new ZipEntry("bundle/" + name));
                zip.write(data);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Bundle <version> as an earlier run left it: downloaded and marked as the active one, on a
     * device past its sandbox reset. Returns its "bundle/" folder.
     */
    static File install(int version) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "bundles/" + version + "/bundle");
        // The target is bundles/<version>/, the parent of dir, because every entry already starts
        // with "bundle/".
        if (!ZipUtils.unzip(new ByteArrayInputStream(zip(version)), dir.getParent() + "/")) {
            throw new IOException("bundle " + version + " did not unzip");
        }
        // With the done marker present, the start does not run the first-start sandbox reset over
        // the files folder.
        new File(context.getFilesDir(), "PugpigBoltSandboxReset.done").createNewFile();
        context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE).edit()
                .putInt("com.altero.pugpigbolt.activeConfigurationVersion", version).commit();
        return dir;
    }

    /** Replaces the first match of the pattern in the installed bundle's config.json. */
    static void editConfig(File bundle, String regex, String replacement) throws IOException {
        File config = new File(bundle, "config.json");
        String json = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // If the pattern matches nothing, the file is rewritten unchanged and no error is raised.
        Files.write(config.toPath(), json.replaceFirst(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }

    static String appName(int version) {
        return "Altero News " + version;
    }
}
