package com.github.seltatec.cache;

import java.util.function.Supplier;

/**
 * Builds one named cache, or the configuration of one, when get() is called.
 */
public interface CacheBuilder<T> extends Supplier<T> {

	String getName();

}
