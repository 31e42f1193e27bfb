/*
 * Installs config bundle 3 with per-locale copies of its strings. The English copy equals the root
 * file, and the French copy differs only in the menu_news entry. The app starts under the en-rUS
 * qualifier, then the default locale switches to France and a locale-changed broadcast is sent.
 * The test checks that the active bundle's locale tag and the named string both follow that
 * switch.
 */
package com.altero.pugpigbolt.config;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.altero.pugpigbolt.AppHost;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * A downloaded config bundle with English and French strings, on a device whose language changes
 * from English to French while the app runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class LocaleChangeTest {

    @Test
    public void localeChangeSwitchesTheActiveBundlesStrings() throws Exception {
        File bundle = Bundles.install(3);
        String strings = new String(Files.readAllBytes(new File(bundle, "strings.xml").toPath()), StandardCharsets.UTF_8);
        write(new File(bundle, "en-us/strings.xml"), strings);
        // The replace needs the exact name and text of the entry; if the root strings.xml words it
        // differently, the French copy stays English and the last assertion fails.
        write(new File(bundle, "fr-fr/strings.xml"), strings.replace("name=\"menu_news\">News<", "name=\"menu_news\">Actualités<"));

        AppHost.startProcess();
        AppHost.awaitReady();
        assertEquals("en-us", BoltBundle.activeBundle.localeTag);
        assertEquals("News", StringUtils.getNamedLocalisableString("menu_news"));

        // the device switches to French and tells the app
        Locale.setDefault(Locale.FRANCE);
        // The broadcast is delivered through the main looper, so idling it runs the receiver
        // before the active bundle is read again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals("fr-fr", BoltBundle.activeBundle.localeTag);
        assertEquals("Actualités", StringUtils.getNamedLocalisableString("menu_news"));
    }

    /**
     * Creates the locale folder first, as en-us or fr-fr may not exist yet in the installed
     * bundle.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
