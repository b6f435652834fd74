/*
 * Sets up the process at start: reads channel metadata from the manifest into two static hide
 * flags, then registers the WeChat app ID and configures the Weibo, Renren, web API and logger
 * helpers. If the stored user id is missing, non-numeric or zero, the user is logged out. The
 * static app field keeps the instance for global access.
 */
package com.cyveren.abiteofchina2;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.cyveren.common.Common;
import com.cyveren.lib.net.ImageCacheProtocol;
import com.cyveren.lib.util.Logger;
import com.cyveren.social.renren.RenrenHelper;
import com.cyveren.social.sinaweibo.WeiboHelper;
import com.cyveren.social.wx.WXHelper;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.CyverenWebAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

public class App extends Application {

    public static boolean hideOtherExchanges = false;

    public static boolean hideUpdateNotice = false;

    public static boolean isRunning = false;

    public static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        ApplicationInfo info;
        try {
            info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            // Both values are comma-separated channel lists, and a flag is set when UMENG_CHANNEL
            // appears in its list; for example, "a,b" with channel "b" sets it. A missing key
            // gives null and an exception, which the catch logs, leaving the flags false.
            String hideChannels = bundle.getString("HIDE_OTHER_EXCHANGE_APK_CHANNEL");
            String hideUpdageNoticeChannel = bundle.getString("HIDE_CYVEREN_UPDATE_NOTICE");
            String channel = bundle.getString("UMENG_CHANNEL");
            String[] hideChannelsArray = hideChannels.split(",");
            for (int i = 0; i < hideChannelsArray.length; i++) {
                if (hideChannelsArray[i].equals(channel)) {
                    hideOtherExchanges = true;
                    break;
                }
            }
            hideChannelsArray = hideUpdageNoticeChannel.split(",");
            for (int i = 0; i < hideChannelsArray.length; i++) {
                if (hideChannelsArray[i].equals(channel)) {
                    hideUpdateNotice = true;
                    break;
                }
            }
        } catch (Exception e1) {
            Logger.w(e1);
        }

        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp(WXHelper.getAppID(this));

        WeiboHelper.setConfig(this);

        RenrenHelper.setConfig(this);

        try {
            // A NullPointerException during setup is logged so that startup continues.
            CyverenWebAPI.setConfig(this);
        } catch (NullPointerException e) {
            Logger.w(e);
        }

        Logger.setConfig(this);

        // id stays 0 when userid is absent or not a number, and that case is handled the same as a
        // logged-out user.
        int id = 0;
        try {
            id = Integer.parseInt(UserInfo.getInstance(this).userid);
        } catch (Exception e) {
        }
        if (id == 0) {
            UserInfo.getInstance(this).logout();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Runs on a new thread: clears the memory image cache, removes cached images older than one
     * minute (60,000 ms), and deletes the app's temp folder on external storage, ignoring any
     * error.
     */
    protected void clearExpiredCache() {
        new Thread() {
            @Override
            public void run() {
                try {
                    ImageCacheProtocol.removeAllMemoryCache();
                    long exp = 1000 * 60 * 1;
                    ImageCacheProtocol.removeExpired(getApplicationContext(),
                            System.currentTimeMillis() - exp);
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/cyveren/" + getPackageName() + "/temp/";
                    Common.deleteFolder(new File(path));
                } catch (Exception e) {

                }
            }
        }.start();
    }
}
