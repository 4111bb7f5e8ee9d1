/*
 * main closes the context as soon as run returns, after the runner has finished, so the program
 * ends once every argument has been printed.
 */
package com.github.seltatec.cache.example;

import com.github.seltatec.cache.CacheSimpleConfig;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * An application that uses the library: it looks each command-line argument up twice and prints
 * whether the value was loaded or came from the cache.
 */
@SpringBootApplication
@EnableCaching
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args).close();
	}

	@Bean
	ApplicationRunner runner(Greetings greetings) {
		return args -> {
			for(String name : args.getNonOptionArgs()) {
				for(int i = 0; i < 2; i++) {
					// Comparing the counter before and after the call tells a load from a hit: the
					// first pass for a name prints loaded and the second prints from the cache,
					// unless a cache level already holds the name.
					int loads = greetings.loads();
					String greeting = greetings.greet(name);
					System.out.println(greeting + (greetings.loads() > loads ? " (loaded)" : " (from the cache)"));
				}
			}
		};
	}

	@Component
	public static class Greetings {

		private final AtomicInteger loads = new AtomicInteger();

		@Cacheable("greetings")
		@CacheSimpleConfig(cacheName = "greetings", maximumSize = 100, duration = 60)
		public String greet(String name) {
			// Runs only on a miss, which is what the runner detects.
			loads.incrementAndGet();
			return "Hello, " + name;
		}

		public int loads() {
			return loads.get();
		}

	}

}
