/*
 * CaffeineCacheManager that also accepts cache builders, building each one at once and keeping the
 * result in its own map by cache name. getCache checks that map first and otherwise defers to the
 * parent manager.
 */
package com.github.seltatec.cache.caffeine;

import com.github.seltatec.cache.CacheBuilder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

import org.springframework.cache.Cache;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.caffeine.CaffeineCacheManager;

public class MyCaffeineCacheManager extends CaffeineCacheManager implements Consumer<CacheBuilder<CaffeineCache>>{
	
	private final ConcurrentMap<String, Cache> cacheMap = new ConcurrentHashMap<>(16);
	
	MyCaffeineCacheManager() {}
	
	@Override
	public Cache getCache(String name) {
		Cache cache = cacheMap.get(name);
		if (cache == null) {
			return super.getCache(name);
		}
		return cache;
	}

	@Override
	public void accept(CacheBuilder<CaffeineCache> cacheBuilder) {
		// Null builders, such as annotation configs without a name, are skipped.
		if(cacheBuilder == null) {return;}
		synchronized (this.cacheMap) {
			CaffeineCache cache = cacheBuilder.get();
			// A second builder with the same name replaces the earlier cache.
			cacheMap.put(cache.getName(), cache);
		}
	}

}
