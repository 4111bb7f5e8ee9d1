/*
 * Holds the settings for one named Caffeine cache and turns them into a Spring CaffeineCache in
 * get(). The getters fill in defaults for unset fields. get() reads every setting through those
 * getters, so the defaults decide which Caffeine options get applied.
 */
package com.github.seltatec.cache.caffeine;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.seltatec.cache.CacheBuilder;
import com.github.seltatec.cache.Duration;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.cache.caffeine.CaffeineCache;

@Data
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class CaffeineBuilder implements CacheBuilder<CaffeineCache> {
	
	private Integer initialCapacity;
	private Long maximumSize;
	private Long maximumWeight;
	private Duration expireAfterAccess;
	private Duration expireAfterWrite;
	private String name;

	/**
	 * An unset capacity becomes 100, so get() always sets an initial capacity.
	 */
	public Integer getInitialCapacity() {
		if(initialCapacity == null) {
			return 100;
		}
		return initialCapacity;
	}
	
	/**
	 * Falls back to 300 only when neither limit is set. With only a weight set it returns null, so
	 * get() takes the weight branch; with both set, the size wins.
	 */
	public Long getMaximumSize() {
		if(maximumWeight == null && maximumSize == null) {
			return 300L;
		}
		return maximumSize;
	}

	public Long getMaximumWeight() {
		return maximumWeight;
	}

	public Duration getExpireAfterAccess() {
		return expireAfterAccess;
	}

	/**
	 * When neither expiry is set, 120 seconds is written into the field, so later calls and
	 * toString see it too.
	 */
	public Duration getExpireAfterWrite() {
		if(expireAfterAccess == null && expireAfterWrite == null) {
			expireAfterWrite = new Duration(120L, TimeUnit.SECONDS);
		}
		return expireAfterWrite;
	}
	
	@Override
	public CaffeineCache get(){
		Caffeine<Object, Object> caffeine = Caffeine.newBuilder();
		if(getInitialCapacity() != null) {
			caffeine.initialCapacity(getInitialCapacity());
		}
		if(getExpireAfterAccess() != null) {
			caffeine.expireAfterAccess(getExpireAfterAccess().getDuration(), getExpireAfterAccess().getUnit());
		}
		if(getExpireAfterWrite() != null) {
			caffeine.expireAfterWrite(getExpireAfterWrite().getDuration(), getExpireAfterWrite().getUnit());
		}
		// Size and weight exclude each other here: a size of 500 with a weight of 1000 applies
		// only maximumSize(500).
		if(getMaximumSize() != null) {
			caffeine.maximumSize(getMaximumSize());
		}else if(getMaximumWeight() != null) {
			// Each entry weighs 1, as Caffeine needs a weigher for a maximum weight.
			caffeine.maximumWeight(getMaximumWeight()).weigher((key, value) -> 1);
		}
		return new CaffeineCache(name, caffeine.build());
	}

}
