/*
 * Detects shakes from the accelerometer and tells registered listeners, playing a bundled sound
 * each time. Callers construct it, register listeners, then call start(tag); stop unregisters from
 * the sensor and free releases the player. onSensorChanged samples at most once per
 * UPDATE_INTERVAL and compares how far the reading moved against shakeThreshold. The tag given to
 * start reaches listeners on the first shake only and is then cleared.
 */
package com.cyveren.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.cyveren.lib.R;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

public class ShakeDetector implements SensorEventListener {

	/**
	 * Compared with the scaled rate computed in onSensorChanged, not with raw acceleration.
	 */
	public int shakeThreshold = 3000;
	/**
	 * Minimum gap in milliseconds between two samples that are compared; events arriving sooner
	 * are dropped.
	 */
	static final int UPDATE_INTERVAL = 100;// 两次扫描之间的间隔
	Context mContext;
	SensorManager mSensorManager;
	ArrayList<OnShakeListener> mListeners;
	private AudioManager audioManager;

	private MediaPlayer shakePlayer;

	/**
	 * These start at zero, so on the first event diffTime is the whole epoch time in milliseconds
	 * and delta comes out near zero, which means the first sample never fires.
	 */
	long mLastUpdateTime;
	double mLastX;
	double mLastY;
	double mLastZ;
	private Object tag;

	public ShakeDetector(android.content.Context c) {
		mContext = c;
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mListeners = new ArrayList<OnShakeListener>();
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// If create returns null, the setVolume call throws and the catch below leaves shakePlayer
		// null, so shakes then run with no sound.
		try {
			shakePlayer = MediaPlayer.create(mContext, R.raw.shake_sound_male);
			// Silences this player in vibrate or silent mode so the shake sound follows the
			// ringer setting; other playback on the device is not affected.
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
					|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
				shakePlayer.setVolume(0f, 0f);
			else
				shakePlayer.setVolume(1f, 1f);

			shakePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Logger.e("what : " + what + " extra : " + extra);
					// Returning false means the error is not treated as handled, so MediaPlayer
					// goes on to call the completion listener.
					return false;
				}

			});

			shakePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

				}

			});
		} catch (IllegalStateException e) {
			Logger.w(e);
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	/**
	 * Registering the same listener twice has no effect.
	 */
	public void registerOnShakeListener(OnShakeListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterOnShakeListener(OnShakeListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * The tag is stored before the checks; start throws UnsupportedOperationException when there
	 * is no sensor service, no accelerometer, or registration fails.
	 */
	public void start(Object tag) {
		this.tag = tag;
		if (mSensorManager == null) {
			throw new UnsupportedOperationException();
		}
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			throw new UnsupportedOperationException();
		}

		boolean success = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);

		if (!success) {
			throw new UnsupportedOperationException();
		}
	}

	public void stop() {
		try {
			if (mSensorManager != null) {
				mSensorManager.unregisterListener(this);
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	public void free() {
		try {
			if (shakePlayer != null) {
				shakePlayer.stop();
				shakePlayer.release();
			}
		} catch (Exception e) {
			Logger.w(e);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentTime = System.currentTimeMillis();
		long diffTime = currentTime - mLastUpdateTime;
		if (diffTime < UPDATE_INTERVAL) {
			return;
		}
		mLastUpdateTime = currentTime;
		double x = event.values[0];
		double y = event.values[1];
		double z = event.values[2];
		double dx = x - mLastX;
		double dy = y - mLastY;
		double dz = z - mLastZ;
		mLastX = x;
		mLastY = y;
		mLastZ = z;
		// Distance between readings per millisecond, times 10000: a change of (3,4,0) over 100 ms
		// gives 5/100*10000 = 500, so the default 3000 needs a change of 30 within 100 ms or 60
		// within 200 ms.
		double delta = Math.sqrt(dx * dx + dy * dy + dz * dz) / diffTime * 10000;
		if (delta > shakeThreshold) {
			Log.e("", "delta : " + delta + " shakeThreshold: " + shakeThreshold);
			notifyListeners();
			if (shakePlayer != null) {
				try {
					shakePlayer.start();
				} catch (Exception e) {
					Logger.w(e);
				}
			}

		}
	}

	/**
	 * Called on the sensor callback thread; the tag is cleared after every listener has seen it,
	 * so later shakes deliver null until start is called again.
	 */
	private void notifyListeners() {
		for (OnShakeListener listener : mListeners) {
			listener.onShake(this.tag);
		}
		this.tag = null;
	}

	public interface OnShakeListener {
		public void onShake(Object tag);
	}
}
