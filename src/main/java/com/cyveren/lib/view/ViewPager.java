package com.cyveren.lib.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pager, used from layouts. Paging, page margins, the current item and the
 * OnPageChangeListener all come from the support library pager it extends.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	/**
	 * The two-argument constructor lets layouts inflate this pager.
	 */
	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
