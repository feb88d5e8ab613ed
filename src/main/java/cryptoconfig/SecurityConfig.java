/*
 * Mutable crypto settings holder with plain getters. Algorithms, expiry, enabled flag and scene
 * are set only through fixed-value methods, and the two keys are set through setters. Until a
 * method is called, each field keeps its Java default: null, 0 or false.
 */
package cryptoconfig;

public final class SecurityConfig {
	private String symmetricAlgorithm;
	private String asymmetricAlgorithm;
	private String primaryKey;
	private String secondaryKey;
	private int expirySeconds;
	/**
	 * No method sets this back to false once enable has run.
	 */
	private boolean enabled;
	private String scene;

	public final String getSymmetricAlgorithm() {
		return symmetricAlgorithm;
	}

	public final int getExpirySeconds() {
		return expirySeconds;
	}

	public final String getAsymmetricAlgorithm() {
		return asymmetricAlgorithm;
	}

	public final String getPrimaryKey() {
		return primaryKey;
	}

	public final String getSecondaryKey() {
		return secondaryKey;
	}

	public final String getScene() {
		return scene;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void useAes() {
		symmetricAlgorithm = "AES";
	}

	public final void useDefaultExpiry() {
		// 24 * 60 * 60 = 86400 seconds, which is one day.
		expirySeconds = 24 * 60 * 60;
	}

	public final void enable() {
		enabled = true;
	}

	public final void useRsa() {
		asymmetricAlgorithm = "RSA";
	}

	public final void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public final void setSecondaryKey(String secondaryKey) {
		this.secondaryKey = secondaryKey;
	}

	public final void useTestScene() {
		this.scene = "TEST_SCENE_1";
	}
}
