package com.cyveren.slidingmenu;

import android.view.View;
import android.view.ViewGroup.LayoutParams;

/**
 * What an activity with a sliding menu offers; the activity passes each call on to its
 * {@link SlidingActivityHelper}.
 */
public interface SlidingActivityBase {

	/** Sets the view shown behind the content as the menu. */
	public void setBehindContentView(View view, LayoutParams layoutParams);

	public void setBehindContentView(View view);

	/** Inflates the layout and sets it as the menu. */
	public void setBehindContentView(int layoutResID);

	public SlidingMenu getSlidingMenu();

	/** Shows the menu if the content shows, and the content if the menu shows. */
	public void toggle();

	public void showContent();

	public void showMenu();

	public void showSecondaryMenu();

	/**
	 * Whether the title or action bar slides along with the content; must be set before
	 * onPostCreate.
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);
}
