/*
 * Shows caller-supplied content in a full-screen, focusable PopupWindow over a dimmed backdrop.
 * The constructor builds a fixed root-to-container hierarchy; setView swaps the content inside the
 * container, show displays the window, and hide dismisses it, which a tap on the container also
 * triggers.
 */
package com.cyveren.lib.view;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class PopupView {
	protected LinearLayout root;
	protected PopupWindow popWindow;
	protected Activity context;
	protected LinearLayout container;
	
	public PopupView(Activity activity){
		context=activity;

		root=new LinearLayout(context);
		root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		root.setOrientation(LinearLayout.VERTICAL);
		// ARGB 0x90000000 is black at alpha 0x90, about 56% opaque, so whatever lies under the
		// popup is dimmed.
		root.setBackgroundColor(0x90000000);
		root.setGravity(Gravity.CENTER);
		
		container=new LinearLayout(context);
		container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		// The container fills the root, so taps that land on it rather than on the content view
		// close the popup.
		container.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		root.addView(container);

		popWindow=new PopupWindow(root, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, true);
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setFocusable(true);
	}
	
	public boolean isShowing(){
		return popWindow!=null&&popWindow.isShowing();
	}
	
	public void setGravity(int gravity){
		container.setGravity(gravity);
	}
	
	public void setView(View view){
		container.removeAllViews();
		container.addView(view);
	}
	
	/**
	 * The window is MATCH_PARENT both ways, so it covers the screen despite the bottom-right
	 * gravity; the argument only supplies the window to attach to.
	 */
	public void show(View root){
		popWindow.showAtLocation(root,
                Gravity.BOTTOM | Gravity.RIGHT, 0,
                0);
	}
	
	public void hide(){
		popWindow.dismiss();
	}
}
