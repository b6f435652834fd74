/*
 * Serves as the base for one pager page holding a left and a right view, each sized to a preferred
 * width-to-height ratio once its width is known. Subclasses fill a page in request and release it
 * in free, both by index. Each half has a one-time pre-draw listener that sets its own height and
 * that of its image, then asks the page to lay out again.
 */
package com.cyveren.recipe.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.cyveren.abiteofchina2.R;

public abstract class PairPagerItem {
	protected View leftPressLayout;
	protected View rightPressLayout;
	public View pageView;
	private int preferW;
	private int preferH;

	public abstract void request(int index);

	public abstract void free(int index);

	public PairPagerItem(Context context, int preferredW, int preferredH) {
		this.preferW = preferredW;
		this.preferH = preferredH;
		pageView = View.inflate(context, R.layout.v_pair_view_pager_item, null);
		leftPressLayout = pageView.findViewById(R.id.pair_layout_left_press);
		rightPressLayout = pageView.findViewById(R.id.pair_layout_right_press);
		leftPressLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				int width = leftPressLayout.getMeasuredWidth();
				if (width != 0) {
					// The height keeps the preferred ratio: with a preferred size of 320x240 and a
					// measured width of 500, 240*500/320 = 375. preferredW must not be zero.
					int height = (int) (preferH * width / (float) preferW + 0.5f);
					ViewGroup.LayoutParams lParams = leftPressLayout.getLayoutParams();
					lParams.width = width;
					lParams.height = height;
					leftPressLayout.setLayoutParams(lParams);
					// Removed only once a width is known; until then it stays and keeps cancelling
					// draws.
					leftPressLayout.getViewTreeObserver().removeOnPreDrawListener(this);

					View image = leftPressLayout.findViewById(R.id.pair_image);
					lParams = image.getLayoutParams();
					lParams.width = width;
					lParams.height = height;
					image.setLayoutParams(lParams);
					pageView.requestLayout();
				}
				// Returning false cancels this draw, so the next pass uses the new sizes.
				return false;
			}
		});

		rightPressLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int width = rightPressLayout.getMeasuredWidth();
				if (width != 0) {
					int height = (int) (preferH * width / (float) preferW + 0.5f);
					ViewGroup.LayoutParams lParams = rightPressLayout.getLayoutParams();
					lParams.width = width;
					lParams.height = height;
					rightPressLayout.setLayoutParams(lParams);
					rightPressLayout.getViewTreeObserver().removeOnPreDrawListener(this);

					View image = rightPressLayout.findViewById(R.id.pair_image);
					lParams = image.getLayoutParams();
					lParams.width = width;
					lParams.height = height;
					image.setLayoutParams(lParams);
					pageView.requestLayout();
				}
				return false;
			}
		});
	}

}
