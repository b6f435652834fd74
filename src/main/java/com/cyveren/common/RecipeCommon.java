/*
 * Shared UI helpers: one loading dialog with two rotating images, one reused Toast shown with an
 * error or success icon, and a formatter for large counts. Every showProgress overload ends in
 * showLoading, and dismissProgress ends in cancleLoading, so the title and message arguments never
 * reach the screen. The dialog, toast and handler are static and shared by every activity. The
 * handler is created when the class is first loaded, on that thread's Looper, and the toast is
 * built from the application context.
 */
package com.cyveren.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.abiteofchina2.App;
import com.cyveren.abiteofchina2.R;
import com.cyveren.lib.util.Logger;

public class RecipeCommon extends Common {
    /**
     * At most one loading dialog is tracked, and it is reused across all callers and activities.
     */
    private static AlertDialog loadingDialog = null;
    /**
     * Both toast methods reuse this one Toast, so each call replaces the view and duration of the
     * previous message.
     */
    private static Toast toast = new Toast(App.app.getApplicationContext());
    private static Handler handler = new Handler();

    public static void showLoading(final Activity context,final boolean finish,
            final OnCancelListener cancelListener) {
        // A call made while the dialog is still showing does nothing, even if it passes a
        // different finish flag or listener.
        if(loadingDialog == null || !loadingDialog.isShowing()){
            View view = View.inflate(context, R.layout.v_loading_anim, null);
            LinearInterpolator lin = new LinearInterpolator();
			// Both images get a LinearInterpolator so they spin at a constant speed rather than
			// easing at each turn.
			Animation largeAnim = AnimationUtils.loadAnimation(context,R.anim.anim_rotate_large);
			largeAnim.setInterpolator(lin);
			Animation smallAnim = AnimationUtils.loadAnimation(context,R.anim.anim_rotate_small);
			smallAnim.setInterpolator(lin);
			ImageView largeImageView = (ImageView) view.findViewById(R.id.rotation_image_large);
			ImageView smallImageView = (ImageView) view.findViewById(R.id.rotation_image_small);
			largeImageView.startAnimation(largeAnim);
			smallImageView.startAnimation(smallAnim);
            try{
            	// setContentView comes after show(), once the dialog has built its own layout, so
            	// the loading view replaces that layout.
            	loadingDialog = new AlertDialog.Builder(context).setOnCancelListener(new OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						// On cancel, such as the back key, the caller's listener runs first and
						// the activity is finished afterwards if finish was requested.
						if(cancelListener != null){
							cancelListener.onCancel(dialog);
						}
						if(finish){
							context.finish();
						}
						
					}
            		
            	}).show();
            	loadingDialog.setContentView(view);
            }catch(Exception e){
            	Logger.w(e);
            }
        }
    }

    /**
     * Dismisses the dialog but keeps the reference; isProgressShowing then reports false and the
     * next showLoading builds a new dialog.
     */
    public static void cancleLoading(){
    	try{
        if(loadingDialog != null){
        	loadingDialog.dismiss();
        }
    	}catch(Exception e){
    		Logger.w(e);
    	}
    }

    /**
     * The default title and message are passed on but are not displayed.
     */
    public static void showProgress(final Activity carActivity,final boolean finish) {
    	showProgress(carActivity, "获取数据","读取中...", finish);
    }

    public static void showProgress(final Activity carActivity,
            final String title, final String msg) {
    	showProgress(carActivity, title, msg, false);
    }

    /**
     * This overload never finishes the activity when the dialog is cancelled.
     */
    public static void showProgress(final Activity carActivity,
            final String title, final String msg, final OnCancelListener cancelListener) {
    	 showLoading(carActivity,false, cancelListener);
    }

    public static void showProgress(final Activity carActivity,
            final String title, final String msg, final boolean finish) {
    	showLoading(carActivity,finish, null);
    }

    public static void dismissProgress() {
    	cancleLoading();
    }

    public static boolean isProgressShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * Schedules toast.cancel on the shared handler; both toast methods pass 1000 ms, so a
     * LENGTH_LONG toast is still hidden after about a second.
     */
    private static void cancelToast(long delayMillis){
    	handler.postDelayed(new Runnable(){
    		
			@Override
			public void run() {
				try{
					toast.cancel();
	    		}catch(Exception e){
	    			Logger.w(e);
	    		}
			}
    		
    	}, delayMillis);
    }
    /**
     * Runs on the activity's UI thread, so it can be called from any thread; exposeLength goes to
     * Toast.setDuration, so it is LENGTH_SHORT or LENGTH_LONG.
     */
    public static void showToastError(final Activity context, final String content, final int exposeLength) {
        context.runOnUiThread(new Runnable() {
            public void run() {
            	try{
            		View layout = View.inflate(context, R.layout.v_toast_view, null);
            		View icon = layout.findViewById(R.id.toast_icon);
            		icon.setBackgroundResource(R.drawable.toast_error);
            		TextView text = (TextView) layout.findViewById(R.id.toast_text);
            		text.setText(content);
            		toast.setGravity(Gravity.CENTER, 0, 0);
            		toast.setDuration(exposeLength);
            		toast.setView(layout);
	                toast.show();
	                cancelToast(1000);
	    		}catch(Exception e){
	    			Logger.w(e);
	    		}
            }
        });
    }

    /**
     * Same as showToastError, but with the correct icon.
     */
    public static void showToastCorrect(final Activity context, final String content, final int exposeLength) {
        context.runOnUiThread(new Runnable() {
            public void run() {
            	try{
            		View layout = View.inflate(context, R.layout.v_toast_view, null);
            		View icon = layout.findViewById(R.id.toast_icon);
            		icon.setBackgroundResource(R.drawable.toast_correct);
            		TextView text = (TextView) layout.findViewById(R.id.toast_text);
            		text.setText(content);
            		toast.setGravity(Gravity.CENTER, 0, 0);
            		toast.setDuration(exposeLength);
            		toast.setView(layout);
	                toast.show();
	                cancelToast(1000);
            	}catch(Exception e){
            		Logger.w(e);
            	}
            }
        });
    }

    /**
     * Below 10000 the count is returned as plain digits; above that it is given in units of 万 with
     * one truncated decimal that is dropped when zero: 9999 gives "9999", 12345 gives "1.2万",
     * 19999 gives "1.9万" and 20500 gives "2万".
     */
    public static String getNumString(int count) {

        String str = "";
        if (count < 10000) {
            str = String.valueOf(count);
        } else {
            if (count % 10000 / 1000 > 0) {
                str = count / 10000 + "." + count % 10000 / 1000 + "万";
            } else {
                str = count / 10000 + "万";
            }
        }
        return str;
    }
}
