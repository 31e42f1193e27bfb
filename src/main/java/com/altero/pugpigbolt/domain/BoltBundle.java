/*
 * Locates and loads the files of an app bundle, which lives either in the APK assets (version 0)
 * or in a downloaded folder under the app's files directory (any other version). Each lookup tries
 * the selected locale subfolder first and then the bundle root, so localeTag must be set by
 * resolveLocale before any path is resolved. The resolved paths feed text reading, fonts, images,
 * web view URLs and srcset strings. validate checks that the strings, configuration and themes can
 * all be loaded.
 */
package com.altero.pugpigbolt.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.LocaleListCompat;

import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.io.TextStoreAssets;
import com.altero.pugpigbolt.net.DownloaderUtils;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Node;

public class BoltBundle {

    /**
     * Static, so one instance can be reached from anywhere in the process.
     */
    public static BoltBundle activeBundle;

    /**
     * Zero selects the APK assets; any other value selects bundles/<version>/bundle/ under the
     * files directory.
     */
    public int version;

    /**
     * Lowercase folder name such as "en-gb" chosen by setLocale; it is the first directory tried
     * in every lookup.
     */
    public String localeTag;

    /**
     * Can be null when the device locale list gives no match; the log line in setLocale guards for
     * that.
     */
    public Locale preferredLocale;

    public BoltBundle(int version){
        this.version = version;
        // The locale is set at construction, so localeTag is set before any path resolution in
        // this object.
        resolveLocale();
    }

    /**
     * Picks the bundle's locale folder that best matches the device's locales; called again when
     * they change.
     */
    public void resolveLocale() {
        // Lists the bundle's folder names, then matches them against the device locales; the
        // result lands in localeTag and preferredLocale.
        setLocale(getSupportedLocaleTagsForBundle());
    }

    /**
     bundle is marked as valid if
     1. It has a valid localized string bundle
     2. It has a valid configuration
     3. It has a valid theme
     4. If settings are set to allow dark mode, it has a valid darkmode theme
    */
    public boolean validate () {
        Map<String, String> strings = loadLocalizedStringBundle();
        // A null map comes back from loadLocalizedStringsFromFile when the query yields no node
        // array; app_name is the one key required here.
        if ((strings == null) || strings.isEmpty() || !strings.containsKey("app_name")) {
            App.getLog().d("Bundle %d validation failed: malformed string bundle", version);
            return false;
        }

        BoltConfig config;
        try {
            // Any exception from the BoltConfig constructor counts as invalid; the parsed config
            // is reused for the theme checks below.
            config = new BoltConfig(this);
        } catch (Exception e){
            App.getLog().d("Bundle %d validation failed: malformed configuration - %s", version, e);
            return false;
        }

        try {
            new BoltTheme(this, config, "theme.json");
        } catch (Exception e) {
            App.getLog().d("Bundle %d validation failed: malformed theme - %s", version, e);
            return false;
        }
        // The dark theme is required only when a darkmode settings item exists. The existence
        // check comes first so that a missing file gets its own log message.
        if (config.hasSettingsItem("darkmode")) {
            if (!fileExists("darkTheme.json")) {
                App.getLog().d("Bundle %d validation failed: missing dark theme and darkmode settings item is enabled", version);
                return false;
            }
            try {
                new BoltTheme(this, config, "darkTheme.json");
            } catch (Exception e) {
                App.getLog().d("Bundle %d validation failed: malformed dark theme - %s", version, e);
                return false;
            }
        }

        return true;
    }

    public final Map<String, String> loadLocalizedStringBundle() {
        return loadLocalizedStringsFromFile(getFileAsString("strings.xml"));
    }

    public String getFileAsString(String filename) {
        TextStore textstore;

        String path;
        // A version 0 bundle, or a downloaded bundle that lacks the file in both folders, falls
        // back to reading from the APK assets.
        if (this.version != 0 && ((path = resolveBundlePath(filename)) != null)) {
            textstore = new TextStore(new File((path)));
        } else {
            path = this.resolveAssetBundlePath(filename);
            textstore = new TextStoreAssets(App.getContext(), path);
        }

        return textstore.read();
    }

    public Typeface createTypeface(@NonNull String filename) {
        String path;
        Typeface typeface = null;
        // Returns null when the font is found in neither the locale folder nor the root.
        if (version == 0) {
            path = resolveAssetBundlePath(filename);

            if (!TextUtils.isEmpty(path)) {
                typeface = Typeface.createFromAsset(App.getContext().getAssets(), path);
            }
        } else {
            path = resolveBundlePath(filename);
            if (!TextUtils.isEmpty(path)) {
                typeface = Typeface.createFromFile(path);
            }
        }
        return typeface;
    }

    public boolean fileExists(@NonNull String filename) {
        String path;
        if (version == 0){
            path = resolveAssetBundlePath(filename);
        } else {
            path = resolveBundlePath(filename);
        }
        // The empty check covers both miss values: "" from the asset lookup and null from the
        // downloaded lookup.
        return !TextUtils.isEmpty(path);
    }

    public BitmapDrawable getImageDrawable (String filename) {
        if (filename == null) {
            return null;
        }

        try {
            Context context = App.getContext();
            InputStream in = null;
            BitmapFactory.Options options = null;

            // No options are computed on this branch, so loadScaledBitmap receives null options
            // for asset images.
            if (version == 0) {
                in = context.getAssets().open(resolveAssetBundlePath(filename));
            } else {
                String bundlePath = resolveBundlePath(filename);

                if (!TextUtils.isEmpty(bundlePath)) {
                    in = new BufferedInputStream(new FileInputStream(bundlePath));
                    // A separate stream feeds loadBitmapOptions, so the stream in is left unread
                    // for decoding.
                    options = BitmapUtils.loadBitmapOptions(new FileInputStream(bundlePath));
                }
            }


            if (in != null) {
                // Get the dimensions of the View
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                Bitmap resizedBitmap = BitmapUtils.loadScaledBitmap(in, options, screenWidth, screenHeight);
                return new BitmapDrawable(context.getResources(), resizedBitmap);
            }
        } catch (IOException e) {
            App.getLog().i("image load error: %s, %s", filename, e.getLocalizedMessage());
        }
        // Reached after a caught IOException, which therefore logs twice, and also when a
        // downloaded bundle has no such file.
        App.getLog().i("image load error: %s (not in package)", filename);
        return null;
    }

    public void getBitmapDrawable(String url, IRunnableWith<BitmapDrawable> callback) {
        getBitmapDrawable(url, null, callback);
    }

    public void getBitmapDrawable(String url, @Nullable Size size, IRunnableWith<BitmapDrawable> callback) {
        // Remote images are downloaded asynchronously, and the callback is posted to the main
        // looper. Local images call back at once on the caller's thread and ignore size, using the
        // screen size instead.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            App.getDownloader().download(url, (response, e) -> {
                DownloaderUtils.decodeBitmapFromResponse(response, size, bitmap -> {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> {
                        callback.run(bitmap == null ? null : new BitmapDrawable(App.getContext().getResources(), bitmap));
                    });
                });
            });
        } else {
            callback.run(getImageDrawable(url));
        }
    }

    public String getWebViewUrl(String filename) {
        if (version == 0) {
            String assetPath = resolveAssetBundlePath(filename);
            if (assetPath != null) {
                return "file:///android_asset/" + assetPath;
            }
        } else {
            String bundlePath = resolveBundlePath(filename);
            if (bundlePath != null) {
                return "file://" + bundlePath;
            }
        }

        return null;
    }

    public String getNamedLocalisableUrl(String designator) {
        String urlstr = StringUtils.getNamedLocalisableString(designator);
        String prefix;
        String bundlePathRoot;

        if (version == 0) {
            bundlePathRoot = resolveAssetBundlePath("strings.xml");
            prefix = "file:///android_asset/";
        } else {
            bundlePathRoot = resolveBundlePath("strings.xml");
            prefix = "file://";
        }

        if (bundlePathRoot != null) {
            try {
                URI uri = URI.create(bundlePathRoot).resolve(urlstr);
                String urlRelativeToBundlePath = uri.toString();
                if (!urlRelativeToBundlePath.startsWith("https://")
                    && !urlRelativeToBundlePath.startsWith("http://")) {

                    return prefix + urlRelativeToBundlePath;
                }
                return urlRelativeToBundlePath;
            } catch (IllegalArgumentException e) {
                return "";
            }
        }

        return "";
    }

    public String getNamedLocalisableSrcSet(String designator) {
        String srcString = StringUtils.getNamedLocalisableString(designator);
        if (TextUtils.isEmpty(srcString)) {
            return "";
        }
        try {
            String bundleRoot = getLocalBundlePathForVersion(version);
            // The canonical form with a trailing slash lets resolved image paths be matched and
            // stripped by prefix further down.
            bundleRoot = new File(bundleRoot).getCanonicalPath() + "/";

            String stringsBundlePath;
            if (version == 0) {
                stringsBundlePath = resolveAssetBundlePath("strings.xml");
            } else {
                stringsBundlePath = resolveBundlePath("strings.xml");
            }

            if (stringsBundlePath != null) {
                // Subtracting 11, the length of "strings.xml", leaves the containing folder with
                // its trailing slash.
                String bundlePathRoot = stringsBundlePath.substring(0, stringsBundlePath.length() - 11);

                StringBuilder result = new StringBuilder();
                // Trace for version 3 with "img/a.png 1x, img/b.png 2x": each entry resolves to
                // <files>/bundles/3/bundle/en-gb/img/a.png. The bundle root is stripped, leaving
                // "en-gb/img/a.png", then the locale prefix, leaving "img/a.png". The result is
                // "img/a.png 1x,img/b.png 2x".
                for(String src : srcString.split(",")) {
                    String[] urlAndSize = src.trim().split(" ");
                    // Only "url" or "url descriptor" is accepted. A double space, as in "a.png
                    // 1x", splits into three parts and makes the whole srcset return "".
                    if (urlAndSize.length != 1 && urlAndSize.length != 2) {
                        throw new IllegalArgumentException("Malformed SrcSet");
                    }
                    if (result.length() > 0) {
                        result.append(',');
                    }
                    String urlstr = urlAndSize[0];
                    if (urlstr.startsWith("https://") || urlstr.startsWith("http://")) {
                        result.append(urlstr);
                    } else {
                        // let's resolve in the bundle, and then deal with replacing it with the bundle path
                        // format to input to ToC
                        urlstr = new File(bundlePathRoot + urlstr).getCanonicalPath();
                        if (urlstr.startsWith("/bundle/")) {
                            urlstr = urlstr.substring(8);
                        } else if (urlstr.startsWith(bundleRoot)) {
                            urlstr = urlstr.substring(bundleRoot.length());
                        }
                        if (urlstr.startsWith(localeTag + "/")) {
                            urlstr = urlstr.substring(localeTag.length() + 1);
                        }
                        result.append(urlstr);
                    }
                    if (urlAndSize.length == 2) {
                        result.append(' ');
                        result.append(urlAndSize[1]);
                    }
                }
                return result.toString();
            }
        }
        catch (Exception e){
            // a malformed string
        }
        // Reached when strings.xml is not found, or after any exception above, including
        // IOException from getCanonicalPath.
        return "";
    }

    private String resolveBundlePath(String filename) {
        // The locale folder comes first, so a localized copy overrides a shared file of the same
        // name in the bundle root.
        String bundlePath = getLocalBundlePathForVersion(version) + localeTag + "/" + filename;
        if (FileUtils.fileExistsAtPath(bundlePath)) {
            return bundlePath;
        } else {
            bundlePath = getLocalBundlePathForVersion(version) + filename;
            if (FileUtils.fileExistsAtPath(bundlePath)) {
                return bundlePath;
            }
        }
        // Null signals a miss here, unlike the asset lookup, which returns "".
        return null;
    }

    private boolean assetExistsAtPath(String path) {
        try {
            // Existence is tested by opening and closing a stream; any IOException is treated as
            // absent.
            InputStream in = App.getContext().getAssets().open(path);
            in.close();
            return true;
        } catch (IOException ignored) {
        }

        return false;
    }

    private String resolveAssetBundlePath(String filename) {
        String bundlePath = "bundle/" + localeTag + "/" + filename;
        if(assetExistsAtPath(bundlePath)) {
            return bundlePath;
        } else {
            bundlePath = "bundle/" + filename;
            if (assetExistsAtPath(bundlePath)) {
                return bundlePath;
            }
        }
        // Empty string rather than null on a miss, so callers test with TextUtils.isEmpty.
        return "";
    }

    private String[] getSupportedLocaleTagsForBundle() {
        ArrayList<String> localeTags = new ArrayList<String>();
        String[] dirs = new String[0];

        if (version == 0) {
            try {
                dirs = App.getContext().getAssets().list("bundle");
            } catch (IOException ignored) {
            }
        } else {
            String bundlePath = getLocalBundlePathForVersion(version);
            File dir = new File(bundlePath);
            // File.list returns null when the folder is missing, which the null check below
            // handles. On the asset branch, an IOException leaves the empty array.
            dirs = dir.list();
        }

        if (dirs != null) {
            for (String dir: dirs) {
                // Only lowercase names made of exactly two hyphen-separated parts, the first at
                // most three characters long, count as locales. "en-gb" passes, while "EN-GB",
                // "en" and "zh-hant-tw" do not.
                if (!dir.contains("/")){
                    if (dir.equals(dir.toLowerCase())) {
                        String[] components = dir.split("-");

                        if (components.length == 2 && components[0].length() <= 3) {
                            localeTags.add(dir);
                        }
                    }
                }
            }
        }

        if (localeTags.size() > 0) {
            App.getLog().d("Bundle detected available locales: %s", TextUtils.join(", ", localeTags));
            return localeTags.toArray(new String[0]);
        }

        App.getLog().d("Bundle detected NO available locales: defaulting to en-gb");

        // fallback
        return new String[] { "en-gb" };
    }

    public static String getLocalBundleContainerPathForVersion(int version) {
        // The container holds the version's download. The bundle content itself sits in its
        // bundle/ subfolder, as getLocalBundlePathForVersion shows.
        return FileUtils.appendPath(App.getContext().getFilesDir().getAbsolutePath(), "bundles/" + version + "/");
    }

    private static String getLocalBundlePathForVersion(int version) {
        return getLocalBundleContainerPathForVersion(version) + "bundle/";
    }

    /**
     * Each string element under resources becomes a map entry keyed by its name attribute. A
     * repeated name keeps the last value, since HashMap.put overwrites.
     */
    private static Map<String, String> loadLocalizedStringsFromFile (String strings) {
        XMLDOMParser parser = new XMLDOMParser();
        parser.initWithData(strings.getBytes());
        Node[] stringNodes = parser.nodesFromQuery("resources/string");

        if (stringNodes != null) {
            Map<String, String> map = new HashMap<String, String>();
            for(Node node: stringNodes) {
                 map.put(node.getAttributes().getNamedItem("name").getTextContent(), node.getTextContent());
            }
            return map;
        } else {
            return null;
        }
    }

    private void setLocale(String[] supportedLocaleTags) {
        Locale locale = null;
        String localeTag = null;
        LocaleListCompat localeList = LocaleListCompat.getDefault();
        // Device tags are lowercased to match folder names, so "en-GB,fr-FR" becomes ["en-gb",
        // "fr-fr"].
        String[] deviceLocales = localeList.toLanguageTags().toLowerCase().split(",");
        List<String> supportedLocales = Arrays.asList(supportedLocaleTags);

        // The first exact match in the device's preference order wins, so a device listing fr-fr
        // before en-gb picks fr-fr when both folders exist.
        for (String deviceTag: deviceLocales) {
            if (supportedLocales.contains(deviceTag)) {
                localeTag = deviceTag;
                locale = localeList.getFirstMatch(new String[] { localeTag });
                break;
            }
        }

        if (localeTag == null) {
            // With no exact match, the library picks the best device locale for the supported
            // tags. Its tag is used only if it is itself one of the folder names.
            locale = localeList.getFirstMatch(supportedLocaleTags );
            if (locale != null) {
                String candidateTag = LocaleListCompat.create(locale).toLanguageTags();
                if (supportedLocales.contains(candidateTag)) {
                    localeTag = candidateTag;
                }
            }

            // As a last resort the first detected folder is used, and preferredLocale is built
            // from that tag.
            if (localeTag == null) {
                localeTag = supportedLocaleTags[0];
                locale = Locale.forLanguageTag(localeTag);
            }
        }

        App.getLog().d("Bundle selected locale %s and device locale %s", localeTag, locale == null ? "(Unknown!)" : locale.toLanguageTag().toLowerCase());

        // Both fields are written together at the end, so lookups never see a new tag with an old
        // locale from this method.
        this.localeTag = localeTag;
        this.preferredLocale = locale;
    }
}
