/*
 * Binds three Caffeine caches from cache.caffeine.caffeine-cache-grouping and checks what each one
 * ends up with, plus the defaults given to a name nobody declared. The results show that unset
 * limits fall back: a grouping without a maximum size or weight gets 300 entries, and an
 * undeclared cache gets 300 entries and 120 seconds of expiry after access.
 */
package com.github.seltatec.cache.caffeine;

import static com.github.seltatec.cache.TestApplication.policy;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

import com.github.seltatec.cache.TestApplication;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.cache.CacheManager;
import org.springframework.context.ConfigurableApplicationContext;

class CaffeineConfigTest {

	@Test
	void cachesFromPropertiesAndTheDefaultSpec() {
		try(ConfigurableApplicationContext context = TestApplication.start(
				"cache.caffeine.caffeine-cache-grouping[0].name=grouped",
				"cache.caffeine.caffeine-cache-grouping[0].maximum-size=5",
				"cache.caffeine.caffeine-cache-grouping[0].initial-capacity=2",
				"cache.caffeine.caffeine-cache-grouping[0].expire-after-write.duration=10",
				"cache.caffeine.caffeine-cache-grouping[0].expire-after-write.unit=SECONDS",
				"cache.caffeine.caffeine-cache-grouping[1].name=accessed",
				"cache.caffeine.caffeine-cache-grouping[1].expire-after-access.duration=3",
				"cache.caffeine.caffeine-cache-grouping[1].expire-after-access.unit=MINUTES",
				"cache.caffeine.caffeine-cache-grouping[2].name=weighed",
				"cache.caffeine.caffeine-cache-grouping[2].maximum-weight=50",
				"cache.caffeine.allow-null-values=false")) {
			CacheManager cacheManager = context.getBean("caffeineCacheManager", CacheManager.class);
			assertThat(policy(cacheManager, "grouped").eviction().get().getMaximum()).isEqualTo(5);
			assertThat(policy(cacheManager, "grouped").expireAfterWrite().get().getExpiresAfter(TimeUnit.SECONDS)).isEqualTo(10);
			assertThat(policy(cacheManager, "grouped").expireAfterAccess()).isEmpty();
			// 3 MINUTES becomes 180 seconds, and with no expire-after-write set the policy has
			// none.
			assertThat(policy(cacheManager, "accessed").expireAfterAccess().get().getExpiresAfter(TimeUnit.SECONDS)).isEqualTo(180);
			assertThat(policy(cacheManager, "accessed").expireAfterWrite()).isEmpty();
			// No size is set in this grouping, so the 300 default applies.
			assertThat(policy(cacheManager, "accessed").eviction().get().getMaximum()).isEqualTo(300);
			// maximum-weight shows up as the eviction maximum, just as a size would.
			assertThat(policy(cacheManager, "weighed").eviction().get().getMaximum()).isEqualTo(50);

			assertThat(policy(cacheManager, "undeclared").eviction().get().getMaximum()).isEqualTo(300);
			assertThat(policy(cacheManager, "undeclared").expireAfterAccess().get().getExpiresAfter(TimeUnit.SECONDS)).isEqualTo(120);
			// allow-null-values=false makes the undeclared cache reject a null value, while
			// grouped still accepts one, so the flag does not reach caches declared in a grouping.
			assertThatIllegalArgumentException().isThrownBy(() -> cacheManager.getCache("undeclared").put("key", null));
			cacheManager.getCache("grouped").put("key", null);
		}
	}

}
