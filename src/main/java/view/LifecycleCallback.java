/*
 * Declares start, attach and stop callbacks; only onAttach receives the view involved.
 */
package view;

import android.view.View;

public interface LifecycleCallback {
    void onStart();

    void onAttach(View v);

    void onStop();
}
