package com.cyveren.lib.view;

import android.view.View;

/**
 * Told by a {@link SegmentControl} which segment lost the focus and which one got it.
 */
public interface ChangeFocusListener {
	/**
	 * @param v
	 *            the segment that got the focus
	 * @param pos
	 *            its index in the control
	 */
	void onFocus(View v, int pos);

	/**
	 * @param v
	 *            the segment that lost the focus
	 * @param pos
	 *            its index in the control
	 */
	void onBlur(View v, int pos);
}
