/*
 * Cache node of the YAML config. A config without a jedis node leaves jedis null.
 */
package cool.taomu.framework.configure.entity;

/**
 * 缓存配置, 没有 jedis 节点时使用本地缓存
 */
public class CacheConfigEntity {
	private int capacity;

	private Integer maximumSize;

	private JedisConfigEntity jedis;

	public int getCapacity() {
		return this.capacity;
	}

	public Integer getMaximumSize() {
		return this.maximumSize;
	}

	public JedisConfigEntity getJedis() {
		return this.jedis;
	}
}
