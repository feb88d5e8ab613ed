package view;

/**
 * The base type of the nested scroll callbacks.
 */
public interface BaseNestedScrollCallback {
}
