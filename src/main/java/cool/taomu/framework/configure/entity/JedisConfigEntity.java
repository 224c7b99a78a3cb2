/*
 * Connection settings under the jedis node, filled field by field by SnakeYAML after the
 * no-argument constructor runs. Keys missing from the YAML keep the initializers written here:
 * maxIdle and maxTotal 8, timeout 2000, maxAttempts 5, booleans false and minIdle 0.
 */
package cool.taomu.framework.configure.entity;

import java.util.List;

/**
 * jedis 配置, clustered 为 true 时连接 Redis 集群, 否则连接 cluster 中的第一台服务器
 */
public class JedisConfigEntity {
	private boolean clustered;

	private int maxIdle = 8;

	private int minIdle;

	private int maxTotal = 8;

	private boolean testOnBorrow;

	private boolean testOnReturn;

	private String username;

	private String password;

	private Integer timeout = 2000;

	private Integer maxAttempts = 5;

	/**
	 * Server addresses; RedisCacheTest opens its raw client to entry 0, so a single-server config
	 * needs at least one entry.
	 */
	private List<HostEntity> cluster;

	public boolean isClustered() {
		return this.clustered;
	}

	public int getMaxIdle() {
		return this.maxIdle;
	}

	public int getMinIdle() {
		return this.minIdle;
	}

	public int getMaxTotal() {
		return this.maxTotal;
	}

	public boolean isTestOnBorrow() {
		return this.testOnBorrow;
	}

	public boolean isTestOnReturn() {
		return this.testOnReturn;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public Integer getTimeout() {
		return this.timeout;
	}

	public Integer getMaxAttempts() {
		return this.maxAttempts;
	}

	public List<HostEntity> getCluster() {
		return this.cluster;
	}
}
