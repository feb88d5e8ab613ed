/*
 * Exposes a view's accessibility pane title, which may be null, as a property built from a Class
 * rather than a tag id.
 */
package view;

import android.view.View;

import androidx.annotation.RequiresApi;

final class AccessibilityPaneTitleProperty extends ViewHelper.ViewProperty {
    AccessibilityPaneTitleProperty(Class type) {
        super(type);
    }

    @RequiresApi
    @Override
    final Object getValue(View v) {
        return v.getAccessibilityPaneTitle();
    }
}
