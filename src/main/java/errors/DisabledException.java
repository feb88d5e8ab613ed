package errors;

/**
 * The cipher was disabled by its clear timeout.
 */
public final class DisabledException extends Exception {
}
