/*
 * Holds the connection pool settings of the Redisson client; the pool stays null unless set.
 */
package com.github.seltatec.cache.properties;

import lombok.Data;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;

@Data
public class RedissonProperties {
    private RedisProperties.Pool pool;
}
