/*
 * Checked wrapper that carries an underlying failure as its cause.
 */
package crypto;

public final class CryptoException extends Exception {
    public CryptoException(Throwable throwable) {
        super(throwable);
    }
}
