/*
 * Builder-style data that yields a RedisCacheConfiguration whose entry TTL comes from
 * expireAfterAccess, which is 120 seconds unless set.
 */
package com.github.seltatec.cache.redis;

import com.github.seltatec.cache.CacheBuilder;
import com.github.seltatec.cache.Duration;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.redis.cache.RedisCacheConfiguration;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class RedisBuilder implements CacheBuilder<RedisCacheConfiguration> {
    private String name;
    @Builder.Default
    private Duration expireAfterAccess = new Duration(120L, TimeUnit.SECONDS);
    private RedisCacheConfiguration defaultCacheConfig;

    /**
     * Converts the duration to whole seconds, so 2 MINUTES gives 120 s and 1500 MILLISECONDS gives
     * 1 s. defaultCacheConfig must be set, or this throws NullPointerException.
     */
    public RedisCacheConfiguration get() {
        TimeUnit unit = expireAfterAccess.getUnit();
        return defaultCacheConfig.entryTtl(java.time.Duration.ofSeconds(unit.toSeconds(expireAfterAccess.getDuration())));
    }

}
