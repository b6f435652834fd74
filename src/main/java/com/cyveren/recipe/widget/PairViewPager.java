/*
 * Wraps a ViewPager that shows pair pages, with a row of navigation dots. setAdapter must follow
 * inflation, since onFinishInflate finds the pager. It must also come before update, which
 * refreshes the adapter, hides the pager and dots when there are no pages, and otherwise rebuilds
 * one dot per page. currIndex changes on each page selection and keeps the focused dot and the
 * selected page across updates.
 */
package com.cyveren.recipe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyveren.abiteofchina2.R;
import com.cyveren.common.Common;
import com.cyveren.common.RecipeCommon;
import com.cyveren.lib.view.PagerAdapter;
import com.cyveren.lib.view.ViewPager;

import java.util.ArrayList;

public class PairViewPager extends LinearLayout {
	private ViewPager viewPager;
	private int currIndex = 0;
	private PagerAdapter pagerAdapter;
	private ArrayList<ImageView> pointViews = new ArrayList<ImageView>();
	private int preferW;
	private int preferH;

	public PairViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		viewPager = (ViewPager) findViewById(R.id.view_pager);
	}

	public void setAdapter(PagerAdapter pagerAdapter, int preferredW, int preferredH) {
		this.pagerAdapter = pagerAdapter;
		this.preferW = preferredW;
		this.preferH = preferredH;
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageMargin(RecipeCommon.dp2Px(getContext(), 10));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currIndex = position;
				// Moves the focus highlight to the dot of the selected page; every other dot gets
				// the normal image.
				for (int i = 0; i < pointViews.size(); i++) {
					ImageView imgView = pointViews.get(i);
					if (i == position) {
						imgView.setImageResource(R.drawable.navigation_point_focus);
					} else {
						imgView.setImageResource(R.drawable.navigation_point_normal);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		viewPager.setCurrentItem(currIndex);
		viewPager.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// Sizes the pager once from half its measured width less 5 converted by
				// Common.dp2Px: a measured 1000 with a 10-pixel gap gives 495, and a preferred
				// size of 400x300 gives a height of 371.
				int width = (viewPager.getMeasuredWidth()
						- Common.dp2Px(getContext(), 5)) / 2;
				int height = (int) (preferH * width / (float) preferW + 0.5f);
				LayoutParams lp = (LayoutParams) viewPager.getLayoutParams();
				lp.weight = width;
				lp.height = height;
				viewPager.setLayoutParams(lp);
				viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
				return false;
			}
		});
	}

	private void initNavigation(int size) {
		LinearLayout navigationContainer = (LinearLayout) findViewById(R.id.navigation_container);
		// A single page or none needs no dots, so the container is hidden.
		if (size < 2) {
			navigationContainer.setVisibility(View.GONE);
			return;
		}
		navigationContainer.setVisibility(View.VISIBLE);
		// Old dots are removed first so repeated updates do not add duplicates.
		navigationContainer.removeAllViews();
		pointViews.clear();
		for (int i = 0; i < size; i++) {
			LinearLayout view = (LinearLayout) View.inflate(getContext(), R.layout.v_navigation_item, null);
			ImageView imgView = (ImageView) view.findViewById(R.id.navigation_item_image);
			if (i == currIndex) {
				imgView.setImageResource(R.drawable.navigation_point_focus);
			} else {
				imgView.setImageResource(R.drawable.navigation_point_normal);
			}
			pointViews.add(imgView);
			navigationContainer.addView(view);
		}
	}

	public void update() {
		if (pagerAdapter != null) {
			pagerAdapter.notifyDataSetChanged();
			int size = pagerAdapter.getCount();
			if (size == 0) {
				viewPager.setVisibility(View.GONE);
				findViewById(R.id.navigation_container).setVisibility(View.GONE);
			} else {
				viewPager.setVisibility(View.VISIBLE);
				initNavigation(size);
				// Reselects the stored page so an update keeps the position.
				viewPager.setCurrentItem(currIndex);
			}
		}
	}
}
