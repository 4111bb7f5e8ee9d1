/*
 * Spring configuration that builds the caffeineCacheManager bean when Caffeine and Spring's
 * CaffeineCacheManager are on the classpath and no such bean exists yet. It gathers cache builders
 * in a fixed order: annotation-derived configs, then CaffeineCacheConfigGather beans, then the
 * properties grouping. The builders are fed into a MyCaffeineCacheManager, which keeps the last
 * builder for each name, so a later source overrides an earlier one with the same cache name.
 */
package com.github.seltatec.cache.caffeine;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.seltatec.cache.AnnotationConfigCacheBuilder;
import com.github.seltatec.cache.CacheBuilder;
import com.github.seltatec.cache.CacheSimpleConfig;
import com.github.seltatec.cache.Duration;
import com.github.seltatec.cache.properties.CaffeineCacheProperties;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.caffeine.CaffeineCache;
import org.springframework.cache.caffeine.CaffeineCacheManager;
import org.springframework.context.annotation.Bean;

@ConditionalOnClass({Caffeine.class, CaffeineCacheManager.class})
public class CaffeineConfig{
	
	@Autowired(required = false)
	private List<CaffeineCacheConfigGather> cacheConfigs;
	@Autowired
	private CaffeineCacheProperties caffeineCacheProperties;
	@Autowired(required=false)
	private AnnotationConfigCacheBuilder annotationConfigCacheBuilder;
	
	@Bean("caffeineCacheManager")
	@ConditionalOnMissingBean(name = "caffeineCacheManager",value = CaffeineCacheManager.class)
	public CaffeineCacheManager caffeineCacheManager() {
		CaffeineCacheConfig cacheConfigCollect = initCaffeineCacheConfig();
		MyCaffeineCacheManager cacheManager = new MyCaffeineCacheManager();
		// Caches looked up by a name that no builder registered are left to the parent manager,
		// which builds them from this default.
		cacheManager.setCaffeine(cacheConfigCollect.getDefaultCache());
		cacheManager.setAllowNullValues(caffeineCacheProperties.getAllowNullValues());
		// accept builds each cache right away, so every collected cache exists before the bean is
		// returned.
		cacheConfigCollect.exportConsumer(cacheManager);
		return cacheManager;
	}
	
	CaffeineCacheConfig initCaffeineCacheConfig() {
		CaffeineCacheConfig cacheConfigCollect = new CaffeineCacheConfig();
		if(annotationConfigCacheBuilder != null ) {
			cacheConfigCollect.addCaches(getCaffeineAnnotationConfigCacheBuilder().get());
		}
		if(cacheConfigs != null) {
			for(CaffeineCacheConfigGather cacheConfig : cacheConfigs) {
				// The first gather bean that returns a non-null builder sets the default, and
				// later ones are ignored.
				cacheConfigCollect.addDefaultCache(cacheConfig.getDefaultCaffeineConfig());
				cacheConfig.addCaffeineCacheConfig(cacheConfigCollect);
			}
		}
		// Added last, so on a name clash these property-defined caches replace the ones from
		// annotations or gather beans.
		Collection<CaffeineBuilder> caffeineCacheGrouping = caffeineCacheProperties.getCaffeineCacheGrouping();
		if(caffeineCacheGrouping != null) {
			caffeineCacheGrouping.forEach(c -> cacheConfigCollect.addCache(c));
		}
		return cacheConfigCollect;
	}
	
	private AnnotationConfigCacheBuilder<CacheBuilder<CaffeineCache>> getCaffeineAnnotationConfigCacheBuilder() {
		return annotationConfigCacheBuilder.setConversionFactory(o -> {
			CacheSimpleConfig cacheSimpleConfig = (CacheSimpleConfig)o;
			// A missing or empty name yields null, which MyCaffeineCacheManager.accept skips.
			if(cacheSimpleConfig.cacheName() == null || "".equals(cacheSimpleConfig.cacheName())) {
				return null;
			}
			// The initial capacity is the smaller of maximumSize and 100: a maximum of 50 gives
			// 50, and 500 gives 100. expireAfterWrite is always set here, so the 120-second
			// default in getExpireAfterWrite never applies.
			return CaffeineBuilder.builder().initialCapacity(100L > cacheSimpleConfig.maximumSize() ? (int) cacheSimpleConfig.maximumSize() : 100)
				.maximumSize(cacheSimpleConfig.maximumSize())
				.expireAfterWrite(new Duration(cacheSimpleConfig.duration(), cacheSimpleConfig.unit()))
				.name(cacheSimpleConfig.cacheName()).build();
			
		});
	}
}
