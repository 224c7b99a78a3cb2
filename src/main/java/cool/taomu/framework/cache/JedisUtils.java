/*
 * Opens one shared Redis connection source for the cache classes, either a JedisCluster or a
 * single-host JedisPool, depending on the configured cache settings. The choice is made once, when
 * the class loads. Afterwards getJedis hands every caller the same JedisCommands view. With a
 * cluster that view is the cluster object itself. With a pool it is a proxy that borrows a pooled
 * connection for each command. When no Redis configuration exists, both fields stay null and
 * getJedis returns null, which the caches read as "use local memory only".
 */
package cool.taomu.framework.cache;

import cool.taomu.framework.configure.ConfigureManage;
import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.configure.entity.HostEntity;
import cool.taomu.framework.configure.entity.JedisConfigEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashSet;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.commands.JedisCommands;

/**
 * jedis 工具类
 */
public class JedisUtils implements AutoCloseable {
	private final static Logger LOG = LoggerFactory.getLogger(JedisUtils.class);

	private JedisCluster cluster = null;

	private JedisPool pool = null;

	private ConfigureEntity config = ConfigureManage.loadConfig();

	private JedisUtils() {
		// The config field initializer runs before this body, so config is already loaded here;
		// without a jedis section neither cluster nor pool is created.
		if (this.config.getCache().getJedis() != null) {
			if (this.config.getCache().getJedis().isClustered()) {
				this.initJedisCluster();
			} else {
				this.initJedisPool();
			}
		}
	}

	/**
	 * Created eagerly during class initialization, after LOG, so any connection failure in the
	 * pool path surfaces when the class is first used.
	 */
	private static final JedisUtils instance = new JedisUtils();

	public synchronized static JedisUtils getInstance() {
		return instance;
	}

	/**
	 * Connects to a single host only: of all configured hosts, just the first element the HashSet
	 * yields is used. An empty host list makes the [0] index throw.
	 */
	private JedisPool initJedisPool() {
		ConfigureEntity config = ConfigureManage.loadConfig();
		JedisConfigEntity jedisConfig = config.getCache().getJedis();
		if (jedisConfig != null) {
			GenericObjectPoolConfig<Jedis> gopc = new GenericObjectPoolConfig<>();
			gopc.setMaxIdle(jedisConfig.getMaxIdle());
			gopc.setMinIdle(jedisConfig.getMinIdle());
			gopc.setMaxTotal(jedisConfig.getMaxTotal());
			gopc.setTestOnBorrow(jedisConfig.isTestOnBorrow());
			gopc.setTestOnReturn(jedisConfig.isTestOnReturn());
			String password = jedisConfig.getPassword();
			String user = jedisConfig.getUsername();
			HashSet<HostAndPort> hostAndPort = new HashSet<>();
			Integer timeout = jedisConfig.getTimeout();
			jedisConfig.getCluster().forEach((HostEntity host) -> {
				LOG.info("创建Redis连接: {}:{}", host.getIp(), host.getPort());
				HostAndPort hostAndPortValue = new HostAndPort(host.getIp(), host.getPort());
				hostAndPort.add(hostAndPortValue);
			});
			// Auth modes: neither user nor password means no auth; a password alone means password
			// auth with the timeout; both together mean ACL auth. A user without a password
			// matches no branch and leaves pool null.
			if (user == null) {
				if (password == null) {
					this.pool = new JedisPool(gopc,
							((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getHost(),
							((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getPort());
				} else { // 不存在用户名, 使用密码的redis服务器
					this.pool = new JedisPool(gopc,
							((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getHost(),
							((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getPort(),
							timeout, password);
				}
			} else if (user != null && password != null) {
				this.pool = new JedisPool(gopc,
						((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getHost(),
						((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getPort(),
						timeout, user, password);
			}
		}
		return this.pool;
	}

	/**
	 * Always returns null; the result is stored in the cluster field instead. The same timeout
	 * serves as both the connection and the socket timeout.
	 */
	private JedisPool initJedisCluster() {
		ConfigureEntity config = ConfigureManage.loadConfig();
		JedisConfigEntity jedisConfig = config.getCache().getJedis();
		if (jedisConfig != null) {
			try {
				GenericObjectPoolConfig<Connection> gopc = new GenericObjectPoolConfig<>();
				gopc.setMaxIdle(jedisConfig.getMaxIdle());
				gopc.setMinIdle(jedisConfig.getMinIdle());
				gopc.setMaxTotal(jedisConfig.getMaxTotal());
				gopc.setTestOnBorrow(jedisConfig.isTestOnBorrow());
				gopc.setTestOnReturn(jedisConfig.isTestOnReturn());
				HashSet<HostAndPort> hostAndPort = new HashSet<>();
				jedisConfig.getCluster().forEach((HostEntity host) -> {
					LOG.info("创建Redis连接: {}:{}", host.getIp(), host.getPort());
					HostAndPort hostAndPortValue = new HostAndPort(host.getIp(), host.getPort());
					hostAndPort.add(hostAndPortValue);
				});
				Integer timeout = jedisConfig.getTimeout();
				Integer maxAttempts = jedisConfig.getMaxAttempts();
				String password = jedisConfig.getPassword();
				String user = jedisConfig.getUsername();
				if (user == null) {
					if (password == null) {
						this.cluster = new JedisCluster(hostAndPort, timeout, timeout, maxAttempts, gopc);
					} else {
						// 不存在用户名, 使用密码的redis服务器
						this.cluster = new JedisCluster(hostAndPort, timeout, timeout, maxAttempts, password, gopc);
					}
				} else {
					if (user != null && password != null) {
						// The null argument is the client name, so no client name is set.
						this.cluster = new JedisCluster(hostAndPort, timeout, timeout, maxAttempts, user, password, null,
								gopc);
					}
				}
				// 资源关闭
				Runtime runtime = Runtime.getRuntime();
				// The cluster is closed by this hook at JVM exit, because close() only handles the
				// pool.
				runtime.addShutdownHook(new Thread() {
					@Override
					public void run() {
						if (cluster != null) {
							LOG.info("addShutdownHook 关闭了 Redis");
							cluster.close();
						}
					}
				});
			} catch (Exception e) {
				// On any construction failure, whatever was opened is closed and both fields are
				// reset to null, so getJedis later returns null and callers fall back to local
				// storage.
				if (cluster != null) {
					LOG.info("关闭了 Redis");
					this.cluster.close();
				}
				if (this.pool != null) {
					LOG.info("关闭了 Redis");
					this.pool.close();
				}
				LOG.error("创建Redis失败", e);
				this.cluster = null;
				this.pool = null;
			}
		}
		return null;
	}

	/**
	 * Each call builds a new proxy in pool mode; the proxy holds no connection itself.
	 */
	public JedisCommands getJedis() {
		try {
			if(this.cluster != null) {
				return this.cluster;
			}if(this.pool != null) {
				// Jedis 连接不是线程安全的, 每条命令从连接池借出一个连接, 用完归还
				return (JedisCommands) Proxy.newProxyInstance(JedisCommands.class.getClassLoader(),
						new Class<?>[] { JedisCommands.class }, (proxy, method, args) -> {
							// try-with-resources returns the borrowed connection to the pool after
							// every single command, even when the command throws.
							try (Jedis jedis = this.pool.getResource()) {
								return method.invoke(jedis, args);
							} catch (InvocationTargetException e) {
								// Unwraps the reflective wrapper so callers see the real Redis
								// exception rather than InvocationTargetException.
								throw e.getCause();
							}
						});
			}
			return null;
		} catch (Throwable e) {
			// Rethrows checked throwables unchanged without declaring them.
			throw Exceptions.sneakyThrow(e);
		}
	}

	@Override
	public void close() throws Exception {
		if (this.pool != null) {
			this.pool.close();
		}
	}
}
