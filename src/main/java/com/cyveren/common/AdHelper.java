/*
 * Opens an ad's jump_url with an ACTION_VIEW intent, and does nothing when the ad is null or its
 * link is empty.
 */
package com.cyveren.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyveren.bean.AdsBean;

public class AdHelper {
    public static void jump(Context context, AdsBean.AdBean adBean) {
        if (adBean != null && !TextUtils.isEmpty(adBean.jump_url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(adBean.jump_url));
            context.startActivity(intent);
        }
    }
}
