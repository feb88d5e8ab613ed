// Stand-in for the support library's action bar context view: the framework's own
// com.android.internal.widget.ActionBarContextView under the support library's name.
package androidx.appcompat.widget;

import android.content.Context;

public class ActionBarContextView extends com.android.internal.widget.ActionBarContextView {
    public ActionBarContextView(Context context) {
        super(context);
    }
}
