package com.github.seltatec.cache;

import com.github.seltatec.springtool.SpringBeanUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Finds every @CacheSimpleConfig on the methods of the application's beans and turns each one into
 * a cache builder through the conversion factory. Factory results that are null are left out.
 */
public class AnnotationConfigCacheBuilder<T> {

	private final SpringBeanUtil springBeanUtil;

	private Function<CacheSimpleConfig, T> conversionFactory;

	// Found once, on the first get(); the Caffeine and Redis setups both read them at start-up.
	private List<CacheSimpleConfig> annotations;

	public AnnotationConfigCacheBuilder(SpringBeanUtil springBeanUtil) {
		this.springBeanUtil = springBeanUtil;
	}

	public AnnotationConfigCacheBuilder<T> setConversionFactory(Function<CacheSimpleConfig, T> conversionFactory) {
		this.conversionFactory = conversionFactory;
		return this;
	}

	public Collection<T> get() {
		if(annotations == null) {
			annotations = findAnnotations();
		}
		List<T> caches = new ArrayList<>();
		for(CacheSimpleConfig cacheSimpleConfig : annotations) {
			T cache = conversionFactory.apply(cacheSimpleConfig);
			if(cache != null) {
				caches.add(cache);
			}
		}
		return caches;
	}

	// Reads the bean types without creating the beans, and each class once, however many beans
	// it backs.
	private List<CacheSimpleConfig> findAnnotations() {
		ApplicationContext context = springBeanUtil.getApplicationContext();
		Set<Class<?>> beanTypes = new LinkedHashSet<>();
		for(String beanName : context.getBeanDefinitionNames()) {
			Class<?> beanType = context.getType(beanName, false);
			if(beanType != null) {
				beanTypes.add(ClassUtils.getUserClass(beanType));
			}
		}
		List<CacheSimpleConfig> annotations = new ArrayList<>();
		for(Class<?> beanType : beanTypes) {
			for(Method method : ReflectionUtils.getUniqueDeclaredMethods(beanType)) {
				CacheSimpleConfig annotation = AnnotatedElementUtils.findMergedAnnotation(method, CacheSimpleConfig.class);
				if(annotation != null) {
					annotations.add(annotation);
				}
			}
		}
		return annotations;
	}

}
