package cryptoconfig;

/**
 * What the server needs to open one scene's request: the session key sealed with its public key,
 * the key's token and the public key version.
 */
public final class SceneCryptoConfig {
	private final String protectedKey;
	private final String token;
	private final String version;

	public SceneCryptoConfig(String protectedKey, String token, String version) {
		this.protectedKey = protectedKey;
		this.token = token;
		this.version = version;
	}

	public final String getProtectedKey() {
		return protectedKey;
	}

	public final String getToken() {
		return token;
	}

	public final String getVersion() {
		return version;
	}
}
