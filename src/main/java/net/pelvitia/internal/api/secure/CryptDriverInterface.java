/*
 * Contract for a reversible byte transform that may throw on failure.
 */
package net.pelvitia.internal.api.secure;

public interface CryptDriverInterface {
	public byte[] encrypt(byte[] message) throws Exception;
	public byte[] decrypt(byte[] message) throws Exception;
}
