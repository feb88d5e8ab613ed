package view;

/**
 * The window insets that a WindowInsetsListener receives and returns.
 */
public final class WindowInsetsWrapper {
}
