/*
 * Extension point whose default methods add no caches and offer no default configuration;
 * implementations override either one.
 */
package com.github.seltatec.cache.redis;

import org.springframework.data.redis.cache.RedisCacheConfiguration;

public interface RedisCacheConfigGather {
    default void addRedisCacheConfig(RedisCacheConfig redisCacheConfig){
    }

    default RedisCacheConfiguration getDefaultRedisCacheConfig() {
        return null;
    }
}
