package adapter;

import observer.DataObservable;

/**
 * Adds nothing of its own; all behaviour comes from DataObservable.
 */
public final class DataAdapter extends DataObservable {
}
