package com.cyveren.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cyveren.lib.net.Protocol;
import com.cyveren.webapi.CyverenWebAPI;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllApps {

	public class AllAppInfo {

		private String appName = "";
		private String packageName = "";
		private int versionCode = 0;
		private String versionName = "";
	}

	private ArrayList<AllAppInfo> appList = new ArrayList<AllAppInfo>();

	public void submit(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				allInstalledApps(context);
				CyverenWebAPI.appInstalled(context, getJsonString()).startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
					public void onResult(Bean bean) {
					};
					public void onException(Exception e) {
					};
				});

			}
		}).start();

	}

	private String getJsonString() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < appList.size(); i++) {
			AllAppInfo allAppInfo = appList.get(i);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("app_name", allAppInfo.appName);
				jsonObject.put("package_name", allAppInfo.packageName);
				jsonObject.put("version_code", allAppInfo.versionCode);
				jsonObject.put("version_name", allAppInfo.versionName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			jsonArray.put(jsonObject);
		}

		return jsonArray.toString();
	}

	// 收集手机里所有非系统的已安装应用程序
	private void allInstalledApps(Context context) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> pakageinfos = pm.getInstalledPackages(0);
		for (PackageInfo pInfo : pakageinfos) {

			if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				AllAppInfo allAppInfo = new AllAppInfo();
				allAppInfo.appName = pInfo.applicationInfo.loadLabel(pm).toString();
				allAppInfo.packageName = pInfo.packageName;
				allAppInfo.versionCode = pInfo.versionCode;
				allAppInfo.versionName = pInfo.versionName;

				appList.add(allAppInfo);
			}
		}
	}
}
