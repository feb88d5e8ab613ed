package view;

import android.view.View;

/**
 * Holds the view properties that the accessibility helpers read.
 */
public final class ViewHelper {
    /**
     * One property of a view, keyed by a tag id or by its value's type.
     */
    abstract static class ViewProperty {
        ViewProperty(int tagKey) {
        }

        ViewProperty(Class<?> type) {
        }

        abstract Object getValue(View v);
    }
}
