/*
 * Checks that the Redisson client is built from the spring.data.redis and cache.redisson.pool
 * properties, that its codec writes LocalDateTime as plain text, and that RedisSerializerBaseCodec
 * lets a Spring RedisSerializer serve as a Redisson codec. Both tests reach a running Redis and
 * remove the keys they write.
 */
package com.github.seltatec.cache.redis;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.seltatec.cache.TestApplication;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.jupiter.api.Test;
import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

class RedissonConfigurationTest {

	@Test
	void clientFromPropertiesWritesLocalDateTimeAsText() {
		try(ConfigurableApplicationContext context = TestApplication.start("spring.data.redis.host=127.0.0.1",
				"spring.data.redis.database=2", "spring.data.redis.timeout=2s",
				"cache.redisson.pool.max-idle=2", "cache.redisson.pool.max-active=4")) {
			RedissonClient redissonClient = context.getBean(RedissonClient.class);
			SingleServerConfig config = redissonClient.getConfig().useSingleServer();
			assertThat(config.getAddress()).isEqualTo("redis://127.0.0.1:6379");
			assertThat(config.getDatabase()).isEqualTo(2);
			// timeout=2s reaches Redisson in milliseconds, as 2000.
			assertThat(config.getTimeout()).isEqualTo(2000);
			// max-idle 2 becomes the minimum idle size and max-active 4 the pool size.
			assertThat(config.getConnectionMinimumIdleSize()).isEqualTo(2);
			assertThat(config.getConnectionPoolSize()).isEqualTo(4);
			// max-wait is left at the pool's -1, so Redisson's own idle timeout stays.
			assertThat(config.getIdleConnectionTimeout()).isEqualTo(new Config().useSingleServer().getIdleConnectionTimeout());

			String key = UUID.randomUUID().toString();
			RBucket<Stamped> bucket = redissonClient.getBucket(key);
			// No fraction of a second, so equals still holds after the round trip through the
			// seconds-only text.
			Stamped stamped = new Stamped(LocalDateTime.of(2026, 12, 18, 12, 30, 15));
			bucket.set(stamped);
			assertThat(bucket.get()).isEqualTo(stamped);
			// Reading the raw string through StringRedisTemplate shows the stored JSON holds the
			// formatted text.
			assertThat(context.getBean(StringRedisTemplate.class).opsForValue().get(key)).contains("\"time\":\"2026-12-18 12:30:15\"");
			bucket.delete();
		}
	}

	@Data
	@AllArgsConstructor
	@NoArgsConstructor
	static class Stamped {
		private LocalDateTime time;
	}

	@Test
	void codecFromARedisSerializer() throws Exception {
		try(ConfigurableApplicationContext context = TestApplication.start()) {
			String key = UUID.randomUUID().toString();
			// The codec is given for this bucket only, so the client's default codec is untouched.
			RBucket<Object> bucket = context.getBean(RedissonClient.class).getBucket(key, new RedisSerializerBaseCodec(RedisSerializer.string()));
			bucket.set("plain text");
			// The string serializer stores the plain bytes, so StringRedisTemplate reads them
			// unchanged.
			assertThat(context.getBean(StringRedisTemplate.class).opsForValue().get(key)).isEqualTo("plain text");
			assertThat(bucket.get()).isEqualTo("plain text");
			bucket.delete();

			// Only the readable bytes are decoded, from the reader's position.
			ByteBuf buf = Unpooled.buffer(64).writeBytes("--plain".getBytes(StandardCharsets.UTF_8));
			// Seven bytes written and readerIndex 2 leave five readable, exactly plain; the rest
			// of the 64-byte capacity is not read.
			buf.readerIndex(2);
			assertThat(new RedisSerializerBaseCodec(RedisSerializer.string()).getValueDecoder().decode(buf, null)).isEqualTo("plain");
		}
	}

}
