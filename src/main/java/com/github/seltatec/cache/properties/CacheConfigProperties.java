/*
 * Holds an ordered array of cache manager bean names, with three by default.
 */
package com.github.seltatec.cache.properties;

import lombok.Data;

@Data
public class CacheConfigProperties {
    private String[] orders = new String[]{"L2_CACHE_MANAGER", "redisCacheManager", "caffeineCacheManager"};

}
