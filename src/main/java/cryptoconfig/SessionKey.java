/*
 * Mutable holder for a session key, its token, name, length and algorithm, plus an absolute expiry
 * time checked against the wall clock.
 */
package cryptoconfig;

public final class SessionKey {
	private String key;
	private String token;
	private String name;
	/**
	 * Epoch milliseconds, as isExpired compares it with System.currentTimeMillis; the default 0
	 * makes a fresh instance count as expired.
	 */
	private long expiryTime;
	private int keyLength;
	private String algorithm;

	public final boolean isExpired() {
		// The comparison is strict, so at exactly expiryTime the key is not yet expired.
		return System.currentTimeMillis() > expiryTime;
	}

	public final String getAlgorithm() {
		return algorithm;
	}

	public final String getKey() {
		return key;
	}

	public final int getKeyLength() {
		return keyLength;
	}

	public final String getName() {
		return name;
	}

	public final String getToken() {
		return token;
	}

	public final void useAes() {
		algorithm = "AES";
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public final void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setToken(String token) {
		this.token = token;
	}
}
