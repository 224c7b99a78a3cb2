package cool.taomu.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * 本地缓存: classpath 中的 config.yml 没有 jedis 节点
 */
public class LocalCacheTest {
	@Test
	public void keyValueCache() {
		assertNull(JedisUtils.getInstance().getJedis());
		KeyValueCache cache = KeyValueCache.getInstance();
		cache.store("aa", "bb");
		assertEquals("bb", cache.get("aa"));
		cache.remove("aa", "cc");
		assertEquals("bb", cache.get("aa"));
		cache.remove("aa", "bb");
		assertNull(cache.get("aa"));
	}

	@Test
	public void queueCache() {
		QueueCache<String> queue = QueueCache.getInstance();
		queue.put("q", "a");
		queue.put("q", "b");
		queue.put("q", "c");
		assertEquals("a", queue.poll("q"));
		queue.remove("q", "b");
		assertEquals("c", queue.get("q"));
		assertNull(queue.poll("q"));
		queue.put("q", "d");
		queue.remove("q");
		assertNull(queue.poll("q"));
	}

	@Test
	public void setCache() {
		SetCache<String> set = SetCache.getInstance();
		set.add("s", "a");
		set.add("s", "b");
		assertEquals(Set.of("a", "b"), set.get("s"));
		set.remove("s", "a");
		assertEquals(Set.of("b"), set.get("s"));
		set.remove("s");
		assertNull(set.get("s"));
	}
}
