/*
 * A title bar layout with three child containers, left, center and right, looked up by id once
 * inflation finishes. Callers add views into any of these slots and later empty one slot or all
 * three. The container fields are set only in onFinishInflate, so the add and clear methods must
 * not run before inflation completes.
 */
package com.cyveren.recipe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyveren.abiteofchina2.R;

public class TitleBar extends RelativeLayout{
	private LinearLayout leftContainer;
	private LinearLayout rightContainer;
	private LinearLayout centerContainer;
	public TitleBar(Context context) {
		super(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated children must carry these three ids, and the casts assume each one is a
		// LinearLayout.
		leftContainer = (LinearLayout) findViewById(R.id.title_bar_left_container);
		rightContainer = (LinearLayout) findViewById(R.id.title_bar_right_container);
		centerContainer = (LinearLayout) findViewById(R.id.title_bar_center_container);
	}

	public void addLeftView(View v) {
		leftContainer.addView(v);
	}

	public void addRightView(View v) {
		rightContainer.addView(v);
	}

	public void addCenterView(View v) {
		centerContainer.addView(v);
	}

	public void clearAll(){
		clearCenterView();
		clearLeftView();
		clearRightView();
	}
	public void clearLeftView(){
		leftContainer.removeAllViews();
	}
	
	public void clearRightView(){
		rightContainer.removeAllViews();
	}
	
	public void clearCenterView(){
		centerContainer.removeAllViews();
	}
}
