package com.cyveren.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.cyveren.abiteofchina2.R;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 下载apk包并安装。
 * 
 */
public class DownloadPackage {
	private int STEP = 50;
	private String BREAK_NETWORK_CN = "请确定设备成功联接网络";
	private String BREAK_NETWORK_EN = "Please make sure you are connected to internet, update failed";

	private Context mContext;
	private String root;

	private String fileName;

	private String url;
	private String title;

	private NotificationManager notificationManager;
	private Notification notification;

	private boolean SUCCEED = true;
	private int notificationIcon;

	private enum ERRORTYPE {
		None, EnviromentError, SdcardError
	};

	private ERRORTYPE errorType = ERRORTYPE.None;

	public DownloadPackage(Context context, String url, String title, String vesion) {
		this.title = title;
		try {
			init(context, url);
		} catch (Exception ex) {
			SUCCEED = false;
		}
		downloadFile();
	}

	public boolean isDownloadSuccedd() {
		return SUCCEED;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public void downloadFile() {
		if (SUCCEED) {
			checkRoot(root);
			Thread thread = new Thread() {
				public void run() {
					saveToSdCard();
				}
			};
			thread.start();
		}
	}

	private void init(Context context, String url) {
		mContext = context;

		checkEnviroment();

		if (errorType == ERRORTYPE.EnviromentError) {
			SUCCEED = false;
		} else {
			File file = Environment.getExternalStorageDirectory();
			root = file.getParent() + "/" + file.getName() + "/download";
			this.url = url;
			notificationIcon = android.R.drawable.stat_sys_download;
			notification = new Notification(notificationIcon, title	+ "下载中...", 1);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.v_download_apk_notification);
			rv.setProgressBar(R.id.exchange_progress_bar, 100, 0, false);
			rv.setTextViewText(R.id.exchange_progress_text, "0%");
			rv.setTextViewText(R.id.exchange_title, title);
			rv.setTextViewText(R.id.exchange_description, "正在下载...");
			rv.setImageViewResource(R.id.exchange_appIcon, notificationIcon);
			notification.contentView = rv;
			Intent i = new Intent();
			i.setClassName(mContext.getPackageName(), mContext.getClass().getName());
			notification.contentIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				String fileString = "file://" + fileName;

				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(fileString), "application/vnd.android.package-archive");
				mContext.startActivity(intent);
				SystemSetting.getInstance(mContext).setHasNewVersion(false);
			} catch (Exception ex) {
				SUCCEED = false;
			}
		}
	};

	private void saveToSdCard() {
		URL m;
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			fileName = root + "/" + String.valueOf(System.currentTimeMillis() + ".apk");
			File file = new File(fileName);
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();

			fs = new FileOutputStream(file);
			m = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) m.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(true);
			conn.setConnectTimeout(5 * 1000);
			conn.setUseCaches(false);

			conn.connect();
			if (SUCCEED) {
				conn.getResponseCode();

				inStream = conn.getInputStream();

				notificationManager.notify(0, notification);

				int accLen = 0;
				int len = 0;
				byte buf[] = new byte[1024];
				int cycle = 0;
				int totalLength = conn.getContentLength();
				if (totalLength <= 0) {
					String acceptLen = conn.getHeaderField("Accept-Length");
					if(Tools.isEmptyString(acceptLen)) {
						totalLength = 0;
					} else {
						totalLength = Integer.parseInt(acceptLen);
					}
				}
				Logger.e("totalLength: "+totalLength);
				while ((len = inStream.read(buf)) > 0) {
					accLen += len;
					fs.write(buf, 0, len);
					boolean needUpdate = false;
					if (cycle % STEP == 0) {
						needUpdate = true;
					}
					cycle++;
					// 每写入STEP次才刷新一次通知进度
					if (needUpdate) {
						if (!isOnline()) {
							SUCCEED = false;
							break;
						}
						int progress = (int) (accLen * 100.0f / totalLength);
						notification.contentView.setProgressBar(R.id.exchange_progress_bar, 100, progress, false);
						notification.contentView.setTextViewText(R.id.exchange_progress_text,
								String.valueOf(progress) + "%");
						notificationManager.notify(0, notification);
					}
				}
				if (SUCCEED) {
					mHandler.sendEmptyMessage(0);
				}
			}
		} catch (Exception ex) {
			Logger.w(ex);
			SUCCEED = false;
		} finally {
			notificationManager.cancel(0);
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (fs != null) {
				try {
					fs.flush();
					fs.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void checkEnviroment() {
		if (!isOnline()) {
			Toast.makeText(mContext, getLocaleNetworkBreak(), Toast.LENGTH_SHORT).show();
			errorType = ERRORTYPE.EnviromentError;
		} else if (!isSdCardWrittenable()) {
			errorType = ERRORTYPE.SdcardError;
		} else {
			errorType = ERRORTYPE.None;
		}

	}

	private void checkRoot(String root) {
		File f = new File(root);

		if (!f.exists()) {
			f.mkdirs();
		}
	}

	private boolean isOnline() {
		try {
			ConnectivityManager connManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if (info != null) {
				return info.isConnectedOrConnecting();
			}
			return false;
		} catch (Exception ex) {
		}
		return true;
	}

	private boolean isSdCardWrittenable() {
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	private String getLocaleNetworkBreak() {
		Locale locale = mContext.getResources().getConfiguration().locale;
		String values = locale.toString();

		if (values.equals("zh_CN"))
			return BREAK_NETWORK_CN;
		else
			return BREAK_NETWORK_EN;
	}
}
