/*
 * Starts the test application against a running Redis and checks the beans the auto-configuration
 * registers, and how cache.orders picks the manager behind a plain @Cacheable method. Each case
 * opens its own context in try-with-resources, so its connections close before the next case
 * starts.
 */
package com.github.seltatec.cache;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.seltatec.cache.caffeine.MyCaffeineCacheManager;
import com.github.seltatec.cache.l2cache.L2Cache;
import com.github.seltatec.cache.l2cache.L2CacheManager;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.cache.RedisCache;
import org.springframework.data.redis.cache.RedisCacheManager;
import org.springframework.data.redis.core.RedisTemplate;

class CacheManagerAutoConfigurationTest {

	@Test
	void startsWithTheLibraryBeans() {
		try(ConfigurableApplicationContext context = TestApplication.start()) {
			assertThat(context.getBean("caffeineCacheManager")).isInstanceOf(MyCaffeineCacheManager.class);
			// Counting keys makes a round trip, so this fails when the client cannot reach Redis.
			assertThat(context.getBean(RedissonClient.class).getKeys().count()).isNotNegative();
			assertThat(context.getBean("redisConnectionFactory")).isInstanceOf(RedissonConnectionFactory.class);
			assertThat(context.getBean("redisCacheManager")).isInstanceOf(RedisCacheManager.class);
			assertThat(context.getBean("redisTemplate")).isInstanceOf(RedisTemplate.class);
			assertThat(context.getBean("L2_CACHE_MANAGER")).isInstanceOf(L2CacheManager.class);
			// The @Primary cacheManager is what a by-type lookup returns, and so the manager
			// @Cacheable uses.
			assertThat(context.getBean(CacheManager.class)).isSameAs(context.getBean("cacheManager"));
		}
	}

	@Test
	void cacheOrdersChooseWherePlainCacheableGoes() {
		// The first listed manager that gives a cache for the name answers; NO_SUCH_MANAGER has no
		// bean and is skipped, so Redis answers.
		assertThat(cacheOfPlainCacheable("cache.orders=caffeineCacheManager,redisCacheManager")).isInstanceOf(CaffeineCache.class);
		assertThat(cacheOfPlainCacheable("cache.orders=NO_SUCH_MANAGER,redisCacheManager")).isInstanceOf(RedisCache.class);
		// Without the property the ordered cache comes back as an L2Cache, so the default orders
		// reach the two-level manager first.
		assertThat(cacheOfPlainCacheable()).isInstanceOf(L2Cache.class);
	}

	// Loads a key twice through a plain @Cacheable method and gives the native cache that holds it.
	private Object cacheOfPlainCacheable(String... properties) {
		// Loader is added as a source class, so it becomes a bean and load runs through the
		// caching proxy.
		try(ConfigurableApplicationContext context = TestApplication.start(new Class<?>[] {Loader.class}, properties)) {
			Loader loader = context.getBean(Loader.class);
			String key = UUID.randomUUID().toString();
			// The second call must be a hit: loads counts real runs of the method body, and stays
			// at 1.
			assertThat(loader.load(key)).isEqualTo(loader.load(key));
			assertThat(loader.loads()).isEqualTo(1);
			org.springframework.cache.Cache cache = context.getBean(CacheManager.class).getCache("ordered");
			assertThat(cache.get(key)).isNotNull();
			// Evicting keeps the random key from staying in Redis after the context closes.
			cache.evict(key);
			return cache;
		}
	}

	static class Loader {

		/**
		 * Counts only real runs of load, so a cache hit leaves it unchanged.
		 */
		private final AtomicInteger loads = new AtomicInteger();

		@Cacheable("ordered")
		public String load(String key) {
			return "value " + loads.incrementAndGet();
		}

		int loads() {
			return loads.get();
		}

	}

}
