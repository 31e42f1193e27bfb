/*
 * Computes the SHA-256 hash of a byte array, returning the 32-byte digest and turning a missing
 * algorithm into an unchecked exception.
 */
package com.altero.pugpig.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataUtils {
    public static byte[] SHA256Digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
