/*
 * Hook through which beans add caches to a CaffeineCacheConfig and offer a default Caffeine
 * builder; both defaults do nothing.
 */
package com.github.seltatec.cache.caffeine;

import com.github.benmanes.caffeine.cache.Caffeine;

public interface CaffeineCacheConfigGather {
	
	default void addCaffeineCacheConfig(CaffeineCacheConfig caffeineCacheConfig) {}
	
	default Caffeine<Object, Object> getDefaultCaffeineConfig() {return null;}

}
