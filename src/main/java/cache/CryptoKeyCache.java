/*
 * Keeps at most one session key behind the object's lock, so get, put and clear see each other's
 * writes across threads; after clear, get returns null.
 */
package cache;

import cryptoconfig.SessionKey;

/**
 * Holds at most one session key.
 */
public final class CryptoKeyCache {
    private SessionKey sessionKey;

    public synchronized SessionKey get() {
        return sessionKey;
    }

    public synchronized void put(SessionKey sessionKey) {
        this.sessionKey = sessionKey;
    }

    public synchronized void clear() {
        sessionKey = null;
    }
}
