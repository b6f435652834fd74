package com.cyveren.slidingmenu;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

/**
 * Puts a {@link SlidingMenu} into an activity. The activity creates the helper in onCreate, calls
 * onCreate, registers its content view and menu view, and calls onPostCreate, which moves the
 * content into the sliding menu.
 */
public class SlidingActivityHelper {

	private static final String KEY_MENU_SHOWING = "SlidingActivityHelper.menuShowing";

	private Activity mActivity;

	private SlidingMenu mSlidingMenu;

	private View mViewAbove;

	private boolean mEnableSlide = true;

	public SlidingActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		mSlidingMenu = new SlidingMenu(mActivity);
	}

	/**
	 * Moves the content into the sliding menu: the whole window content, title bar included, when
	 * the sliding action bar is enabled (the default), otherwise only the registered content view.
	 * The content gets the theme's window background if it has none, so the menu does not show
	 * through it. A menu that was showing when the state was saved is shown again.
	 */
	public void onPostCreate(Bundle savedInstanceState) {
		TypedArray a = mActivity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();

		ViewGroup parent;
		View above;
		if (mEnableSlide) {
			parent = (ViewGroup) mActivity.getWindow().getDecorView();
			above = parent.getChildAt(0);
		} else {
			above = mViewAbove;
			parent = (ViewGroup) above.getParent();
		}
		int index = parent.indexOfChild(above);
		parent.removeView(above);
		if (above.getBackground() == null) {
			above.setBackgroundResource(background);
		}
		mSlidingMenu.setContent(above);
		parent.addView(mSlidingMenu, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_MENU_SHOWING)) {
			// Shown once the menu has been laid out, so that its open offset is known.
			mSlidingMenu.post(new Runnable() {
				@Override
				public void run() {
					mSlidingMenu.showMenu();
				}
			});
		}
	}

	/**
	 * Looks the id up in the sliding menu, which holds the menu view from the start.
	 */
	public View findViewById(int id) {
		return mSlidingMenu.findViewById(id);
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_MENU_SHOWING, mSlidingMenu.isMenuShowing());
	}

	/**
	 * Whether the title or action bar slides along with the content; read in onPostCreate.
	 */
	public void setSlidingActionBarEnabled(boolean b) {
		mEnableSlide = b;
	}

	/**
	 * Remembers the activity's content view, the view that slides when the action bar does not.
	 */
	public void registerAboveContentView(View v, LayoutParams params) {
		mViewAbove = v;
	}

	public void setBehindContentView(View view, LayoutParams layoutParams) {
		view.setLayoutParams(layoutParams);
		mSlidingMenu.setMenu(view);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/**
	 * This sliding menu has a single menu, so there is no secondary menu to show; the content is
	 * shown instead.
	 */
	public void showSecondaryMenu() {
		mSlidingMenu.showContent();
	}
}
