package com.cyveren.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * One shared instance, bound to the application context of the first caller.
 */
public class Device {

	private static Device instance;

	private Context context;

	private Device(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call's context is used; later calls ignore their argument.
	 */
	public static synchronized Device getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so that the shared instance holds no Activity.
			instance = new Device(context.getApplicationContext());
		}
		return instance;
	}

	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Names the active network in lower case: "wifi" for Wi-Fi; for a mobile network the APN
	 * name such as "cmwap", "uniwap", "ctwap" or "3gnet", or "mobile" when there is no APN; for
	 * any other network its type name (e.g. "ethernet"), or "other" when it has none. Returns ""
	 * when no network is connected.
	 */
	public String getNetType(Context context) {
		// Uses the context passed here, not the stored one.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as none.
		if (info == null || !info.isConnected()) {
			return "";
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			String apn = info.getExtraInfo();
			if (apn != null && apn.length() > 0) {
				// Locale.US keeps the result independent of the device language, e.g. of the
				// Turkish dotless i.
				return apn.toLowerCase(Locale.US);
			}
			return "mobile";
		}
		String typeName = info.getTypeName();
		return typeName == null ? "other" : typeName.toLowerCase(Locale.US);
	}
}
