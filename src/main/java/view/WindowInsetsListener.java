/*
 * A single callback that receives a view and its WindowInsetsWrapper and returns a wrapper.
 */
package view;

import android.view.View;

public interface WindowInsetsListener {
    WindowInsetsWrapper onApplyWindowInsets(View v, WindowInsetsWrapper insets);
}
