package errors;

/**
 * No security config is loaded.
 */
public final class ConfigLoadException extends Exception {
}
