/*
 * Runs the caches against one Redis server from redis.yml and checks the data as Redis holds it,
 * through a separate raw Jedis client. The cache stores values as Base64 text of Java
 * serialization. encode reproduces that text, so the test can compare raw Redis contents and write
 * values the cache must read back. connect loads the config, opens the raw client to the first
 * server and wipes its data before any test.
 */
package cool.taomu.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.HostEntity;
import cool.taomu.framework.crypto.Base64;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * 单台 Redis 服务器: src/test/resources/redis.yml, .ci/run 启动的 6390 端口
 */
public class RedisCacheTest {
	/**
	 * Raw client beside the cache, used to read and write Redis directly.
	 */
	private static Jedis client;

	@BeforeAll
	public static void connect() {
		System.setProperty("taomu.config", "src/test/resources/redis.yml");
		HostEntity host = ConfigureManage.loadConfig().getCache().getJedis().getCluster().get(0);
		client = new Jedis(host.getIp(), host.getPort());
		// FLUSHALL clears every database on that server, so keys from earlier runs cannot affect
		// the assertions.
		client.flushAll();
	}

	private static String encode(Serializable value) {
		// Java-serializes the value, Base64-encodes the bytes and builds a String with the
		// platform charset; Base64 output is ASCII, so the text matches what the cache writes.
		return new String(new Base64(SerializationUtils.serialize(value)).encode());
	}

	@Test
	public void keyValueCache() {
		assertNotNull(JedisUtils.getInstance().getJedis());
		KeyValueCache cache = KeyValueCache.getInstance();
		cache.store("aa", "bb");
		assertEquals("bb", cache.get("aa"));
		assertEquals(encode("bb"), client.get("aa"));
		client.set("cc", encode("dd"));
		// A value written straight into Redis is visible through cache.get, so get falls back to
		// Redis for a key it hasn't seen.
		assertEquals("dd", cache.get("cc"));
		client.set("cc", encode("ee"));
		// After cc changes in Redis, refresh is called before the new value is expected, so get
		// can keep serving a locally held copy until then.
		cache.refresh("cc");
		assertEquals("ee", cache.get("cc"));
		cache.remove("aa", "cc");
		assertEquals("bb", cache.get("aa"));
		cache.remove("aa", "bb");
		assertFalse(client.exists("aa"));
		assertNull(cache.get("aa"));
	}

	@Test
	public void queueCache() {
		QueueCache<String> queue = QueueCache.getInstance();
		queue.put("q", "a");
		queue.put("q", "b");
		queue.put("q", "c");
		// A length of 3 shows each put appended one element to a Redis list.
		assertEquals(3, client.llen("q"));
		assertEquals("a", queue.poll("q"));
		queue.remove("q", "b");
		assertEquals("c", queue.get("q"));
		assertNull(queue.poll("q"));
		queue.put("q", "d");
		queue.remove("q");
		assertFalse(client.exists("q"));
		assertNull(queue.poll("q"));
	}

	@Test
	public void setCache() throws Exception {
		SetCache<String> set = SetCache.getInstance();
		set.put("s", Set.of("a", "b"));
		assertEquals(Set.of(encode("a"), encode("b")), client.smembers("s"));
		assertEquals(Set.of("a", "b"), set.get("s"));
		set.remove("s", Set.of("a"));
		assertEquals(Set.of("b"), set.get("s"));
		set.remove("s");
		assertFalse(client.exists("s"));
		assertNull(set.get("s"));
		// 多个线程同时添加数据, 每条命令的回复不错乱
		LocalCacheTest.parallel((thread, i) -> set.add("r" + thread, "" + i));
		for (int n = 0; n < 8; n++) {
			assertEquals(1000, set.get("r" + n).size());
		}
	}
}
