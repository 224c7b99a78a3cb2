/*
 * Root object SnakeYAML builds from the config file; it holds only the cache node.
 */
package cool.taomu.framework.configure.entity;

/**
 * 配置文件根节点
 */
public class ConfigureEntity {
	private CacheConfigEntity cache;

	public CacheConfigEntity getCache() {
		return this.cache;
	}
}
