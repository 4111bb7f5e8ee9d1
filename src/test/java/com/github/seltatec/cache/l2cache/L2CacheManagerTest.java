/*
 * Checks L2_CACHE_MANAGER against a running Redis: within one context, writes and removals reach
 * both the Caffeine and the Redis level, and between two contexts, messages on the shared topic
 * clear the other first level. Messages arrive asynchronously, so changes seen through the other
 * context are polled with eventually rather than asserted at once.
 */
package com.github.seltatec.cache.l2cache;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.seltatec.cache.CacheMessage;
import com.github.seltatec.cache.TestApplication;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;

class L2CacheManagerTest {

	static Cache cache(ConfigurableApplicationContext context, String cacheManager, String name) {
		return context.getBean(cacheManager, CacheManager.class).getCache(name);
	}

	// Waits up to five seconds for a message from another instance to take effect.
	static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		// 50 tries of 100 ms make five seconds; the condition is checked once more after the loop
		// so the answer reflects the final state.
		for(int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	@Test
	void valuesGoThroughBothLevels() {
		try(ConfigurableApplicationContext context = TestApplication.start()) {
			Cache cache = cache(context, "L2_CACHE_MANAGER", "twoLevels");
			Cache caffeine = cache(context, "caffeineCacheManager", "twoLevels");
			Cache redis = cache(context, "redisCacheManager", "twoLevels");
			// The manager keeps one L2Cache per name, so a second lookup gives the same object.
			assertThat(cache).isInstanceOf(L2Cache.class).isSameAs(cache(context, "L2_CACHE_MANAGER", "twoLevels"));
			String key = UUID.randomUUID().toString();
			String onlyInRedis = UUID.randomUUID().toString();

			cache.put(key, "value");
			assertThat(caffeine.get(key).get()).isEqualTo("value");
			assertThat(redis.get(key).get()).isEqualTo("value");
			redis.put(onlyInRedis, "from redis");
			// A first-level miss is filled from Redis, and the value is then also in Caffeine.
			assertThat(cache.get(onlyInRedis).get()).isEqualTo("from redis");
			assertThat(caffeine.get(onlyInRedis).get()).isEqualTo("from redis");

			cache.evict(key);
			assertThat(caffeine.get(key)).isNull();
			assertThat(redis.get(key)).isNull();
			// clear empties both levels, including entries written straight into Redis.
			cache.clear();
			assertThat(caffeine.get(onlyInRedis)).isNull();
			assertThat(redis.get(onlyInRedis)).isNull();
		}
	}

	@Test
	void instancesKeepTheirFirstLevelInStep() throws InterruptedException {
		try(ConfigurableApplicationContext a = TestApplication.start(); ConfigurableApplicationContext b = TestApplication.start()) {
			Cache cacheA = cache(a, "L2_CACHE_MANAGER", "shared");
			L2Cache cacheB = (L2Cache)cache(b, "L2_CACHE_MANAGER", "shared");
			Cache caffeineA = cache(a, "caffeineCacheManager", "shared");
			Cache caffeineB = cache(b, "caffeineCacheManager", "shared");
			String key = UUID.randomUUID().toString();
			cacheA.put(key, "first");
			// B has no first-level copy yet, so it reads A's value from Redis and then keeps it in
			// its own Caffeine level.
			assertThat(cacheB.get(key).get()).isEqualTo("first");
			assertThat(caffeineB.get(key).get()).isEqualTo("first");

			cacheA.put(key, "second");
			// B's Caffeine still holds first until A's message clears it, hence the polling.
			assertThat(eventually(() -> "second".equals(cacheB.get(key).get()))).isTrue();
			assertThat(caffeineA.get(key).get()).isEqualTo("second");
			cacheA.evict(key);
			assertThat(eventually(() -> cacheB.get(key) == null)).isTrue();

			cacheA.put(key, "third");
			assertThat(cacheB.get(key).get()).isEqualTo("third");
			// Two messages B must ignore, one for another cache name and one whose sender is B's
			// own hash code, so B's first level keeps third.
			cacheB.clearCache(new CacheMessage("other", key, 0, L2CacheManager.TOPIC));
			cacheB.clearCache(new CacheMessage("shared", key, cacheB.hashCode(), L2CacheManager.TOPIC));
			assertThat(caffeineB.get(key).get()).isEqualTo("third");
			cacheA.clear();
			// A's clear reaches B through the topic and empties B's first level too.
			assertThat(eventually(() -> caffeineB.get(key) == null)).isTrue();
		}
	}

}
