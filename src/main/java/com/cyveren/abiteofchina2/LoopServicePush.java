/*
 * Polls the server for push messages on a background HandlerThread and turns new ones into
 * status-bar notifications. onCreate starts the thread and sends one message, whose handleMessage
 * loops, requesting messages every 15 minutes, or every 10 seconds in DEBUG. Results cross to the
 * main-thread handler as what 0. There each object is compared with the last id saved for its type
 * in SharePersistent. onDestroy clears the loop flag and quits the looper.
 */
package com.cyveren.abiteofchina2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.SharePersistent;
import com.cyveren.lib.util.Tools;
import com.cyveren.bean.PushObjectBeans;
import com.cyveren.webapi.bean.Bean;

import java.util.Random;

public class LoopServicePush extends Service {

	public static final int NOTIFYCATION_ID_PUSH = 1034825;
	private NotificationManager mNM;
	private boolean DEBUG = Logger.DEBUG;

	/**
	 * Created with the service on the main thread, so handlePushMessages runs there; messages
	 * other than what 0 are ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				handlePushMessages((PushObjectBeans) msg.obj);
			}
		}
	};
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void requestMessage() {
		Protocol p = WebAPI.getPushMessage(getApplicationContext());
		p.startTrans(new OnJsonProtocolResult(PushObjectBeans.class) {
			@Override
			public void onResult(Bean bean) {
				handler.sendMessage(Message.obtain(handler, 0, bean));
			}

			@Override
			public void onException(Exception ex) {
			}
		});
	}

	private void handlePushMessages(PushObjectBeans objs) {
		for (int i = 0; i < objs.pushObjects.size(); i++) {
			PushObjectBeans.PushObjectBean obj = objs.pushObjects.get(i);
			int id = getSavedPushObjectId(obj.type);
			// Only the latest id per type is kept: with "7" saved for type 1, an incoming id 7 is
			// skipped and id 8 is saved and shown, while DEBUG shows every object.
			if (DEBUG || (id == 0 || id != obj.id)) {
				savePushObject(obj.type, obj.id);
				showNotification(obj);
			}
		}
	}

	private int getSavedPushObjectId(int type) {
		String idString = SharePersistent.getInstance().getPerference(
				getApplicationContext(), getSaveObjectKey(type));
		// A missing preference reads as 0, meaning nothing seen yet for that type.
		return Tools.isEmptyString(idString) ? 0 : Integer.parseInt(idString);
	}

	private void savePushObject(int type, int id) {
		SharePersistent.getInstance().savePerference(getApplicationContext(),
				getSaveObjectKey(type), "" + id);
	}

	private String getSaveObjectKey(int type) {
		return "push_object_type_" + type;
	}

	private void showNotification(PushObjectBeans.PushObjectBean obj) {
		Notification notification = new Notification(R.drawable.ic_launcher,
				obj.alert, System.currentTimeMillis());

		String title = getResources().getText(R.string.app_name).toString();
		Intent intent = null;

		// Type 0 opens MainActivity, 1 opens RecipeActivity with item_id as text, and 5 opens
		// PushAppDownloadActivity with its own icon and title; any other type builds no intent and
		// shows nothing, although its id was already saved.
		if (obj.type == 0) {
			intent = new Intent(this, MainActivity.class);
		} else if (obj.type == 1) {
			intent = new Intent(this, RecipeActivity.class);
			intent.putExtra("recipe_id", "" + obj.item_id);
		} else if (obj.type == 5){
			intent = new Intent(this, PushAppDownloadActivity.class);
			intent.putExtra("push_app_bean", (PushObjectBeans.PushAppBean) obj.object);
			notification.icon =  R.drawable.push_icon;
			title = "通知消息";
		}
		
		if(intent != null){
			try{
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(this, title, obj.alert, contentIntent);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// A random id keeps each notification separate instead of replacing the previous
				// one.
				mNM.notify(random.nextInt(), notification);
			}catch(Exception e){
				Logger.w(e);
			}
		}
	}
	private static Random random = new Random();

	@Override
	public void onCreate() {
		super.onCreate();
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		// This single message starts the polling loop, which then keeps the HandlerThread busy.
		mServiceHandler.sendEmptyMessage(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loop sees the cleared flag only after its current wait ends.
		mServiceHandler.stopLoop();
		mServiceLooper.quit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	private final class ServiceHandler extends Handler {
		private boolean isAlive = true;

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		public void stopLoop() {
			isAlive = false;
		}

		// Polls for push messages on the background thread until stopped
		@Override
		public void handleMessage(Message msg) {
			// Only the first message is handled, and it loops for the service's life; synchronized
			// is needed because wait requires the monitor, and the timed wait spaces the polls,
			// while any exception, including interruption, is swallowed so the loop goes on.
			while (true && isAlive) {
				synchronized (this) {
					try {
						if (isAlive) {
							requestMessage();
						}
						if (DEBUG)
							wait(1000 * 10);
						else
							wait(1000 * 60 * 15);
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
