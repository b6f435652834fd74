package com.cyveren.lib.view.swipeback;

/**
 * An interface for swipe back activity. Support activity implement this
 * interface for convenience.
 *
 */
public interface SwipeBackActivityBase {

	/**
	 * @return the SwipeBackLayout associated with this activity.
	 */
	public abstract SwipeBackLayout getSwipeBackLayout();

	/**
	 * Set the enable flag to SwipeBackLayout
	 *
	 * @param enable flag to enable or disable SwipeBackLayout
	 */
	public abstract void setSwipeBackEnable(boolean enable);
}
