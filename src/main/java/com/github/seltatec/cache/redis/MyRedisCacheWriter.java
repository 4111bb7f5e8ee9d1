/*
 * The RedisCacheWriter behind redisCacheManager; it hands every call on to Spring Data Redis's
 * non-locking writer on the same connection factory.
 */
package com.github.seltatec.cache.redis;

import lombok.experimental.Delegate;

import org.springframework.data.redis.cache.RedisCacheWriter;
import org.springframework.data.redis.connection.RedisConnectionFactory;

public class MyRedisCacheWriter implements RedisCacheWriter {
    @Delegate(types = RedisCacheWriter.class)
    private final RedisCacheWriter redisCacheWriter;

    public MyRedisCacheWriter(RedisConnectionFactory connectionFactory) {
        this.redisCacheWriter = RedisCacheWriter.nonLockingRedisCacheWriter(connectionFactory);
    }
}
