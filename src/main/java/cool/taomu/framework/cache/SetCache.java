/*
 * Named sets of serializable values, kept in Redis sets when a Redis connection exists and
 * otherwise in local concurrent key sets. In Redis each member is Base64 text of its Java
 * serialization. Redis therefore removes duplicates by serialized bytes, while the local sets use
 * equals. add and remove report a Long count in Redis mode and a Boolean locally. The put and
 * remove overloads that take a Set apply add or remove to each element in turn. A single shared
 * instance serves every type argument.
 */
package cool.taomu.framework.cache;

import cool.taomu.framework.crypto.Base64;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.commands.JedisCommands;

public class SetCache<T extends Serializable> implements ICache<String, Set<T>> {
	private final static Logger LOG = LoggerFactory.getLogger(SetCache.class);

	private final ConcurrentHashMap<String, Set<T>> cache = new ConcurrentHashMap<>();

	private final JedisCommands jedis = JedisUtils.getInstance().getJedis();

	/**
	 * Typed Object and cast unchecked in getInstance, so every T shares this one cache.
	 */
	private static Object instance;

	private SetCache() {

	}

	@SuppressWarnings("unchecked")
	public static synchronized <T extends Serializable> SetCache<T> getInstance() {
		if (SetCache.instance == null) {
			instance = new SetCache<T>();
		}
		return (SetCache<T>) instance;
	}

	public Set<T> get(String key) {
		if (this.jedis != null) {
			LOG.info("从jedis中获取数据,key:{}", key);
			// SMEMBERS returns all members at once; each is decoded and deserialized into a fresh
			// HashSet.
			Set<String> results = this.jedis.smembers(key);
			if (!IterableExtensions.isNullOrEmpty(results)) {
				HashSet<T> hashSet = new HashSet<T>();
				for (String result : results) {
					byte[] bytes = result.getBytes();
					Base64 base64 = new Base64(bytes);
					byte[] decode = base64.decode();
					if (!IterableExtensions.isNullOrEmpty((Iterable<?>) Conversions.doWrapArray(decode))) {
						hashSet.add(SerializationUtils.deserialize(decode));
					}
				}
				// A missing or empty Redis set falls through to return null rather than an empty
				// set.
				return hashSet;
			}
		} else {
			LOG.info("从本地缓存中获取数据,key:{}", key);
			if (this.cache.containsKey(key)) {
				// Returns the live local set, so changes the caller makes to it change the cache.
				return this.cache.get(key);
			}
		}
		return null;
	}

	public Object add(String key, T value) {
		try {
			Object addResult = null;
			if (this.jedis != null) {
				long jedisAdded = 0L;
				if (value != null) {
					LOG.info("将数据压入jedis中,key:{}", key);
					byte[] ser = SerializationUtils.serialize(value);
					Base64 base64 = new Base64(ser);
					byte[] encodedBytes = base64.encode();
					String encodedString = new String(encodedBytes, "UTF-8");
					// SADD returns 1 when the member was new and 0 when it was already present; a
					// null value skips Redis and reports 0.
					jedisAdded = this.jedis.sadd(key, encodedString);
				}
				addResult = jedisAdded;
			} else {
				LOG.info("将数据压入本地缓存中,key:{}", key);
				boolean localAdded = false;
				if (this.cache.containsKey(key)) {
					localAdded = this.cache.get(key).add(value);
				} else {
					LOG.info("创建一个Set");
					Set<T> newSet = ConcurrentHashMap.newKeySet();
					// putIfAbsent then get lets concurrent first adders share one set. A null
					// value is rejected by the concurrent key set.
					this.cache.putIfAbsent(key, newSet);
					localAdded = this.cache.get(key).add(value);
				}
				addResult = localAdded;
			}
			return addResult;
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	public Object remove(String key, T value) {
		try {
			Object removeResult = null;
			if (this.jedis != null) {
				long jedisRemoved = 0L;
				if (value != null) {
					LOG.info("将数据{}从jedis中移除", key);
					byte[] ser = SerializationUtils.serialize(value);
					Base64 base64 = new Base64(ser);
					byte[] encodedBytes = base64.encode();
					String encodedString = new String(encodedBytes, "UTF-8");
					// SREM matches by exact encoded string, so only values that serialize
					// identically are removed.
					jedisRemoved = this.jedis.srem(key, encodedString);
				}
				removeResult = jedisRemoved;
			} else {
				LOG.info("将数据{}从本地缓存中移除", key);
				boolean localRemoved = false;
				if (this.cache.containsKey(key)) {
					// A missing key reports false without creating a set.
					localRemoved = this.cache.get(key).remove(value);
				}
				removeResult = localRemoved;
			}
			return removeResult;
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	public static void main(String[] args) {
		// Calls the private constructor directly, bypassing the shared instance.
		SetCache<String> s = new SetCache<String>();
		s.add("key", "aaa");
		s.add("key", "bbb");
		InputOutput.println(s.get("key"));
	}

	@Override
	public void remove(String key) {
		if (this.jedis != null) {
			LOG.info("将集合{}从jedis中移除", key);
			this.jedis.del(key);
		} else {
			LOG.info("将集合{}从本地缓存中移除", key);
			this.cache.remove(key);
		}
	}

	@Override
	public void refresh(String key) {
		// 集合不在本地保存 Redis 的数据, 每次读取都访问 Redis 或本地缓存, 无需重新加载
	}

	@Override
	public void put(final String key, Set<T> value) {
		// Adds element by element; there is no atomic bulk insert, and per-element results are
		// discarded.
		value.forEach((T it) -> {
			SetCache.this.add(key, it);
		});
	}

	@Override
	public void remove(final String key, Set<T> value) {
		value.forEach((T it) -> {
			SetCache.this.remove(key, it);
		});
	}
}
