/*
 * Named FIFO queues of serializable values, kept in Redis lists when a Redis connection exists and
 * otherwise in local LinkedBlockingQueues. A value is pushed with LPUSH and popped with RPOP,
 * giving first-in first-out order, the same order the local queues give. In Redis each element is
 * stored as Base64 text of its Java serialization. A single shared instance serves every type
 * argument.
 */
package cool.taomu.framework.cache;

import cool.taomu.framework.crypto.Base64;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.StringExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.commands.JedisCommands;

public class QueueCache<T extends Serializable> implements ICache<String, T> {
	private final static Logger LOG = LoggerFactory.getLogger(QueueCache.class);

	private final ConcurrentHashMap<String, BlockingQueue<T>> cache = new ConcurrentHashMap<>();

	private final JedisCommands jedis = JedisUtils.getInstance().getJedis();

	/**
	 * One object for all T; getInstance casts it unchecked, so callers must agree on element types
	 * per key.
	 */
	private static QueueCache<?> instance;

	private QueueCache() {

	}

	@SuppressWarnings("unchecked")
	public static synchronized <T extends Serializable> QueueCache<T> getInstance() {
		if (QueueCache.instance == null) {
			instance = new QueueCache<T>();
		}
		return (QueueCache<T>) instance;
	}

	public T poll(String key) {
		if (this.jedis != null) {
			LOG.info("从jedis中获取数据,key:{}", key);
			// RPOP takes from the tail while put pushes to the head, so the oldest element comes
			// out first.
			String result = this.jedis.rpop(key);
			if (!StringExtensions.isNullOrEmpty(result)) {
				byte[] bytes = result.getBytes();
				Base64 base64 = new Base64(bytes);
				byte[] decode = base64.decode();
				// A null, empty or empty-decoding entry yields null, the same as an empty queue.
				if (!IterableExtensions.isNullOrEmpty((Iterable<?>) Conversions.doWrapArray(decode))) {
					return SerializationUtils.deserialize(decode);
				}
			}
		} else {
			LOG.info("从本地缓存中获取数据,key:{}", key);
			if (this.cache.containsKey(key)) {
				// Non-blocking poll: it returns null when the queue is empty instead of waiting.
				return this.cache.get(key).poll();
			}
		}
		return null;
	}

	@Override
	public void put(String key, T value) {
		try {
			if (this.jedis != null) {
				// Null values are silently skipped in Redis mode; locally, LinkedBlockingQueue.put
				// rejects null with a NullPointerException.
				if (value != null) {
					LOG.info("将数据压入jedis中,key:{}", key);
					byte[] ser = SerializationUtils.serialize(value);
					Base64 base64 = new Base64(ser);
					byte[] encodedBytes = base64.encode();
					String encodedString = new String(encodedBytes, "UTF-8");
					this.jedis.lpush(key, encodedString);
				}
			} else {
				LOG.info("将数据压入本地缓存中,key:{}", key);
				if (this.cache.containsKey(key)) {
					this.cache.get(key).put(value);
				} else {
					LinkedBlockingQueue<T> newQueue = new LinkedBlockingQueue<>();
					// putIfAbsent followed by get makes concurrent first writers share one queue;
					// the queue that loses the race is discarded.
					this.cache.putIfAbsent(key, newQueue);
					this.cache.get(key).put(value);
				}
			}
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	@Override
	public T get(String key) {
		return this.poll(key);
	}

	@Override
	public void remove(String key) {
		if (this.jedis != null) {
			LOG.info("将队列{}从jedis中移除", key);
			this.jedis.del(key);
		} else {
			LOG.info("将队列{}从本地缓存中移除", key);
			this.cache.remove(key);
		}
	}

	@Override
	public void remove(String key, T value) {
		if (this.jedis != null) {
			LOG.info("将数据{}从jedis中移除", key);
			byte[] ser = SerializationUtils.serialize(value);
			Base64 base64 = new Base64(ser);
			// Count 0 removes every list element equal to this encoding. A match needs the value
			// to serialize to exactly the stored bytes.
			this.jedis.lrem(key, 0, new String(base64.encode()));
		} else if (this.cache.containsKey(key)) {
			LOG.info("将数据{}从本地缓存中移除", key);
			// Removes only one element that equals the value.
			this.cache.get(key).remove(value);
		}
	}

	@Override
	public void refresh(String key) {
		// 队列不在本地保存 Redis 的数据, 每次读取都访问 Redis 或本地缓存, 无需重新加载
	}
}
