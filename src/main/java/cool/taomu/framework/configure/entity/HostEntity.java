/*
 * One server address: the ip and port from a YAML cluster entry.
 */
package cool.taomu.framework.configure.entity;

/**
 * Redis 服务器地址
 */
public class HostEntity {
	private String ip;

	private int port;

	public String getIp() {
		return this.ip;
	}

	public int getPort() {
		return this.port;
	}
}
