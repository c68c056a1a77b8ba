/*
 * Wraps a Caffeine cache keyed by string, whose entries expire a set number of seconds after being
 * written and whose entry count is capped. The setters only take effect if called before init,
 * which builds the cache. put, get and remove need init first. close empties and drops the cache,
 * so later calls to them throw until init runs again.
 */
package com.transsion.hippo.base.socket.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedData<T> {

	private static final Logger log = LoggerFactory.getLogger(CachedData.class);
	
	// 标签内容
	private String tag = "";
	
	// 过期时间 单位 秒
	private int expireSeconds = 10;
	
	// 最大上限
	private int maxSize = 100000;
	
	private Cache<String, T> cache = null;
	
	public void init() {
		this.cache = Caffeine.newBuilder()
				.expireAfterWrite(expireSeconds, TimeUnit.SECONDS)
				.maximumSize(maxSize)
				.recordStats()
				.build();
		
		if (log.isInfoEnabled()) {
			log.info("CachedData [{}] [{}s] [{}] is inited!", tag, expireSeconds, maxSize);
		}
	}
	
	public void close() {
		if (cache != null) {
			cache.invalidateAll();
			cache = null;
		}
		
		if (log.isInfoEnabled()) {
			log.info("CachedData [{}] is closed!", tag);
		}
	}
	
	public void put(String key, T data) {
		cache.put(key, data);
	}
	
	public T get(String key) {
		return cache.getIfPresent(key);
	}
	
	/**
	 * Reads the value first so it can be returned, then invalidates it; an absent or expired key
	 * gives null and removes nothing.
	 */
	public T remove(String key) {
		T data = cache.getIfPresent(key);
		if (data != null) {
			cache.invalidate(key);
			return data;
		}
		return null;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setExpireSeconds(int expireSeconds) {
		this.expireSeconds = expireSeconds;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
}
