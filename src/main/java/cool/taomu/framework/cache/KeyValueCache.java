/*
 * Two-level key/value cache. A Guava LoadingCache keeps values in memory, and Redis, when
 * configured, holds them as Base64 text of Java-serialized bytes. A write goes to both layers. A
 * read hits memory first; on a miss the loader fetches from Redis, decodes it and deserializes it.
 * Values are wrapped in Optional, so a missing key is cached as absent instead of null.
 */
package cool.taomu.framework.cache;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.crypto.Base64;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.commands.JedisCommands;

public class KeyValueCache implements ICache<String,Serializable> {
	private final static Logger LOG = LoggerFactory.getLogger(KeyValueCache.class);
	
	/**
	 * Static, but assigned in the private constructor, which runs once while the static instance
	 * below is created.
	 */
	private static LoadingCache<String,Optional<Serializable>> cache;
	
	private KeyValueCache() {
		// The instance fields jedis and config are initialized before this constructor body runs,
		// even though they are declared further down.
		CacheBuilder<Object,Object> builder = CacheBuilder.newBuilder()
		.concurrencyLevel(Runtime.getRuntime().availableProcessors())
		.initialCapacity(this.config.getCache().getCapacity())
		.maximumSize(this.config.getCache().getMaximumSize().intValue());
		KeyValueCache.cache = builder.
		build(new CacheLoader<String,Optional<Serializable>>() {
			@Override
			public Optional<Serializable> load(String key) throws Exception {
				if(KeyValueCache.this.jedis != null) {
					LOG.info("从redis中加载数据");
					String result = KeyValueCache.this.jedis.get(key);
					if(result == null) {
						// Absent is returned because a LoadingCache cannot hold null; get turns it
						// back into null.
						return Optional.absent();
					}
					byte[] bytes = result.getBytes();
					Base64 base64 = new Base64(bytes);
					byte[] decode = base64.decode();
					return Optional.of(SerializationUtils.deserialize(decode));
				}
				// Without Redis the loader yields absent, so a refresh replaces a value that
				// exists only in memory with absent.
				return Optional.absent();
			}	
		});
	}
	
	private static final KeyValueCache instance = new KeyValueCache();
	
	public static KeyValueCache getInstance() {
		return instance;
	}
	
	private final JedisCommands jedis = JedisUtils.getInstance().getJedis();
	
	private final ConfigureEntity config = ConfigureManage.loadConfig();

	public String store(String key,Serializable value) {
		// Stored locally first, so get can return the value even without Redis.
		KeyValueCache.cache.put(key, Optional.of(value));
		if(this.jedis != null) {
			byte[] result = SerializationUtils.serialize(value);
			Base64 base64 = new Base64(result);
			byte[] encode = base64.encode();
			String resultString = new String(encode);
			// Returns the Redis SET reply, or null when there is no Redis.
			return this.jedis.set(key, resultString);
		}
		return null;
	}
	
	public Serializable get(String key) {
		try {
			// A miss calls load, which may query Redis; the absent result is then cached until
			// eviction or refresh.
			Optional<Serializable> result = KeyValueCache.cache.get(key);
			if(!result.isPresent()) {
				return null;
			}
			return result.get();
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
	
	public void refresh(String key) {
		KeyValueCache.cache.refresh(key);
	}

	public void remove(String key) {
		KeyValueCache.cache.invalidate(key);
		if(this.jedis != null) {
			this.jedis.del(key);
		}
	}
	
	public static void main(String[] args) {
		KeyValueCache instance2 = KeyValueCache.getInstance();
		instance2.store("aa", "bb");
		System.out.println(instance2.get("aa"));
		instance2.refresh("aa");
		instance2.refresh("aa");
		instance2.refresh("aa");
	}

	@Override
	public void put(String key, Serializable value) {
		this.store(key, value);
	}

	@Override
	public void remove(String key, Serializable value) {
		// The comparison uses get, so it may load the value from Redis before comparing with
		// equals.
		if (Objects.equals(this.get(key), value)) {
			this.remove(key);
		}
	}
}
