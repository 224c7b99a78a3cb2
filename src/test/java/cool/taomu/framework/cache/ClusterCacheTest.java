/*
 * Runs the key-value, queue and set caches against the Redis cluster described in cluster.yml.
 * Before any test it points taomu.config at that file, then checks that JedisUtils hands out a
 * JedisCluster and makes one round trip per cache type.
 */
package cool.taomu.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisCluster;

/**
 * Redis 集群: src/test/resources/cluster.yml, .ci/run 启动的 7000-7002 端口
 */
public class ClusterCacheTest {
	@BeforeAll
	public static void configure() {
		// ConfigureManage keeps the first config it loads, so this takes effect only if nothing in
		// the same JVM has already loaded one.
		System.setProperty("taomu.config", "src/test/resources/cluster.yml");
	}

	@Test
	public void cachesThroughCluster() {
		// The assertion shows that cluster.yml's settings select a cluster client rather than a
		// single Jedis.
		assertInstanceOf(JedisCluster.class, JedisUtils.getInstance().getJedis());
		KeyValueCache cache = KeyValueCache.getInstance();
		cache.store("aa", "bb");
		cache.refresh("aa");
		assertEquals("bb", cache.get("aa"));
		QueueCache<String> queue = QueueCache.getInstance();
		queue.put("q", "a");
		assertEquals("a", queue.poll("q"));
		SetCache<String> set = SetCache.getInstance();
		set.put("s", Set.of("a", "b"));
		assertEquals(Set.of("a", "b"), set.get("s"));
	}
}
