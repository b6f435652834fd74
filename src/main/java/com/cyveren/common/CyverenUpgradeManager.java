/*
 * Shows the new-version dialog and carries out the upgrade route the user picks. The public
 * showDownloadDialog first saves the update flag, message, URL and extra JSON to SystemSetting. It
 * then builds buttons from the upgrade options parsed from that JSON, or falls back to a fixed
 * dialog offering store or local upgrade when there are no options. Store upgrades go through
 * googlePlayUpdate, link options open their URL, and local upgrades pass the URL to
 * DownloadPackage. Each getInstance call makes a new manager bound to the given activity.
 */
package com.cyveren.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.cyveren.abiteofchina2.R;
import com.cyveren.lib.util.Logger;
import com.cyveren.recipe.bean.UpgradeBeans;

/**
 * 下载升级工具类
 */
public class CyverenUpgradeManager {
    /**
     * Static, so it holds the latest dialog builder from any instance; each dialog call replaces
     * it.
     */
    private static Common.DialogBuilder builder;
    private static CyverenUpgradeManager upgradeManager;
    private Activity activityContext;
    private Context applicationContext;


    /**
     * Builds a new manager on every call, bound to the given activity, and overwrites the static
     * reference.
     */
    public static CyverenUpgradeManager getInstance(Activity context) {
        upgradeManager = new CyverenUpgradeManager(context);
        return upgradeManager;
    }

    private CyverenUpgradeManager(Activity context) {
        activityContext = context;
        applicationContext = context.getApplicationContext();
    }

    /**
     * The settings are saved before the dialog is shown, whatever the user then chooses.
     */
    public void showDownloadDialog(final String netMessage, final String url, String extraJSON) {
        SystemSetting.getInstance(applicationContext).setHasNewVersion(true);
        SystemSetting.getInstance(applicationContext).setUpdateMsg(netMessage);
        SystemSetting.getInstance(applicationContext).setUpdateUrl(url);
        SystemSetting.getInstance(applicationContext).setUpdateRemark(extraJSON);

        final UpgradeBeans upgradeBeans = new UpgradeBeans(extraJSON);
        // With one option, the dialog shows that option plus local upgrade. With two, the second
        // becomes the neutral button. Options beyond the second are never shown.
        if (upgradeBeans.upgrade.size() > 0) {
            builder = RecipeCommon.builder(activityContext).setTitle("发现新版本")
                    .setMessage(netMessage)
                    .setPositiveButton(upgradeBeans.upgrade.get(0).text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            startUpgrade(upgradeBeans.upgrade.get(0));
                        }
                    }).setNegativeButton("本地升级", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Local upgrade downloads from the update URL passed in, not from any
                            // option's URL.
                            downloadApk(url);
                        }
                    });

            if (upgradeBeans.upgrade.size() > 1) {
                builder.setNeutralButton(upgradeBeans.upgrade.get(1).text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        startUpgrade(upgradeBeans.upgrade.get(1));
                    }
                });
            }
            builder.show();
        } else {
            // No parsed options, so the fixed two-button dialog is used.
            showDownloadDialog(netMessage, url);
        }
    }

    /**
     * 弹出提示升级对话框
     */
    private void showDownloadDialog(String netMessage, final String url) {
        builder = RecipeCommon.builder(activityContext).setTitle("发现新版本")
                .setMessage(netMessage).setPositiveButton("官方升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        googlePlayUpdate();
                    }
                }).setNegativeButton("本地升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        downloadApk(url);
                    }
                });
        builder.show();
    }

    /**
     * Type 1 opens the Play store and type 4 opens the option's trimmed URL in a viewer. Types 2
     * and 3, or any other value, do nothing. Launch errors for type 4 are only logged.
     */
    private void startUpgrade(UpgradeBeans.UpgradeBean upgradeBean) {
        switch (upgradeBean.type) {
            case 1:
                googlePlayUpdate();
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                try {
                    Uri uri = Uri.parse(upgradeBean.url.trim());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    activityContext.startActivity(intent);
                } catch (Exception e) {
                    Logger.w(e);
                }
                break;
        }
    }


    /**
     * Treats a package as installed when the lookup succeeds; NameNotFoundException means it is
     * absent.
     */
    private boolean isGooglePlayAvailable(String packagename) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = activityContext.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }

        return packageInfo != null;
    }

    private void googlePlayUpdate() {
        if (isGooglePlayAvailable("com.android.vending")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                intent.setData(Uri.parse("market://details?id=com.cyveren.abiteofchina2"));
                activityContext.startActivity(intent);
            } catch (Exception e) {
                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=com.cyveren.abiteofchina2");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activityContext.startActivity(intent);
            }

        } else {
            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=com.cyveren.abiteofchina2");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activityContext.startActivity(intent);
        }
    }

    /**
     * Shows a toast, then constructs DownloadPackage with the activity, the URL, the app name as
     * title and a progress message. The instance is not kept here.
     */
    private void downloadApk(String url) {
        Toast.makeText(applicationContext, "开始下载", Toast.LENGTH_SHORT).show();
        new DownloadPackage(activityContext, url, applicationContext.getResources().getString(R.string.app_name),
                "更新中....");
    }
}
