/*
 * Base class owning a DataSetObservable; subclasses get a final unregister that removes an
 * observer from it.
 */
package observer;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import androidx.annotation.NonNull;

public abstract class DataObservable {

    private final DataSetObservable observers = new DataSetObservable();

    public final void unregister(@NonNull DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }
}
