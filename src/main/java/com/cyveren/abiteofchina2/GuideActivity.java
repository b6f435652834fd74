/*
 * Shows a full-screen, swipeable guide of five pages, each getting a background looked up by name
 * from its position. The last page has a start button that opens HomeActivity and closes this
 * screen. The adapter reuses the views inflated in onCreate, adding and removing the same objects
 * as the pager asks. On that last page, when the device is on Wi-Fi and BindAppDownload offers an
 * app, a toggle is shown. Its state is held in bindChecked and passed to setAllowDownload when the
 * start button is pressed.
 */
package com.cyveren.abiteofchina2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cyveren.bean.BindAppBeanList;
import com.cyveren.common.BindAppDownload;
import com.cyveren.common.Common;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

/**
 * 引导页界面
 */
public class GuideActivity extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Starts true, so when the toggle is never shown or never tapped, the start button allows the
     * download.
     */
    private boolean bindChecked=true;
    /**
     * Page views are inflated once and reused; the adapter count and the index of the last page
     * both come from this list's size.
     */
    private ArrayList<View> listPages = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flag are set before super.onCreate and setContentView,
        // since a window feature request has to come before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        for (int i = 0; i < 5; i++) {
            View v = View.inflate(applicationContext, R.layout.v_guide_view, null);
            listPages.add(v);
        }
        
        setContentView(R.layout.a_guide);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new MyPagerAdapter());
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        viewPager.setCurrentItem(0); // 默认在第一个界面
    }

    @Override
    public void free() {
        // Empties the page cache, after which the adapter's getCount reports zero.
        listPages.clear();
    }

    /**
     * 页面切换监听
     */
    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * All three callbacks are empty, so this listener has no effect on paging.
         */
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
        }
    }

    /**
     * 引导页适配器
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Removes the view from the pager but keeps it in listPages, so instantiateItem can
            // add the same object back later.
            View view = listPages.get(position);
            ((ViewPager) container).removeView(view);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return listPages.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Inserted at child index 0; the returned view itself serves as the page key, matched
            // by identity in isViewFromObject.
            View view = listPages.get(position);
            ((ViewPager) container).addView(view, 0);
            
            // The drawable name comes from the 1-based page number: position 0 gives guide_1 and
            // position 4 gives guide_5. If no such drawable exists, getIdentifier returns 0 and
            // setBackgroundResource(0) leaves the view with no background.
            int rid=getResources().getIdentifier("guide_"+(position+1), "drawable", applicationContext.getPackageName());
            view.setBackgroundResource(rid);
            
            //-----如果是最后一个界面，则显示按钮
            if(position==listPages.size()-1){
                // Only the last page, position 4 with five pages, shows the button layout and gets
                // the click listener.
                view.findViewById(R.id.guide_button_layout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.guide_button).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Passes the toggle state on: false disables the bound-app download, true
                        // allows it.
                        if(!bindChecked)
                            BindAppDownload.getInstance(getApplicationContext()).setAllowDownload(false);
                        else
                            BindAppDownload.getInstance(getApplicationContext()).setAllowDownload(true);
                        Intent intent = new Intent(activityContext, HomeActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                
                //----取绑定app的信息
                try {
                    BindAppBeanList.BindApp bindApp=BindAppDownload.getInstance(getApplicationContext()).getBindApp();
                    // The offer is shown only on Wi-Fi and when getBindApp returns an app; any
                    // exception here is logged and the page still appears.
                    if(Common.isWifi(getApplicationContext())&&bindApp!=null){
                        view.findViewById(R.id.guide_bind_layout).setVisibility(View.VISIBLE);
                        TextView text=(TextView) view.findViewById(R.id.guide_bind_text);
                        text.setText(bindApp.download_content);
                        
                        final TextView checkTextView=(TextView) view.findViewById(R.id.guide_bind_checktv);
                        
                        checkTextView.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                try{
                                // Flips the shared flag and swaps the drawable to match, so the
                                // image shown and the value read by the start button stay in step.
                                bindChecked=!bindChecked;
                                if(!bindChecked)
                                    checkTextView.setBackgroundResource(R.drawable.guide_bind_uncheck);
                                else
                                    checkTextView.setBackgroundResource(R.drawable.guide_bind_check);
                                    
                                }catch(Exception e){
                                    Logger.w(e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                   Logger.w(e);
                }
            }
            
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores whatever it is given.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

    }

    @Override
    protected boolean showMessageNotifycation() {
        // Overrides the base class hook with false for the guide screen.
        return false;
    }
}
