// Stand-in for the support library's action bar context view under its shrunk method names: hands
// on to the framework's own com.android.internal.widget.ActionBarContextView.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

public class ActionBarContextView extends com.android.internal.widget.ActionBarContextView {
    public ActionBarContextView(Context context) {
        super(context);
    }

    public void o(CharSequence title) {
        setTitle(title);
    }

    public CharSequence h() {
        return getTitle();
    }

    public void n(CharSequence subtitle) {
        setSubtitle(subtitle);
    }

    public CharSequence g() {
        return getSubtitle();
    }

    public void m(View view) {
        setCustomView(view);
    }

    public boolean k() {
        return isTitleOptional();
    }

    public void p(boolean titleOptional) {
        setTitleOptional(titleOptional);
    }

    public boolean r() {
        return showOverflowMenu();
    }
}
