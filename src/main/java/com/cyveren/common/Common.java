package com.cyveren.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.Toast;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: plain toasts, dialogs, network and package queries,
 * file clean-up and text formatting. RecipeCommon extends it with the app's own styled toasts and
 * loading dialog.
 */
public class Common {

	/**
	 * An AlertDialog.Builder whose setters return DialogBuilder, so a chained call can be kept in
	 * a DialogBuilder variable and extended afterwards (e.g. with a neutral button).
	 */
	public static class DialogBuilder extends AlertDialog.Builder {

		public DialogBuilder(Context context) {
			super(context);
		}

		@Override
		public DialogBuilder setTitle(CharSequence title) {
			super.setTitle(title);
			return this;
		}

		@Override
		public DialogBuilder setMessage(CharSequence message) {
			super.setMessage(message);
			return this;
		}

		@Override
		public DialogBuilder setCancelable(boolean cancelable) {
			super.setCancelable(cancelable);
			return this;
		}

		@Override
		public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			super.setPositiveButton(text, listener);
			return this;
		}

		@Override
		public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			super.setNegativeButton(text, listener);
			return this;
		}

		@Override
		public DialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			super.setNeutralButton(text, listener);
			return this;
		}
	}

	public static DialogBuilder builder(Context context) {
		return new DialogBuilder(context);
	}

	/**
	 * Shows a plain system toast. Must be called on the UI thread; the callers post to it
	 * themselves.
	 */
	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showToast(Context context, int resId, int duration) {
		Toast.makeText(context, resId, duration).show();
	}

	/**
	 * True only when there is an active network and it is Wi-Fi.
	 */
	public static boolean isWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Null info means no active network, which gives false.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The manifest's versionName, such as "2.1.0".
	 */
	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w(e);
			// Only happens if the app's own package is not found; callers get null.
			return null;
		}
	}

	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	/**
	 * True when a package with this name is installed.
	 */
	public static boolean hasAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Deletes the folder with everything below it; a plain file is just deleted.
	 */
	public static void deleteFolder(File folder) {
		if (folder.isDirectory()) {
			// listFiles gives null on an I/O error, and then no children are deleted.
			File[] children = folder.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFolder(child);
				}
			}
		}
		// Children go first because File.delete fails on a directory that is not empty.
		folder.delete();
	}

	public static void deleteFile(String path) {
		// The result is ignored; a missing file raises no error.
		new File(path).delete();
	}

	/**
	 * Converts dp to whole pixels for the screen's density, rounded to the nearest pixel.
	 */
	public static int dp2Px(Context context, float dp) {
		// The 0.5 rounds instead of truncating: 1dp at density 1.5 gives 1.5 + 0.5 = 2px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Reads a file from assets as UTF-8 text; a read failure is logged and gives null.
	 */
	public static String getAssetsText(Context context, String fileName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// The whole file is held in memory before it is decoded.
			return out.toString("UTF-8");
		} catch (IOException e) {
			Logger.w(e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.w(e);
				}
			}
		}
	}

	/**
	 * A reply's content starts with "@nick " (the prefix the comment screens put in the input
	 * box); that "@nick" part is shown in bold. Other content is returned unstyled.
	 */
	public static CharSequence getBoldSpan(String content) {
		SpannableString span = new SpannableString(content);
		if (content.startsWith("@")) {
			// With no space, end is -1 and nothing is bold; "@abc hi" bolds the first four
			// characters.
			int end = content.indexOf(' ');
			if (end > 0) {
				span.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" time into "刚刚", "N分钟前", "N小时前", or the date
	 * "yyyy-MM-dd" for anything a day old or more. An empty time belongs to a comment just posted
	 * from this device, so it reads "刚刚"; any other text that does not parse is shown as it is.
	 */
	public static String getRelativeTime(String time) {
		if (Tools.isEmptyString(time)) {
			return "刚刚";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date;
		try {
			date = format.parse(time);
		} catch (ParseException e) {
			Logger.w(e);
			return time;
		}
		// Truncated to whole minutes: 150 minutes gives "2小时前". A time in the future gives a
		// negative count and reads "刚刚".
		long minutes = (System.currentTimeMillis() - date.getTime()) / (60 * 1000);
		if (minutes < 1) {
			return "刚刚";
		}
		if (minutes < 60) {
			return minutes + "分钟前";
		}
		if (minutes < 24 * 60) {
			return (minutes / 60) + "小时前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
	}
}
