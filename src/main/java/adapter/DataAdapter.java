package adapter;

/**
 * Adds nothing of its own; all behaviour comes from AbstractDataAdapter.
 */
public final class DataAdapter extends AbstractDataAdapter {
}
