/*
 * Exposes a view's accessibility-heading flag, boxed as a Boolean, as a property keyed by the
 * tag_accessibility_heading view tag id.
 */
package view;

import android.view.View;

import androidx.annotation.RequiresApi;

import com.oplus.romupdate.R;

final class AccessibilityHeadingProperty extends ViewHelper.ViewProperty {
    AccessibilityHeadingProperty() {
        super(R.id.tag_accessibility_heading);
    }

    @RequiresApi
    @Override
    final Object getValue(View v) {
        return v.isAccessibilityHeading();
    }
}
