/*
 * Collects cache builders in insertion order, plus one default Caffeine builder, and hands each
 * collected builder to a consumer in exportConsumer. The default comes from the first non-null
 * addDefaultCache call, or getDefaultCache creates it lazily.
 */
package com.github.seltatec.cache.caffeine;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.seltatec.cache.CacheBuilder;
import com.github.seltatec.cache.CacheConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.springframework.cache.caffeine.CaffeineCache;

public class CaffeineCacheConfig implements CacheConfig<CacheBuilder<CaffeineCache>> {

	private final List<CacheBuilder<CaffeineCache>> caffeineCacheList = new ArrayList<>();

	private Caffeine<Object, Object> cacheBuilder;

	@Override
	public void importCacheBuilder(CacheConfig<CacheBuilder<CaffeineCache>> cacheConfig) {
		addCaches(cacheConfig.getCacheBuilder());
	}

	@Override
	public Collection<CacheBuilder<CaffeineCache>> getCacheBuilder() {
		// Returns the field itself, so callers that add to it change what gets exported.
		return caffeineCacheList;
	}

	@Override
	public void addCache(CacheBuilder<CaffeineCache> cache) {
		caffeineCacheList.add(cache);
	}

	@Override
	public void addCaches(Collection<CacheBuilder<CaffeineCache>> caches) {
		caffeineCacheList.addAll(caches);
	}

	public void addDefaultCache(Caffeine<Object, Object> cacheBuilder) {
		// The first non-null argument wins; a null argument leaves the slot open for later calls.
		if(this.cacheBuilder == null) {
			this.cacheBuilder = cacheBuilder;
		}
	}

	public Caffeine<Object, Object> getDefaultCache() {
		// The fallback has capacity 100, at most 300 entries and expiry 120 seconds after the last
		// access. It is stored, so later calls return the same builder.
		if(cacheBuilder == null) {
			Caffeine<Object, Object> caffeine = Caffeine.newBuilder();
			caffeine.initialCapacity(100);
			caffeine.maximumSize(300L);
			caffeine.expireAfterAccess(120L, TimeUnit.SECONDS);
			cacheBuilder = caffeine;
		}
		return cacheBuilder;
	}

	@Override
	public void exportConsumer(Consumer<CacheBuilder<CaffeineCache>> cacheManager) {
		// Null entries added through addCaches are passed on too, so the consumer has to handle
		// them.
		caffeineCacheList.forEach(cacheManager);
	}

}
