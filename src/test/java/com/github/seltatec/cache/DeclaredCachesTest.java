/*
 * Checks the two ways caches get their settings: @CacheSimpleConfig on a bean method, and beans
 * implementing the Caffeine and Redis gather interfaces. Each test reads the Caffeine policy and
 * the Redis TTL of a freshly written key, so it needs a running Redis. The Gather beans are
 * ordered with @Order, and the assertions show that named caches from all of them are added while
 * the first non-null default wins.
 */
package com.github.seltatec.cache;

import static com.github.seltatec.cache.TestApplication.policy;
import static org.assertj.core.api.Assertions.assertThat;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.seltatec.cache.caffeine.CaffeineBuilder;
import com.github.seltatec.cache.caffeine.CaffeineCacheConfig;
import com.github.seltatec.cache.caffeine.CaffeineCacheConfigGather;
import com.github.seltatec.cache.redis.RedisBuilder;
import com.github.seltatec.cache.redis.RedisCacheConfig;
import com.github.seltatec.cache.redis.RedisCacheConfigGather;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.core.StringRedisTemplate;

class DeclaredCachesTest {

	// Puts a value through redisCacheManager and gives the TTL, in seconds, of its key in Redis.
	static long redisTtl(ConfigurableApplicationContext context, String cacheName) {
		// A random key keeps runs and parallel contexts apart.
		String key = UUID.randomUUID().toString();
		context.getBean("redisCacheManager", CacheManager.class).getCache(cacheName).put(key, "value");
		StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
		// RedisCache stores entries under cacheName::key; getExpire gives -1 for a key that has no
		// TTL.
		long ttl = redis.getExpire(cacheName + "::" + key);
		redis.delete(cacheName + "::" + key);
		return ttl;
	}

	@Test
	void cachesDeclaredWithCacheSimpleConfig() {
		try(ConfigurableApplicationContext context = TestApplication.start(new Class<?>[] {Declared.class})) {
			CacheManager caffeineCacheManager = context.getBean("caffeineCacheManager", CacheManager.class);
			// Declared gives maximumSize 20 and duration 30 in the default unit of seconds, and
			// both levels take them.
			assertThat(policy(caffeineCacheManager, "declared").eviction().get().getMaximum()).isEqualTo(20);
			assertThat(policy(caffeineCacheManager, "declared").expireAfterWrite().get().getExpiresAfter(TimeUnit.SECONDS)).isEqualTo(30);
			// A range rather than 30, because time passes between the write and the TTL read.
			assertThat(redisTtl(context, "declared")).isBetween(25L, 30L);
			// undeclared falls back to the Redis default, which sets no TTL, hence -1.
			assertThat(redisTtl(context, "undeclared")).isEqualTo(-1);
		}
	}

	@Test
	void gathersAddCachesAndTheFirstDefaultWins() {
		try(ConfigurableApplicationContext context = TestApplication.start(new Class<?>[] {Gathers.class})) {
			CacheManager caffeineCacheManager = context.getBean("caffeineCacheManager", CacheManager.class);
			// Order 1 adds gathered with size 7; order 2 gives the first default of 11, and
			// laterDefault's 13 goes unused.
			assertThat(policy(caffeineCacheManager, "gathered").eviction().get().getMaximum()).isEqualTo(7);
			assertThat(policy(caffeineCacheManager, "undeclared").eviction().get().getMaximum()).isEqualTo(11);
			// A TTL of 7 seconds read a moment after the write can be anything from 1 to 7.
			assertThat(redisTtl(context, "gathered")).isBetween(1L, 7L);
			// The 11-second default applies to any name without its own config.
			assertThat(redisTtl(context, "undeclared")).isBetween(8L, 11L);
		}
	}

	static class Declared {

		@CacheSimpleConfig(cacheName = "declared", maximumSize = 20, duration = 30)
		public void declared() {}

		/**
		 * Only defaults with an empty cacheName; the context must still start with it in place.
		 */
		@CacheSimpleConfig
		public void unnamed() {}

	}

	/**
	 * With a name it adds a cache of that size, and TTL in seconds; without one it offers a default.
	 */
	record Gather(String name, long size) implements CaffeineCacheConfigGather, RedisCacheConfigGather {

		@Override
		public void addCaffeineCacheConfig(CaffeineCacheConfig caffeineCacheConfig) {
			// Only a named Gather adds a cache; an unnamed one adds nothing here.
			if(name != null) {
				caffeineCacheConfig.addCache(CaffeineBuilder.builder().name(name).maximumSize(size).build());
			}
		}

		@Override
		public Caffeine<Object, Object> getDefaultCaffeineConfig() {
			// A named Gather returns null and so offers no default; the tests show the next Gather
			// in order is then asked.
			return name == null ? Caffeine.newBuilder().maximumSize(size) : null;
		}

		@Override
		public void addRedisCacheConfig(RedisCacheConfig redisCacheConfig) {
			if(name != null) {
				// The TTL comes from size, in seconds, through expireAfterAccess.
				redisCacheConfig.addCache(RedisBuilder.builder().name(name).defaultCacheConfig(RedisCacheConfiguration.defaultCacheConfig())
					.expireAfterAccess(new Duration(size, TimeUnit.SECONDS)).build());
			}
		}

		@Override
		public RedisCacheConfiguration getDefaultRedisCacheConfig() {
			// java.time.Duration is written out because this package has its own Duration type.
			return name == null ? RedisCacheConfiguration.defaultCacheConfig().entryTtl(java.time.Duration.ofSeconds(size)) : null;
		}

	}

	static class Gathers {

		@Bean
		@Order(1)
		Gather gathered() {
			return new Gather("gathered", 7);
		}

		@Bean
		@Order(2)
		Gather firstDefault() {
			return new Gather(null, 11);
		}

		@Bean
		@Order(3)
		Gather laterDefault() {
			return new Gather(null, 13);
		}

	}

}
