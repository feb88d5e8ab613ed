/*
 * Presents an action mode through an ActionBarContextView, passing title, subtitle, custom view
 * and title-optional state straight to that view. It owns a MenuBuilder and registers itself as
 * that menu's callback. Item selections on the menu go to the ActionModeCallback's
 * onActionItemClicked. Menu mode changes re-run onPrepareActionMode and then open the view's
 * overflow menu. The ActionModeCallback is told of the end through finish, which runs once per
 * instance.
 */
package actionmode;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

/**
 * Functions like a ActionMode but delegates all calls to a ActionBarContextView.
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
public final class ActionBarActionMode extends ActionMode implements MenuBuilder.Callback {
	private Context context;
	private ActionBarContextView contextView;
	private ActionModeCallback callback;
	private boolean finished;
	private MenuBuilder menu;
	/**
	 * The custom view is held weakly, so getCustomView can return null once the view has been
	 * collected, even without a call to setCustomView(null).
	 */
	private WeakReference<View> viewRef;

	public ActionBarActionMode(Context context, ActionBarContextView view,
							   ActionModeCallback callback) {
		this.context = context;
		this.contextView = view;
		this.callback = callback;
		// The menu is built on the view's context, not the constructor's context, and
		// getMenuInflater uses the view's context too; only string resources are resolved with the
		// constructor's context.
		MenuBuilder menu = new MenuBuilder(view.getContext());
		menu.setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		this.menu = menu;
		// Registering this instance makes the MenuBuilder call onMenuItemSelected on item clicks
		// and onMenuModeChange on mode changes.
		this.menu.setCallback(this);
	}

	@Override
	public void setTitle(CharSequence title) {
		contextView.setTitle(title);
	}

	@Override
	public void setTitle(int resId) {
		setTitle(context.getString(resId));
	}

	@Override
	public CharSequence getTitle() {
		return contextView.getTitle();
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		contextView.setSubtitle(subtitle);
	}

	@Override
	public void setSubtitle(int resId) {
		setSubtitle(context.getString(resId));
	}

	@Override
	public CharSequence getSubtitle() {
		return contextView.getSubtitle();
	}

	@Override
	public void setCustomView(View view) {
		contextView.setCustomView(view);
		// Passing null clears the reference, so getCustomView then returns null.
		viewRef = view != null ? new WeakReference<>(view) : null;
	}

	@Override
	public void invalidate() {
		// Re-runs onPrepareActionMode on the same menu.
		callback.onPrepareActionMode(this, menu);
	}

	@Override
	public void finish() {
		// The flag is never reset, so a second finish sends no accessibility event and does not
		// call onDestroyActionMode again.
		if (finished) {
			return;
		}
		finished = true;

		// The accessibility event goes out before the callback is told the mode was destroyed.
		contextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		callback.onDestroyActionMode(this);
	}

	@Override
	public Menu getMenu() {
		return menu;
	}

	@Override
	public boolean isFocusable() {
		// Focusability is taken from the view's title-optional flag.
		return contextView.isTitleOptional();
	}

	@Override
	public MenuInflater getMenuInflater() {
		// A new inflater is created on every call.
		return new MenuInflater(contextView.getContext());
	}

	@Override
	public View getCustomView() {
		return viewRef != null ? viewRef.get() : null;
	}

	@Override
	public void setTitleOptional(boolean titleOptional) {
		// The base class keeps its own copy, so isTitleOptional answers without asking the view.
		super.setTitleOptional(titleOptional);
		contextView.setTitleOptional(titleOptional);
	}

	@Override
	public boolean onMenuItemSelected(@NonNull MenuBuilder currentMenu, @NonNull MenuItem item) {
		// The callback's return value goes back to MenuBuilder as whether the click was handled.
		return callback.onActionItemClicked(this, item);
	}

	@Override
	public void onMenuModeChange(@NonNull MenuBuilder currentMenu) {
		// Refreshes the menu through the callback before the view call that follows.
		invalidate();
		contextView.showOverflowMenu();
	}
}
