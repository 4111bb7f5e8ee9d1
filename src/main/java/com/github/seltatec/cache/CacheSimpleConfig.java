package com.github.seltatec.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Declares a cache on a bean method, for instance beside @Cacheable. An empty cacheName declares
 * nothing.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CacheSimpleConfig {

	String cacheName() default "";

	long maximumSize() default 300L;

	long duration() default 120L;

	TimeUnit unit() default TimeUnit.SECONDS;

}
