package com.altero.pugpigaudio.util;

/**
 * Single-value callback; the value may be null.
 */
@FunctionalInterface
public interface RunnableWith<T> {
    /**
     * This is the only abstract method, so any one-argument lambda fits.
     */
    void run(T value);
}
