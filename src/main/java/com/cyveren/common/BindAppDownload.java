/*
 * Downloads the APK described by a BindApp record and offers it for installation, working as one
 * shared instance. A caller hands over the app with setBindBean and may store it in the repository
 * through setAllowDownload. Later, checkDownload restores that record if needed and, on Wi-Fi
 * only, either finds the finished APK or starts a background download. The download streams into a
 * temporary file and is renamed to the final .apk only if no failure was recorded;
 * userConfirmInstall then launches the installer or deletes the file. All steps share the path
 * fields and the SUCCEED flag, so checkDownload must run before apkFileReady or userConfirmInstall
 * see a path.
 */
package com.cyveren.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.cyveren.bean.BindAppBeanList;
import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BindAppDownload {

	private Context mContext;


	/**
	 * Starts true and is only ever set to false, on an install, environment, path or download
	 * failure. Nothing in this class resets it, so after one failure downloadFile starts nothing
	 * for the rest of the instance's life.
	 */
	private boolean SUCCEED = true;
	/**
	 * Set by checkEnviroment. Only EnviromentError stops checkDownload; SdcardError is recorded,
	 * but the download still goes ahead.
	 */
	private ERRORTYPE errorType = ERRORTYPE.None;
	private enum ERRORTYPE {
		None, EnviromentError, SdcardError;
	}

	public boolean isDownloadSucceed() {
		return SUCCEED;
	}

	/**
	 * Drops both the stored record and the in-memory app before acting, so a later checkDownload
	 * no longer finds this app. apkPath must already have been set by checkDownload.
	 */
	public void userConfirmInstall(boolean allow) {
		repository.remove(entryKey);
		currentBindApp = null;
		if (allow) {
			install();
		} else {
			File f = new File(apkPath);
			f.delete();
		}
	}

	private void install() {

		try {
			String path = "file://" + apkPath;
			Logger.e("---BindAppDownload----Path : " + path);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(path),
					"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			Logger.e("---BindAppDownload----can not install : " + e.getMessage());
			SUCCEED = false;
		}
	}

	private static BindAppDownload bindAppDownload;
	private Repository repository;
	private String entryKey = "";

	/**
	 * Stores records in the app's cache folder on external storage. The key includes versionCode,
	 * so version 42 uses BIND_APP_42 and each app version reads only its own record. If the
	 * package lookup fails, the key keeps its initial value.
	 */
	private BindAppDownload(Context context) {
		mContext = context;
		repository = new Repository(Environment.getExternalStorageDirectory() + "/cyveren/" + mContext.getPackageName() + "/cache/");
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			entryKey = "BIND_APP_" + info.versionCode;
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Creates the instance lazily and without synchronization. The context from the first call is
	 * kept, and contexts passed later are ignored.
	 */
	public static BindAppDownload getInstance(Context context) {
		if (bindAppDownload == null) {
			bindAppDownload = new BindAppDownload(context);
		}
		return bindAppDownload;
	}

	private BindAppBeanList.BindApp currentBindApp;

	public void setBindBean(BindAppBeanList.BindApp bindApp) {
		this.currentBindApp = bindApp;
	}

	public BindAppBeanList.BindApp getBindApp() {
		return currentBindApp;
	}

	/**
	 * Allowing saves currentBindApp under entryKey, so checkDownload can restore it when no bean
	 * is set; refusing clears both copies. Repository errors are only logged.
	 */
	public void setAllowDownload(boolean allow) {
		try {
			if (allow) {
				if (currentBindApp != null)
					repository.addEntry(entryKey, currentBindApp);
			} else {
				currentBindApp = null;
				repository.remove(entryKey);
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Uses the in-memory app, or else the stored one. With neither, or without Wi-Fi, it returns
	 * without touching SUCCEED.
	 */
	public void checkDownload(Activity context) {
		if(currentBindApp == null){
			try {
				currentBindApp = (BindAppBeanList.BindApp) repository.getEntry(entryKey);
			} catch (Exception e) {
				Logger.w(e);
			}
		}
		if (currentBindApp != null) {
			if (Common.isWifi(mContext)) {
				checkEnviroment();
				if (errorType == ERRORTYPE.EnviromentError) {
					SUCCEED = false;
					return;
				}
				url = currentBindApp.url;
				root = Environment.getExternalStorageDirectory() + "/"
						+ "download";
				// The partial download goes to a file named by the MD5 of the package name and the
				// finished one to package_name.apk, both under the external download folder.
				tempName = root + "/" + Tools.MD5encode(currentBindApp.package_name);
				String apkName = root + "/" + currentBindApp.package_name + ".apk";
				// Rejects package names that resolve outside root, such as ../x giving
				// root/../x.apk, and records a failure before apkPath is set.
				if (!isInsideFolder(root, apkName)) {
					SUCCEED = false;
					return;
				}
				apkPath = apkName;
				// An existing APK means an earlier download finished, so only the stored record is
				// removed and nothing is fetched again.
				if (apkFileReady()) {
					repository.remove(entryKey);
				} else {
					downloadFile();
				}
			}
		}
	}

	/**
	 * Compares canonical paths, so .. segments are resolved first. The added separator keeps a
	 * sibling such as /sdcard/downloads from matching the base /sdcard/download. Any IOException
	 * counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns false until checkDownload sets apkPath; after that it checks only that the file
	 * exists.
	 */
	public boolean apkFileReady() {
		if (Tools.isEmptyString(apkPath))
			return false;
		return new File(apkPath).exists();
	}

	private String apkPath;
	private String tempName;
	private String url;
	private String root;

	/**
	 * Does nothing once a failure is recorded. Otherwise it creates the folder and streams on a
	 * new thread, so checkDownload returns at once, and rename runs only if saveToSdCard left
	 * SUCCEED true.
	 */
	private void downloadFile() {
		if (SUCCEED) {
			checkRoot(root);
			Thread thread = new Thread() {
				public void run() {
					try {
						saveToSdCard();
						if (SUCCEED) {
							rename();
						}
					} catch (Exception e) {
						Logger.w(e);
					}
				}
			};
			thread.start();
		}
	}

	/**
	 * Deletes any old APK, creates an empty file at apkPath and renames the temp file onto it. The
	 * last delete removes the temp file if it is still there.
	 */
	private void rename() throws IOException {
		File f = new File(apkPath);
		if (f.exists())
			f.delete();
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		f.createNewFile();

		File tempFile = new File(tempName);
		tempFile.renameTo(f);
		tempFile.delete();
	}

	/**
	 * Always starts from an empty temp file, so an earlier partial download is thrown away rather
	 * than resumed.
	 */
	private void saveToSdCard() {
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			File f = new File(tempName);
			if (f.exists())
				f.delete();
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			f.createNewFile();

			fileOutputStream = new FileOutputStream(f);
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setUseCaches(false);
			conn.connect();
			if (SUCCEED) {
				int response = conn.getResponseCode();
				Logger.e("---BindAppDownload----response : " + response);
				int totalLen = conn.getContentLength();
				String acceptLen = conn.getHeaderField("Accept-Length");
				Logger.e("TotalLen : " + totalLen + " acceptLen: "
						+ acceptLen);
				// Falls back to the Accept-Length header when the content length is unknown. An
				// unparsable value leaves totalLen non-positive, and then no progress is computed.
				if (totalLen <= 0 && acceptLen != null) {
					try {
						totalLen = Integer.parseInt(acceptLen);
					} catch (Exception e) {
					}
				}
				inputStream = conn.getInputStream();
				byte[] buf = new byte[10240];
				int len = 0;
				int downloadedLen = 0;
				int thisProgress = 0;
				int lastProgress = 0;
				while ((len = inputStream.read(buf)) > 0) {
					fileOutputStream.write(buf, 0, len);
					if (totalLen > 0) {
						downloadedLen += len;
						// Integer percentage: 512,000 of 2,048,000 bytes gives 51,200,000 /
						// 2,048,000 = 25.
						thisProgress = downloadedLen * 100 / totalLen;
						Logger.e("Progress: " + downloadedLen * 100 / totalLen);

						if (lastProgress != thisProgress) {
							lastProgress = thisProgress;
						}
					}
					// stop the download once wifi is lost
					if (!Common.isWifi(mContext)) {
						// Recording the failure here makes run() skip rename, so the partial temp
						// file stays until the next attempt recreates it.
						SUCCEED = false;
						return;
					}
				}
			}
		} catch (Exception e) {
			Logger.w(e);
			SUCCEED = false;
			return;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.flush();
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Wi-Fi is checked first, so SdcardError is reported only while on Wi-Fi.
	 */
	private void checkEnviroment() {
		if (!Common.isWifi(mContext)) {
			errorType = ERRORTYPE.EnviromentError;
		} else if (!isSdCardWrittenable()) {
			errorType = ERRORTYPE.SdcardError;
		} else {
			errorType = ERRORTYPE.None;
		}
	}

	private void checkRoot(final String ftpRoot) {

		File path = new File(ftpRoot);
		if (!path.exists()) {
			path.mkdirs();
		}
	}

	private boolean isSdCardWrittenable() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
}
