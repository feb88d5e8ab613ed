/*
 * Checks that an ActionBarActionMode hands its title, subtitle, custom view and title-optional
 * flag to the ActionBarContextView, and that its menu drives the callback. The callback appends
 * each call to calls, so the test can assert which callbacks ran and in what order. At the end the
 * test inflates a platform menu resource through the mode's inflater.
 */
package actionmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import com.android.internal.view.menu.MenuItemImpl;
import com.valberen.romupdate.AppHost;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ActionModeTest extends AppHost {
    private final List<String> calls = new ArrayList<>();

    private final ActionMode.ActionModeCallback callback = new ActionMode.ActionModeCallback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            calls.add("create");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            calls.add("prepare");
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            calls.add("clicked " + item.getTitle());
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            calls.add("destroy");
        }
    };

    @Test
    public void modeDrivesTheContextViewAndItsMenu() {
        ActionBarContextView view = new ActionBarContextView(app);
        ActionBarActionMode mode = new ActionBarActionMode(app, view, callback);
        mode.setTitle("title");
        // The subtitle is set from a string resource id and read back as the resolved text.
        mode.setSubtitle(com.oplus.romupdate.R.string.OS_prefix);
        assertEquals("title", view.getTitle().toString());
        assertEquals("OS", mode.getSubtitle().toString());
        View custom = new View(app);
        mode.setCustomView(custom);
        assertSame(custom, mode.getCustomView());
        mode.setTitleOptional(true);
        assertTrue(view.isTitleOptional() && mode.isTitleOptional() && mode.isFocusable());

        MenuItem item = mode.getMenu().add("item");
        assertTrue(((MenuItemImpl) item).requestsActionButton());
        ((MenuBuilder) mode.getMenu()).performItemAction(item, 0);
        mode.invalidate();
        mode.finish();
        // finish is called twice, yet the expected list holds one destroy, so a repeated finish
        // must not reach the callback again. No create appears because nothing here calls it.
        mode.finish();
        assertEquals(List.of("clicked item", "prepare", "destroy"), calls);

        mode.getMenuInflater().inflate(com.android.internal.R.menu.webview_copy, mode.getMenu());
        assertTrue(mode.getMenu().size() > 1);
    }
}
