package com.github.seltatec.cache;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Tells the other instances that a key of a cache changed; a null key stands for the whole cache.
 * The sender is the hashCode of the publishing cache.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CacheMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cacheName;
	private Object key;
	private int sender;
	private String topic;

}
