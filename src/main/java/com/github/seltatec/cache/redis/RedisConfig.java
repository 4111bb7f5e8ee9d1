/*
 * Sets up Redis caching when the Redis classes and a connection factory bean exist.
 * afterPropertiesSet settles one RedisCacheConfiguration and applies the optional RedisSerializer.
 * redisCacheManager then gathers per-cache builders from annotations and RedisCacheConfigGather
 * beans through initRedisCacheConfig, and builds the manager on MyRedisCacheWriter. The conversion
 * factory reads the settled configuration field, so annotation-based caches inherit its
 * serializers. redisTemplate applies the same serializer choice to keys, values and hash entries.
 */
package com.github.seltatec.cache.redis;

import com.github.seltatec.cache.AnnotationConfigCacheBuilder;
import com.github.seltatec.cache.CacheBuilder;
import com.github.seltatec.cache.CacheSimpleConfig;
import com.github.seltatec.cache.Duration;
import com.github.seltatec.springtool.SpringBeanUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializationContext;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
@ConditionalOnClass({RedisSerializer.class, RedisCacheConfiguration.class, RedisTemplate.class})
@ConditionalOnBean(RedisConnectionFactory.class)
public class RedisConfig implements InitializingBean {
    @Autowired(required = false)
    private RedisSerializer redisSerializer;
    @Autowired(required = false)
    private RedisCacheConfiguration redisCacheConfiguration;
    @Autowired(required = false)
    private List<RedisCacheConfigGather> cacheConfigs;
    @Autowired
    private SpringBeanUtil springBeanUtil;
    @Autowired(required = false)
    private AnnotationConfigCacheBuilder annotationConfigCacheBuilder;

    // Runs before the bean methods use the field. It falls back to Spring's default configuration
    // when none is injected, then layers the serializers on top only if a RedisSerializer bean
    // exists.
    @Override
    public void afterPropertiesSet() throws Exception {
        if (redisCacheConfiguration == null) {
            redisCacheConfiguration = RedisCacheConfiguration.defaultCacheConfig();
        }
        if (redisSerializer != null) {
            redisCacheConfiguration = redisCacheConfiguration();
        }
    }

    @Bean("redisCacheManager")
    @ConditionalOnMissingBean(name = "redisCacheManager")
    public RedisCacheManager redisCacheManager(RedisConnectionFactory connectionFactory) {
        RedisCacheConfig redisCacheConfig = initRedisCacheConfig();

        RedisCacheManager.RedisCacheManagerBuilder builder = RedisCacheManager.builder(new MyRedisCacheWriter(connectionFactory));

        Collection<CacheBuilder<RedisCacheConfiguration>> cacheBuilder = redisCacheConfig.getCacheBuilder();
        if (!cacheBuilder.isEmpty()) {
            // Maps each builder name to its configuration; two builders with the same name make
            // Collectors.toMap throw IllegalStateException.
            Map<String, RedisCacheConfiguration> cacheConfigurations = cacheBuilder.stream().collect(Collectors.toMap(CacheBuilder::getName, Supplier::get));
            // Registering the names creates those caches up front instead of on first use.
            builder.initialCacheNames(cacheConfigurations.keySet());
            builder.withInitialCacheConfigurations(cacheConfigurations);
        }
        // Caches not named above use the default, which is the first non-null one collected in
        // initRedisCacheConfig.
        builder.cacheDefaults(redisCacheConfig.getDefaultCache());
        return builder.build();
    }

    // Rebuilds the field with its current TTL, values written with the injected serializer and
    // keys as plain strings. Calling it again builds on the already updated field.
    public RedisCacheConfiguration redisCacheConfiguration() {
        RedisSerializationContext.SerializationPair<Object> pair = RedisSerializationContext.SerializationPair.fromSerializer(redisSerializer);
        redisCacheConfiguration = redisCacheConfiguration
            .entryTtl(redisCacheConfiguration.getTtl())
            .serializeValuesWith(pair)
            .serializeKeysWith(RedisSerializationContext.SerializationPair
                .fromSerializer(new StringRedisSerializer()));
        return redisCacheConfiguration;
    }

    Function<CacheSimpleConfig, CacheBuilder<RedisCacheConfiguration>> getConversionFactory() {
        return new Function<CacheSimpleConfig, CacheBuilder<RedisCacheConfiguration>>() {
            @Override
            public CacheBuilder<RedisCacheConfiguration> apply(CacheSimpleConfig cacheSimpleConfig) {
                // A null or empty cache name yields null instead of a builder.
                if (cacheSimpleConfig.cacheName() == null || "".equals(cacheSimpleConfig.cacheName())) {
                    return null;
                }
                // Each builder starts from the configuration field as it stands when apply runs,
                // and takes the annotation's duration and unit as its TTL.
                return RedisBuilder.builder().defaultCacheConfig(redisCacheConfiguration).name(cacheSimpleConfig.cacheName()).expireAfterAccess(new Duration(cacheSimpleConfig.duration(), cacheSimpleConfig.unit())).build();
            }
        };
    }

    // Order matters. Annotation builders go in first. Then each gather bean offers a default
    // before adding its caches, so the first non-null default from a gather wins. The settled
    // configuration field is offered last and only applies when no gather gave one.
    RedisCacheConfig initRedisCacheConfig() {
        RedisCacheConfig redisCacheConfig = new RedisCacheConfig();
        if (annotationConfigCacheBuilder != null) {
            redisCacheConfig.addCaches(annotationConfigCacheBuilder.setConversionFactory(getConversionFactory()).get());
        }
        if (cacheConfigs!=null) {
            for (RedisCacheConfigGather cacheConfig : cacheConfigs) {
                redisCacheConfig.addDefaultCache(cacheConfig.getDefaultRedisCacheConfig());
                cacheConfig.addRedisCacheConfig(redisCacheConfig);
            }
        }
        redisCacheConfig.addDefaultCache(redisCacheConfiguration);
        return redisCacheConfig;
    }



    @Bean("redisTemplate")
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory factory) {
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        // Without a serializer, the template keeps RedisTemplate's own serializer defaults.
        if (redisSerializer!=null) {
            template.setValueSerializer(redisSerializer);
            template.setKeySerializer(new StringRedisSerializer());
            // hash的key也采用StringRedisSerializer的序列化方式
            template.setHashKeySerializer(new StringRedisSerializer());
            template.setHashValueSerializer(redisSerializer);
            template.afterPropertiesSet();
        }
        return template;
    }
}
