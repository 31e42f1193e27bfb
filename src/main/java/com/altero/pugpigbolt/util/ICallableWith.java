package com.altero.pugpigbolt.util;

/**
 * Callback that takes a value and returns a result.
 */
@FunctionalInterface
public interface ICallableWith<T, R> {
    /**
     * Whether the value or the result may be null is up to each use.
     */
    R call(T value);
}
