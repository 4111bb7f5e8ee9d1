/*
 * Gives one L2Cache per name, with cache1 from caffeineCacheManager and cache2 from
 * redisCacheManager, and keeps it. Every L2Cache publishes its CacheMessages on one Redisson topic,
 * and each message that arrives is handed to the L2Cache of that name through clearCache, so the
 * instances that share the Redis server keep their first level in step.
 */
package com.github.seltatec.cache.l2cache;

import com.github.seltatec.cache.CacheMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

public class L2CacheManager implements CacheManager {

    public static final String TOPIC = "cache:l2cache:topic";

    private final ConcurrentMap<String, L2Cache> cacheMap = new ConcurrentHashMap<>(16);

    private final CacheManager cacheManager1;

    private final CacheManager cacheManager2;

    private final RTopic topic;

    public L2CacheManager(final CacheManager cacheManager1, final CacheManager cacheManager2,
        final RedissonClient redissonClient) {
        this.cacheManager1 = cacheManager1;
        this.cacheManager2 = cacheManager2;
        this.topic = redissonClient.getTopic(TOPIC);
        this.topic.addListener(CacheMessage.class, (channel, cacheMessage) -> {
            L2Cache cache = cacheMap.get(cacheMessage.getCacheName());
            if (cache != null) {
                cache.clearCache(cacheMessage);
            }
        });
    }

    @Override
    public Cache getCache(final String name) {
        return cacheMap.computeIfAbsent(name, n -> new L2Cache(n, TOPIC, cacheManager1.getCache(n),
            cacheManager2.getCache(n), topic::publish));
    }

    @Override
    public Collection<String> getCacheNames() {
        return Collections.unmodifiableSet(cacheMap.keySet());
    }
}
