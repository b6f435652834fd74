package com.cyveren.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of segments where exactly one has the focus. Every direct child from the layout is one
 * segment; tapping it moves the focus there. The focused segment is in the selected state, so
 * selector backgrounds show it.
 */
public class SegmentControl extends LinearLayout {
	/**
	 * No segment has the focus until the first changeFocus, so that call always reaches the
	 * listener, even for index 0.
	 */
	private int focusIndex = -1;
	private ChangeFocusListener listener;

	public SegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only direct children present when inflation ends become segments.
		for (int i = 0; i < getChildCount(); i++) {
			final int index = i;
			getChildAt(i).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click on the focused segment does nothing, since changeFocus returns
					// early.
					changeFocus(index);
				}
			});
		}
	}

	public void setChangeFocusListener(ChangeFocusListener listener) {
		this.listener = listener;
	}

	/**
	 * Moves the focus to the segment at index: the old one is blurred first, then the new one is
	 * focused. Nothing happens when it already has the focus.
	 */
	public void changeFocus(int index) {
		// index must be a child index; any other index finds no child to select.
		if (index == focusIndex)
			return;
		if (focusIndex >= 0) {
			View old = getChildAt(focusIndex);
			old.setSelected(false);
			if (listener != null)
				listener.onBlur(old, focusIndex);
		}
		// Stored before onFocus runs, so getFocusIndex already gives the new segment there; during
		// onBlur it still gives the old one.
		focusIndex = index;
		View v = getChildAt(index);
		v.setSelected(true);
		if (listener != null)
			listener.onFocus(v, index);
	}

	public int getFocusIndex() {
		return focusIndex;
	}
}
