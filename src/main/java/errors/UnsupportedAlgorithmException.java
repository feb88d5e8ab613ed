/*
 * Reports an algorithm name that the key code can't handle.
 */
package errors;

public final class UnsupportedAlgorithmException extends Exception {
    public UnsupportedAlgorithmException(String algorithm) {
        super("unsupported algorithm: " + algorithm);
    }
}
