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
		cache.remove("aa");
		assertNull(cache.get("aa"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void queueCache() {
		QueueCache<String> queue = (QueueCache<String>) QueueCache.getInstance();
		queue.put("q", "a");
		queue.put("q", "b");
		assertEquals("a", queue.poll("q"));
		assertEquals("b", queue.get("q"));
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
	}
}
