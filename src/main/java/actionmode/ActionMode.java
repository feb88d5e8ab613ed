package actionmode;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base for contextual action modes. Subclasses supply the display behavior, and this class keeps
 * only the tag and title-optional state.
 */
public abstract class ActionMode {
	/**
	 * Opaque to this class. It is stored and returned unchanged.
	 */
	private Object tag;
	/**
	 * Defaults to false, which means a required title.
	 */
	private boolean titleOptional;

	/**
	 * Set a tag object associated with this ActionMode.
	 *
	 * @param tag Tag to associate with this ActionMode
	 */
	public final void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * Retrieve the tag object associated with this ActionMode.
	 *
	 * @return Tag associated with this ActionMode
	 */
	public final Object getTag() {
		return tag;
	}

	/**
	 * Set the title of the action mode bar.
	 *
	 * @param title Title text
	 */
	public abstract void setTitle(CharSequence title);

	/**
	 * Set the title of the action mode bar.
	 *
	 * @param resId Resource ID of a string to use for the title
	 */
	public abstract void setTitle(int resId);

	/**
	 * Retrieve the title of the mode.
	 *
	 * @return Title text or null
	 */
	public abstract CharSequence getTitle();

	/**
	 * Set the subtitle of the action mode bar.
	 *
	 * @param subtitle Subtitle string
	 */
	public abstract void setSubtitle(CharSequence subtitle);

	/**
	 * Set the subtitle of the action mode bar.
	 *
	 * @param resId Resource ID of a string to use for the subtitle
	 */
	public abstract void setSubtitle(int resId);

	/**
	 * Retrieve the subtitle of the mode.
	 *
	 * @return Subtitle string or null
	 */
	public abstract CharSequence getSubtitle();

	/**
	 * Set a custom view to display in the action mode bar.
	 *
	 * @param view View to display
	 */
	public abstract void setCustomView(View view);

	/**
	 * Invalidate the action mode and refresh menu items.
	 */
	public abstract void invalidate();

	/**
	 * Finish and close this action mode.
	 */
	public abstract void finish();

	/**
	 * Returns the menu of actions that will be presented to the user
	 */
	public abstract Menu getMenu();

	/**
	 * Subclasses decide this answer. The base class holds no state for it.
	 */
	public abstract boolean isFocusable();

	/**
	 * Returns a MenuInflater with the ActionMode's context.
	 */
	public abstract MenuInflater getMenuInflater();

	/**
	 * Returns the currently set custom view, or null if none is set.
	 */
	public abstract View getCustomView();

	/**
	 * Returns the value last passed to {@link #setTitleOptional(boolean)}.
	 *
	 * @see #setTitleOptional(boolean)
	 */
	public final boolean isTitleOptional() {
		return titleOptional;
	}

	/**
	 * Set whether the title for this action mode is optional or not.
	 *
	 * @param titleOptional true to set an optional title, false to set a required title.
	 * @see #isTitleOptional()
	 */
	public void setTitleOptional(boolean titleOptional) {
		// Overrides must call super, or isTitleOptional will stop matching the last value set.
		this.titleOptional = titleOptional;
	}

	/**
	 * Receives lifecycle and click events from an ActionMode. Every call passes the mode itself,
	 * so one callback can serve several modes.
	 */
	public interface ActionModeCallback {
		/**
		 * @param mode ActionMode being created
		 * @param menu Menu used to populate action buttons
		 */
		boolean onCreateActionMode(ActionMode mode, Menu menu);

		/**
		 * @param mode ActionMode being prepared
		 * @param menu Menu used to populate action buttons
		 */
		boolean onPrepareActionMode(ActionMode mode, Menu menu);

		/**
		 * Called to report a user click on an action button.
		 *
		 * @param mode The current ActionMode
		 * @param item The item that was clicked
		 */
		boolean onActionItemClicked(ActionMode mode, MenuItem item);

		/**
		 * Called when the action mode is finished.
		 *
		 * @param mode The current ActionMode
		 */
		void onDestroyActionMode(ActionMode mode);
	}
}
