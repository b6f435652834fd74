package com.cyveren.widget;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

/**
 * Calls request() when the last item (usually the "more" footer) comes into view and the list is
 * non-empty, as long as the flag is set. It fires on every such onScroll event, including the ones
 * after a layout change, so callers must clear the flag while a load is in flight and set it again
 * only when another page may follow.
 */
public abstract class AutoLoadListScrollListener implements OnScrollListener {

	/**
	 * Starts false, so nothing loads until setFlag(true).
	 */
	private boolean flag_loadmore = false;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With 3 items visible from position 17 of 20, 17 + 3 >= 20 fires. An empty list never
		// fires.
		if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != 0) {
			if (flag_loadmore)
				request();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	public void setFlag(boolean flag) {
		flag_loadmore = flag;
	}

	public abstract void request();
}
