/*
 * Combines two Spring caches into one. Reads check cache1 first, then fall back to cache2 and copy
 * any hit into cache1. Writes, evictions and clears go to cache2 and then cache1, and each one
 * publishes a CacheMessage through eventPublisher. A shared lock object serializes loading in get
 * and the check-then-insert in putIfAbsent within this instance. Messages coming from elsewhere
 * arrive through clearCache, which only drops cache1 entries, so other instances with the same
 * cache name keep their first level in step.
 */
package com.github.seltatec.cache.l2cache;

import com.github.seltatec.cache.CacheMessage;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;
import org.springframework.cache.Cache;
import org.springframework.cache.support.AbstractValueAdaptingCache;

@Slf4j
public class L2Cache extends AbstractValueAdaptingCache {

    private String name;

    private Cache cache1;

    private Cache cache2;

    private String topic;

    /**
     * Guards only the load path of get and the body of putIfAbsent; plain put, evict and clear run
     * without it.
     */
    private Object lock = new Object();

    private Consumer<CacheMessage> eventPublisher;

    protected L2Cache(boolean allowNullValues) {
        super(allowNullValues);
    }


    public L2Cache(final String name, final String topic, final Cache cache1, final Cache cache2,
        final Consumer<CacheMessage> eventPublisher) {
        super(true);
        this.topic = topic;
        this.name = name;
        this.cache1 = cache1;
        this.cache2 = cache2;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Object getNativeCache() {
        return this;
    }

    @Override
    public <T> T get(final Object key, final Callable<T> valueLoader) {
        Object value = lookup(key);
        if(value != null) {
            return (T)value;
        }

        // The second lookup under the lock stops two threads that both missed from calling the
        // loader twice for the same key.
        synchronized (lock) {
            value = lookup(key);
            if(value != null) {
                return (T) value;
            }

            try {
                value = valueLoader.call();
            } catch (Exception ex) {
                throw new ValueRetrievalException(key, valueLoader, ex);
            }

            // Stores the loaded value through put, so it reaches both levels and publishes a
            // message, while the caller still gets the raw loaded value.
            Object storeValue = toStoreValue(value);
            put(key, storeValue);
            return (T)value;
        }
    }

    @Override
    public void put(final Object key, final Object value) {
        if(!super.isAllowNullValues() && value == null) {
            this.evict(key);
            return;
        }

        // cache2 is written before cache1 and the message goes out last, so a receiver that drops
        // its copy then finds the new value in cache2.
        cache2.put(key, value);

        cache1.put(key, value);

        eventPublisher.accept(getCacheMessage(key));
    }

    private CacheMessage getCacheMessage(final Object key) {
        return new CacheMessage(this.name, key, this.hashCode(), topic);
    }

    @Override
    public ValueWrapper putIfAbsent(final Object key, final Object value) {
        ValueWrapper valueWrapper = null;
        Object prevValue = null;

        synchronized (lock) {
            valueWrapper = this.cache2.get(key);
            if(valueWrapper != null) {
                prevValue = valueWrapper.get();
            }

            // A wrapper holding null counts as absent, so both that case and a missing key go on
            // to insert.
            if(prevValue == null) {
                valueWrapper = this.cache2.putIfAbsent(key, value);
                eventPublisher.accept(getCacheMessage(key));

                cache1.put(key, toStoreValue(value));
            }
        }

        // Returns the wrapper read from cache2 when a value existed, otherwise whatever
        // cache2.putIfAbsent returned.
        return valueWrapper;
    }

    @Override
    public void evict(final Object key) {
        this.cache2.evict(key);
        this.cache1.evict(key);
        eventPublisher.accept(getCacheMessage(key));
    }

    @Override
    public void clear() {
        this.cache2.clear();

        this.cache1.clear();

        // A null key in the message stands for the whole cache, and clearLocal treats it as a full
        // clear.
        eventPublisher.accept(getCacheMessage(null));
    }

    protected Object lookup(final Object key) {
        Object value = null;
        ValueWrapper valueWrapper = cache1.get(key);
        if (valueWrapper != null) {
            value = valueWrapper.get();
        }
        if(value != null) {
            log.debug("get cache from ehcache, the key is : {}", key);
            return value;
        }

        valueWrapper = this.cache2.get(key);
        if (valueWrapper != null) {
            value = valueWrapper.get();
        }
        if(value != null) {
            log.debug("get cache from redis and put in ehcache, the key is : {}", key);
            // Promotes a cache2 hit into cache1 so the next lookup for this key stops at the first
            // level.
            this.cache1.put(key, value);
        }

        return value;
    }

    private void clearLocal(final Object key) {
        log.debug("clear local cache, the key is : {}", key);
        if(key == null) {
            this.cache1.clear();
        }else{
            this.cache1.evict(key);
        }
    }

    /**
     * Skips messages for another cache name and messages whose sender equals this instance's
     * hashCode, because this instance already changed its own cache1 before publishing.
     */
    public void clearCache(CacheMessage cacheMessage){
        if(!this.name.equals(cacheMessage.getCacheName())
            || this.hashCode()==cacheMessage.getSender()) {
            return;
        }
        clearLocal(cacheMessage.getKey());
    }
}
