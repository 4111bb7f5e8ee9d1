/*
 * Registers the library's beans: property holders bound under cache, cache.caffeine and
 * cache.redisson, the context holder, the annotation scanner, a two-level manager and the primary
 * cacheManager. The primary manager chains the managers named by cache.orders, so the order of
 * that list decides which manager answers a cache name first. L2_CACHE_MANAGER exists only when
 * its bean condition holds, and only then can cache.orders pick it.
 */
package com.github.seltatec.cache;

import com.github.seltatec.cache.caffeine.CaffeineConfig;
import com.github.seltatec.cache.l2cache.L2CacheManager;
import com.github.seltatec.cache.properties.CacheConfigProperties;
import com.github.seltatec.cache.properties.CaffeineCacheProperties;
import com.github.seltatec.cache.properties.RedissonProperties;
import com.github.seltatec.cache.redis.RedisConfig;
import com.github.seltatec.cache.redis.RedissonConfiguration;
import com.github.seltatec.springtool.SpringBeanUtil;

import java.util.Arrays;

import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.cache.CacheAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.support.CompositeCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

/**
 * Starts the library in a Spring Boot application. The Redisson connection factory is registered
 * before RedisConfig checks for one, and all of it before Spring Boot's Redis and cache
 * auto-configurations, which then back off.
 */
@AutoConfiguration(before = {RedisAutoConfiguration.class, CacheAutoConfiguration.class})
@EnableConfigurationProperties(RedisProperties.class)
@Import({RedissonConfiguration.class, RedisConfig.class, CaffeineConfig.class})
public class CacheManagerAutoConfiguration {

	// Binds the properties under cache, including the orders list that cacheManager reads.
	@Bean
	@ConfigurationProperties("cache")
	public CacheConfigProperties cacheConfigProperties() {
		return new CacheConfigProperties();
	}

	@Bean
	@ConfigurationProperties("cache.caffeine")
	public CaffeineCacheProperties caffeineCacheProperties() {
		return new CaffeineCacheProperties();
	}

	@Bean
	@ConfigurationProperties("cache.redisson")
	public RedissonProperties redissonProperties() {
		return new RedissonProperties();
	}

	// Spring sets its context during initialization through ApplicationContextAware;
	// AnnotationConfigCacheBuilder reads it only on its first get().
	@Bean
	public SpringBeanUtil springBeanUtil() {
		return new SpringBeanUtil();
	}

	// No conversion factory is set yet, and get() throws NullPointerException on the first
	// annotation it finds without one. The factory is a single field, so the last
	// setConversionFactory call decides what get() builds, while the scanned annotations are kept.
	@Bean
	public AnnotationConfigCacheBuilder<Object> annotationConfigCacheBuilder(SpringBeanUtil springBeanUtil) {
		return new AnnotationConfigCacheBuilder<>(springBeanUtil);
	}

	// Created only when a RedissonClient bean and a bean named redisCacheManager both exist; the
	// first level is the caffeineCacheManager bean, chosen by name.
	@Bean("L2_CACHE_MANAGER")
	@ConditionalOnBean(value = RedissonClient.class, name = "redisCacheManager")
	public L2CacheManager l2CacheManager(@Qualifier("caffeineCacheManager") CacheManager caffeineCacheManager,
			@Qualifier("redisCacheManager") CacheManager redisCacheManager, RedissonClient redissonClient) {
		return new L2CacheManager(caffeineCacheManager, redisCacheManager, redissonClient);
	}

	// Looks a cache up in the managers named by cache.orders, in that order; names with no bean
	// are skipped.
	@Bean("cacheManager")
	@Primary
	public CacheManager cacheManager(CacheConfigProperties cacheConfigProperties, ListableBeanFactory beanFactory) {
		// For cache.orders=NO_SUCH_MANAGER,redisCacheManager, containsBean drops the first name
		// and the composite holds only redisCacheManager. getBean then requires each remaining
		// bean to be a CacheManager.
		return new CompositeCacheManager(Arrays.stream(cacheConfigProperties.getOrders())
			.filter(beanFactory::containsBean)
			.map(name -> beanFactory.getBean(name, CacheManager.class))
			.toArray(CacheManager[]::new));
	}

}
