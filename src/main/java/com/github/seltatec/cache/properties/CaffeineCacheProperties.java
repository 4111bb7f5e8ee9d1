/*
 * Holds a list of CaffeineBuilder groupings and a null-value flag that defaults to true.
 */
package com.github.seltatec.cache.properties;

import com.github.seltatec.cache.caffeine.CaffeineBuilder;

import java.util.List;

import lombok.Data;

@Data
public class CaffeineCacheProperties {
    private List<CaffeineBuilder> caffeineCacheGrouping;
    //是否允许空值
    private Boolean allowNullValues = true;
}
