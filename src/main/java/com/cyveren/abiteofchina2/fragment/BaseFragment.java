/*
 * Base for the app's fragments: it owns an image loader, records destruction for late callbacks,
 * and reports page views to two analytics helpers. Resume and unhide both report a start, while
 * pause and hide both report an end. analyticsCount keeps the BaiduStaticsHelper calls paired, so
 * a fragment that is resumed and then unhidden counts once.
 */
package com.cyveren.abiteofchina2.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyveren.abiteofchina2.App;
import com.cyveren.abiteofchina2.BaseActivity;
import com.cyveren.common.BaiduStaticsHelper;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.view.ImageViewHolder;

public class BaseFragment extends Fragment {
	protected ImageViewHolder imageViewHolder ;
	private boolean isDestory = false;
	/**
	 * Stays 0 or 1: it rises only from 0 and falls only from 1. This keeps the BaiduStaticsHelper
	 * onResume and onPause calls alternating, while Analytics receives every event.
	 */
	private int analyticsCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclass adapters call imageViewHolder, so it exists from onCreate on and is created
		// once per fragment instance.
		if(imageViewHolder == null){
			imageViewHolder = new ImageViewHolder(App.app.getApplicationContext());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Frees loaded images and unbinds drawables of the view tree as the view goes away; the
		// fragment object itself may live on and build a new view.
		imageViewHolder.free();
		BaseActivity.unbindDrawables(getView());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set after the framework's onDestroy; posted callbacks check isDestory() to skip work on
		// a destroyed fragment.
		isDestory = true;
	}

	public boolean isDestory() {
		return isDestory;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		
		Analytics.onFragmentResume(App.app, this);
		if(analyticsCount == 0){
			BaiduStaticsHelper.onResume(this);
			analyticsCount++;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Analytics.onFragmentPause(App.app, this);
		if(analyticsCount==1){
			BaiduStaticsHelper.onPause(this);
			analyticsCount--;
		}
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Logger.e("onHiddenChanged : "+ analyticsCount +"  "+hidden+"  "+getClass());
		if(!hidden){
			Analytics.onFragmentResume(App.app, this);
			if(analyticsCount == 0){
				BaiduStaticsHelper.onResume(this);
				analyticsCount++;
			}
		}else{
			Analytics.onFragmentPause(App.app, this);
			if(analyticsCount==1){
				BaiduStaticsHelper.onPause(this);
				analyticsCount--;
			}
		}
	}
	
	/**
	 * 当用户再次选择当前fragement 时 实现自定义操作
	 */
	public void show(){
		
	}
	
	public void showTop(){
		
	}

    public boolean onKeyDown(int keyCode, KeyEvent event){
        return false;
    }
}
