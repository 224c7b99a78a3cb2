/*
 * Exercises the key-value, queue and set caches with no Redis configured, where JedisUtils yields
 * no client. Each test first drives a cache through its single-threaded operations. It then uses
 * parallel to write to fresh keys from eight threads and checks afterwards that no write was lost.
 */
package cool.taomu.framework.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

/**
 * 本地缓存: classpath 中的 config.yml 没有 jedis 节点
 */
public class LocalCacheTest {
	/**
	 * 8 个线程同时各执行 1000 次 task(线程序号, 次序), 线程中的异常在这里抛出
	 */
	static void parallel(BiConsumer<Integer, Integer> task) throws Exception {
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<?>> futures = new ArrayList<>();
		for (int n = 0; n < 8; n++) {
			// Copied into an effectively final local so the lambda can capture the thread number.
			int thread = n;
			futures.add(threads.submit(() -> {
				for (int i = 0; i < 1000; i++) {
					task.accept(thread, i);
				}
			}));
		}
		for (Future<?> future : futures) {
			// get blocks until each worker ends and rethrows any exception from task wrapped in
			// ExecutionException, failing the test.
			future.get();
		}
		threads.shutdown();
	}

	@Test
	public void keyValueCache() {
		assertNull(JedisUtils.getInstance().getJedis());
		KeyValueCache cache = KeyValueCache.getInstance();
		cache.store("aa", "bb");
		assertEquals("bb", cache.get("aa"));
		// A value that doesn't match the stored one leaves the entry; only the matching value
		// deletes it.
		cache.remove("aa", "cc");
		assertEquals("bb", cache.get("aa"));
		cache.remove("aa", "bb");
		assertNull(cache.get("aa"));
	}

	@Test
	public void queueCache() throws Exception {
		QueueCache<String> queue = QueueCache.getInstance();
		queue.put("q", "a");
		queue.put("q", "b");
		queue.put("q", "c");
		assertEquals("a", queue.poll("q"));
		// After polling a, the queue holds b and c; removing b leaves only c, and the null from
		// the next poll shows get also takes c out.
		queue.remove("q", "b");
		assertEquals("c", queue.get("q"));
		assertNull(queue.poll("q"));
		queue.put("q", "d");
		queue.remove("q");
		assertNull(queue.poll("q"));
		// 多个线程同时向新的 key 压入数据, 不丢失数据
		parallel((thread, i) -> queue.put("p" + i, "" + thread));
		// Each of the 1000 keys got one put from each of the 8 threads, so exactly 8 polls per key
		// must return a value.
		for (int i = 0; i < 1000; i++) {
			for (int n = 0; n < 8; n++) {
				assertNotNull(queue.poll("p" + i));
			}
		}
	}

	@Test
	public void setCache() throws Exception {
		SetCache<String> set = SetCache.getInstance();
		set.add("s", "a");
		set.add("s", "b");
		assertEquals(Set.of("a", "b"), set.get("s"));
		set.remove("s", "a");
		assertEquals(Set.of("b"), set.get("s"));
		set.remove("s");
		assertNull(set.get("s"));
		// 多个线程同时向新的 key 添加数据, 不丢失数据
		parallel((thread, i) -> set.add("p" + i, "" + thread));
		for (int i = 0; i < 1000; i++) {
			// The values 0 to 7 are distinct, so each set must hold all 8; a lost concurrent add
			// shows as a smaller size.
			assertEquals(8, set.get("p" + i).size());
		}
	}
}
