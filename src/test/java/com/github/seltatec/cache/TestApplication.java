/*
 * Boots the library in a non-web Spring Boot context with caching switched on, adding extra source
 * classes and properties for each test. The caller owns the returned context and must close it.
 * policy reaches through a Spring CaffeineCache to Caffeine's policy, so any other cache type
 * throws ClassCastException.
 */
package com.github.seltatec.cache;

import com.github.benmanes.caffeine.cache.Policy;

import java.util.stream.Stream;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A host application on the real auto-configuration, started with the given beans and properties.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableCaching
public class TestApplication {

	public static ConfigurableApplicationContext start(Class<?>[] sources, String... properties) {
		// TestApplication always comes first, so auto-configuration and @EnableCaching apply
		// whatever sources are added; caller properties come after the fixed two and can override
		// them.
		return new SpringApplicationBuilder(Stream.concat(Stream.of(TestApplication.class), Stream.of(sources)).toArray(Class[]::new))
			.web(WebApplicationType.NONE)
			.properties("spring.main.banner-mode=off", "logging.level.root=WARN")
			.properties(properties)
			.run();
	}

	public static ConfigurableApplicationContext start(String... properties) {
		// The same start with no extra source classes.
		return start(new Class<?>[0], properties);
	}

	public static Policy<Object, Object> policy(CacheManager cacheManager, String name) {
		return ((CaffeineCache)cacheManager.getCache(name)).getNativeCache().policy();
	}

}
