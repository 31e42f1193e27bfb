package com.altero.pugpig.util;

import java.nio.charset.Charset;

/**
 * Conversions between strings and bytes in a named encoding, e.g. "UTF-8".
 */
public class StringUtils {
    public static byte[] stringDataUsingEncoding(String string, String encoding) {
        // An unknown encoding name throws rather than falling back to a default charset.
        return string.getBytes(Charset.forName(encoding));
    }

    public static String stringWithData(byte[] data, String encoding) {
        return new String(data, Charset.forName(encoding));
    }
}
