/*
 * Collects CacheBuilder entries for Redis caches plus one default RedisCacheConfiguration.
 * RedisConfig and the RedisCacheConfigGather beans it calls fill it, and it is read when the cache
 * manager is built.
 */
package com.github.seltatec.cache.redis;

import com.github.seltatec.cache.CacheBuilder;
import com.github.seltatec.cache.CacheConfig;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.data.redis.cache.RedisCacheConfiguration;

public class RedisCacheConfig implements CacheConfig<CacheBuilder<RedisCacheConfiguration>> {
    /**
     * Keeps insertion order and allows duplicate builders; getCacheBuilder hands out this same
     * list, not a copy.
     */
    private final List<CacheBuilder<RedisCacheConfiguration>> redisCacheBuilder = new LinkedList<>();
    private RedisCacheConfiguration defaultRedisCacheConfig;

    /**
     * The first non-null call wins; later calls leave the default unchanged.
     */
    public void addDefaultCache(RedisCacheConfiguration cacheConfiguration) {
        if (defaultRedisCacheConfig == null) {
            defaultRedisCacheConfig = cacheConfiguration;
        }
    }

    public RedisCacheConfiguration getDefaultCache() {
        return defaultRedisCacheConfig;
    }

    /**
     * Appends all builders of the other config; its default configuration is not taken over.
     */
    @Override
    public void importCacheBuilder(CacheConfig<CacheBuilder<RedisCacheConfiguration>> cacheConfig) {
        addCaches(cacheConfig.getCacheBuilder());
    }

    @Override
    public Collection<CacheBuilder<RedisCacheConfiguration>> getCacheBuilder() {
        return redisCacheBuilder;
    }

    @Override
    public void addCache(CacheBuilder<RedisCacheConfiguration> cache) {
        redisCacheBuilder.add(cache);
    }

    @Override
    public void addCaches(Collection<CacheBuilder<RedisCacheConfiguration>> caches) {
        redisCacheBuilder.addAll(caches);
    }

    @Override
    public void exportConsumer(Consumer<CacheBuilder<RedisCacheConfiguration>> cacheManager) {
        redisCacheBuilder.forEach(cacheManager);
    }
}
