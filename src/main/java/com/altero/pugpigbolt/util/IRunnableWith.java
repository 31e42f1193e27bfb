package com.altero.pugpigbolt.util;

import com.altero.pugpigaudio.util.RunnableWith;

/**
 * Bolt's name for the single-value callback; run(T) comes from RunnableWith, so lambdas and
 * Kotlin functions convert to either type.
 */
@FunctionalInterface
public interface IRunnableWith<T> extends RunnableWith<T> {
}
