/*
 * Prepares an activity's window for a SwipeBackLayout and attaches that layout to the activity.
 * onActivityCreate must run before onPostCreate, because onPostCreate uses the layout that
 * onActivityCreate creates.
 */
package com.cyveren.lib.view.swipeback;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

/**
 * Support activity helper for SwipeBackActivity.
 *
 */
public class SwipeBackActivityHelper {
	private Activity mActivity;

	private SwipeBackLayout mSwipeBackLayout;

	public SwipeBackActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public void onActivityCreate(SwipeBackLayout.SwipeListener listener) {
		mActivity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mActivity.getWindow().getDecorView().setBackgroundDrawable(null);
		mSwipeBackLayout = new SwipeBackLayout(mActivity);
		mSwipeBackLayout.addSwipeListener(listener);
	}

	public void onPostCreate() {
		mSwipeBackLayout.attachToActivity(mActivity);
	}

	/**
	 * Returns null until onActivityCreate has created the layout; after that, it searches the
	 * layout's view tree.
	 */
	public View findViewById(int id) {
		if (mSwipeBackLayout != null) {
			return mSwipeBackLayout.findViewById(id);
		}
		return null;
	}

	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}
}
