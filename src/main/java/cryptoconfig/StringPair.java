/*
 * Holds two strings fixed at construction; neither is checked, so either may be null.
 */
package cryptoconfig;

public final class StringPair {
	private final String first;
	private final String second;

	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}

	public final String getFirst() {
		return first;
	}

	public final String getSecond() {
		return second;
	}
}
