/*
 * Ad banner view that finds its image child after inflation, loads an ad's picture into it through
 * an ImageViewHolder and reports show and click events to Analytics; a click then hands navigation
 * to AdHelper.jump.
 */
package com.cyveren.recipe.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyveren.abiteofchina2.App;
import com.cyveren.abiteofchina2.R;
import com.cyveren.bean.AdsBean;
import com.cyveren.common.AdHelper;
import com.cyveren.lib.analytics.Analytics;
import com.cyveren.lib.view.ImageViewHolder;

public class EpisodeDetailAdWidget extends RelativeLayout {
    private ImageView adImage;

    public EpisodeDetailAdWidget(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    public EpisodeDetailAdWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpisodeDetailAdWidget(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        adImage = (ImageView) findViewById(R.id.ad_image);
    }

    /**
     * adImage is set only in onFinishInflate, so call this on an inflated instance; the show and
     * click events differ only in the fifth argument, 1 here and 2 in onClick.
     */
    public void show(ImageViewHolder vh, AdsBean.AdBean ad) {
        vh.request(adImage, R.drawable.translucent_background,
                ad.image_url);
        Analytics.onEvent(App.app, Analytics.TYPE_AD, ad.id, 0, 1, 0, null);
    }

    public void onClick(Activity activity, AdsBean.AdBean ad) {
        Analytics.onEvent(App.app, Analytics.TYPE_AD, ad.id, 0, 2, 0, null);
        AdHelper.jump(activity, ad);
    }

}
