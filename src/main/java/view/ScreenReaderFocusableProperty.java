/*
 * Exposes whether a view is screen-reader focusable, boxed as a Boolean, as a property keyed by
 * the tag_screen_reader_focusable view tag id.
 */
package view;

import android.view.View;

import androidx.annotation.RequiresApi;

import com.oplus.romupdate.R;

final class ScreenReaderFocusableProperty extends ViewHelper.ViewProperty {
    ScreenReaderFocusableProperty() {
        super(R.id.tag_screen_reader_focusable);
    }

    @RequiresApi
    @Override
    final Object getValue(View v) {
        return v.isScreenReaderFocusable();
    }
}
