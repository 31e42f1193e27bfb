package com.altero.pugpigbolt.util;

/**
 * Two-value callback, e.g. a download's response and error.
 */
@FunctionalInterface
public interface IRunnableWith2<T, U> {
    /**
     * Both values arrive in one call, e.g. a download's response and its error together.
     */
    void run(T first, U second);
}
