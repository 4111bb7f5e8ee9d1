package com.github.seltatec.cache;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Collects cache builders before a cache manager is built, and hands them to it.
 */
public interface CacheConfig<T> {

	void importCacheBuilder(CacheConfig<T> cacheConfig);

	Collection<T> getCacheBuilder();

	void addCache(T cache);

	void addCaches(Collection<T> caches);

	void exportConsumer(Consumer<T> cacheManager);

}
