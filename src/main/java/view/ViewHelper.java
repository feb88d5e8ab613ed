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
        final int tagKey;
        final Class<?> type;

        ViewProperty(int tagKey) {
            this.tagKey = tagKey;
            this.type = null;
        }

        ViewProperty(Class<?> type) {
            this.tagKey = 0;
            this.type = type;
        }

        abstract Object getValue(View v);
    }
}
