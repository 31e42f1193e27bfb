/*
 * Parses colour strings from JSON and judges whether a colour is light enough for dark text.
 * loadColour reads a key and calls colourFromString, which accepts rgb()/rgba() forms, #RGB
 * shorthand and hex with either a # or 0x prefix. Any failure becomes the NO_COLOUR sentinel.
 * isLightColor treats that sentinel as light, so textColorForBackgroundColor picks black text when
 * no colour was set.
 */
package com.altero.pugpigbolt.util;

import android.graphics.Color;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ColourUtils
{
    /**
     * Equals 0x00010101 (65793), a fully transparent near-black ARGB value used to mean "not set".
     */
    public static final int NO_COLOUR = 1 + 256 * 1 + 256 * 256 * 1;

    public static boolean isLightColor(int colour)
    {
        if(colour == NO_COLOUR) {
            return true;
        }

        final float[] hsv = new float[3];
        Color.colorToHSV(colour, hsv);
        // Hues are in degrees (0-360), so they are scaled to a 0-1 fraction before comparing;
        // brightness must be at least half and saturation low or the hue in that range.
        final float hueFraction = hsv[0] / 360f;
        final boolean notDarkEnoughHue = hueFraction > 0.1f && hueFraction < 0.55f;
        // Example: yellow (hue 60, fraction about 0.17, brightness 1) is light. Pure blue (hue
        // 240, saturation 1) is not, so it gets white text.
        return hsv[2] >= 0.5f && (hsv[1] < 0.3f || notDarkEnoughHue);
    }

    public static int textColorForBackgroundColor(final int backgroundColour)
    {
        return isLightColor(backgroundColour) ? Color.BLACK : Color.WHITE;
    }

    /**
     * A null object, a missing key or an empty string returns NO_COLOUR quietly; an unparsable
     * value is logged first.
     */
    public static int loadColour(JSONObject json, String key)
    {
        if (json != null) {
            String colourString = json.optString(key);

            if (!TextUtils.isEmpty(colourString)) {
                try {
                    return colourFromString(key, colourString);
                } catch (IllegalArgumentException ex) {
                    App.getLog().w(ex.getLocalizedMessage());
                }
            }
        }

        return NO_COLOUR;
    }

    private static IllegalArgumentException colourException(String key, String value)
    {
        return new IllegalArgumentException("Colour " + value + " from key " + key + " is invalid");
    }

    /**
     * Colours may be:
     * rgb(12, 123, 234) rgba(12, 123, 234, 1.0) RGB(12, 123, 234, 0.5)
     * #hex #hexa
     * 0xhex 0xhexa
     */
    private final static Pattern rgbaPattern = Pattern.compile("rgba?\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,?\\s*(-?\\d+\\.?\\d*?)?\\s*\\)", Pattern.CASE_INSENSITIVE);

    public static int colourFromString(String key, String colourString) throws IllegalArgumentException
    {
        if (TextUtils.isEmpty(colourString)) {
            throw colourException(key, colourString);
        }

        final String originalColourString = colourString;
        // Upper-casing makes the "RGB" prefix check and the hex prefixes case-insensitive; the
        // original text is kept for error messages.
        colourString = colourString.trim().toUpperCase(Locale.US);

        if (colourString.startsWith("RGB")) {
            final Matcher matcher = rgbaPattern.matcher(colourString);
            // matches requires the whole string to fit the pattern, so trailing text is rejected.
            if (!matcher.matches()) throw colourException(key, originalColourString);

            String rs = matcher.group(1);
            String gs = matcher.group(2);
            String bs = matcher.group(3);
            String as = matcher.group(4);

            final int r = rs != null ? Integer.parseInt(rs) : 0;
            final int g = gs != null ? Integer.parseInt(gs) : 0;
            final int b = bs != null ? Integer.parseInt(bs) : 0;
            // Alpha is a 0-1 fraction: "0.5" gives round(127.5) = 128, while "2" gives 510 and is
            // rejected below.
            final int a = as != null ? Math.round(255.0f * Float.parseFloat(as)) : 255;

            if (r < 0 || r > 255) throw colourException(key, originalColourString);
            if (g < 0 || g > 255) throw colourException(key, originalColourString);
            if (b < 0 || b > 255) throw colourException(key, originalColourString);
            if (a < 0 || a > 255) throw colourException(key, originalColourString);

            return Color.argb(a, r, g, b);
        } else {
            // An RGB Hex colour:

            if (colourString.startsWith("0X")) {
                // "0XFF8800" becomes "#FF8800"; replace acts on every "0X" occurrence in the
                // string.
                colourString = colourString.replace("0X", "#");
            }

            // #ABC colour shorthand?

            if (colourString.startsWith("#") && colourString.length() == 4) {
                // "#ABC" expands to "#AABBCC"; strings of other lengths pass through unchanged.
                colourString = "#" + colourString.charAt(1) + colourString.charAt(1)
                        + colourString.charAt(2) + colourString.charAt(2)
                        + colourString.charAt(3) + colourString.charAt(3);
            }

            try {
                // Color.parseColor takes six hex digits, or eight with alpha first; its failure is
                // rethrown carrying the key and the original value.
                return Color.parseColor(colourString);
            } catch (IllegalArgumentException ex) {
                throw colourException(key, originalColourString);
            }
        }
    }
}
