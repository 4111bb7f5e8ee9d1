/*
 * Checks the Redis cache setup: a RedisSerializer bean decides how the cache manager and
 * redisTemplate write values, and a RedisBuilder with no expiry set still gives a TTL of 120
 * seconds. The first test writes under random keys and deletes them at the end.
 */
package com.github.seltatec.cache.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.seltatec.cache.CacheSimpleConfig;
import com.github.seltatec.cache.TestApplication;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.cache.RedisCacheConfiguration;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

class RedisConfigTest {

	@Test
	void valuesAreWrittenWithTheRedisSerializerBean() {
		try(ConfigurableApplicationContext context = TestApplication.start(new Class<?>[] {WithSerializer.class})) {
			StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
			String value = "value";
			// The expected stored text is what the JSON serializer itself makes of the value.
			String json = new String(RedisSerializer.json().serialize(value), StandardCharsets.UTF_8);
			String key = UUID.randomUUID().toString();

			context.getBean("redisCacheManager", CacheManager.class).getCache("serialized").put(key, value);
			// The entry sits under serialized::key and holds the bean's JSON output.
			assertThat(redis.opsForValue().get("serialized::" + key)).isEqualTo(json);
			// duration 40 in the default unit of seconds; the range allows for time passing before
			// the read.
			assertThat(redis.getExpire("serialized::" + key)).isBetween(35L, 40L);
			assertThat(context.getBean("redisCacheManager", CacheManager.class).getCache("serialized").get(key).get()).isEqualTo(value);

			context.getBean("redisTemplate", RedisTemplate.class).opsForValue().set(key, value);
			// redisTemplate writes values with the same serializer bean.
			assertThat(redis.opsForValue().get(key)).isEqualTo(json);
			redis.delete(java.util.List.of(key, "serialized::" + key));
		}
	}

	@Test
	void builderWithoutExpiryKeeps120Seconds() {
		// Built without a Spring context, so this test needs no Redis.
		RedisCacheConfiguration configuration = RedisBuilder.builder().name("plain").defaultCacheConfig(RedisCacheConfiguration.defaultCacheConfig()).build().get();
		assertThat(configuration.getTtlFunction().getTimeToLive("key", "value")).isEqualTo(java.time.Duration.ofSeconds(120));
	}

	static class WithSerializer {

		@Bean
		RedisSerializer<Object> redisSerializer() {
			return RedisSerializer.json();
		}

		/**
		 * Found by the annotation scan because WithSerializer is a source class and so a bean.
		 */
		@CacheSimpleConfig(cacheName = "serialized", duration = 40)
		public void serialized() {}

	}

}
