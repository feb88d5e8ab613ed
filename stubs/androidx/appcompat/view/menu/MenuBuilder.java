// Stand-in for the support library's menu builder: the framework's own
// com.android.internal.view.menu.MenuBuilder under the support library's name, with its callback.
package androidx.appcompat.view.menu;

import android.content.Context;
import android.view.MenuItem;

/**
 * Unlike the androidx class, which implements its own menu, this stub inherits the framework's
 * internal menu builder and all of its behaviour.
 */
public class MenuBuilder extends com.android.internal.view.menu.MenuBuilder {
    public interface Callback {
        boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);

        void onMenuModeChange(MenuBuilder menu);
    }

    public MenuBuilder(Context context) {
        super(context);
    }

    public void setCallback(final Callback callback) {
        super.setCallback(new com.android.internal.view.menu.MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(com.android.internal.view.menu.MenuBuilder menu, MenuItem item) {
                return callback.onMenuItemSelected(MenuBuilder.this, item);
            }

            @Override
            public void onMenuModeChange(com.android.internal.view.menu.MenuBuilder menu) {
                callback.onMenuModeChange(MenuBuilder.this);
            }
        });
    }
}
