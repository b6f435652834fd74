package com.cyveren.lib.view;

/**
 * Base class of the adapters handed to {@link ViewPager}. Subclasses override either the View or the
 * ViewGroup forms of instantiateItem and destroyItem; the support library base class routes one to
 * the other.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {

	/**
	 * Width of the neighbouring pages' edges shown beside the current page. The pager lays out
	 * whole pages side by side, so no edge of a neighbour shows: 0.
	 */
	public int getShowChildEdgeWidth() {
		// A subclass whose pages leave neighbours' edges visible returns that width instead.
		return 0;
	}
}
