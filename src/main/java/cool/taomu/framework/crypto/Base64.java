/*
 * Wraps one byte array and runs the JDK's basic Base64 encoder or decoder over it, returning new
 * bytes.
 */
package cool.taomu.framework.crypto;

/**
 * Base64 编解码
 */
public class Base64 {
	private final byte[] bytes;

	public Base64(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] encode() {
		return java.util.Base64.getEncoder().encode(this.bytes);
	}

	public byte[] decode() {
		return java.util.Base64.getDecoder().decode(this.bytes);
	}
}
