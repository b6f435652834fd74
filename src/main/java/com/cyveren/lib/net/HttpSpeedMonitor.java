/*
 * Records the URL, network type, timings and outcome of one request, and on finish may keep it in
 * the static speedMonitors list. Http calls the log methods in request order, and each time is
 * epoch milliseconds from System.currentTimeMillis. The static ConfigParam, which defaults to
 * frequency 5 and working, decides how often a monitor is kept.
 */
package com.cyveren.lib.net;

import android.content.Context;

import com.cyveren.lib.util.Logger;

import java.util.ArrayList;
import java.util.Random;

public class HttpSpeedMonitor {

	public static ArrayList<HttpSpeedMonitor> speedMonitors = new ArrayList<HttpSpeedMonitor>();
	private static Random random = new Random();
	public static ConfigParam param = new ConfigParam();

	static {
		param.frequency = 5;
		param.work = true;
	}

	public static void setConfig(ConfigParam param) {
		HttpSpeedMonitor.param = param;
	}

	public static void setConfig(int frequency) {
		if (param == null) {
			param = new ConfigParam();
		}
		param.frequency = frequency;
		param.work = true;
	}

	private Context context;

	public long startTime;
	public long connectedTime;
	public long receivedTime;
	public long handleJSONTime;
	public String url;
	public boolean success;
	public String exception;
	public String netType;

	public HttpSpeedMonitor(Context context) {
		this.context = context;
	}

	public void logUrl(String url) {
		this.url = url;
	}

	public void logStartTime() {
		startTime = System.currentTimeMillis();
	}

	public void logConnectedTime() {
		connectedTime = System.currentTimeMillis();
	}

	public void logReceivedTime() {
		receivedTime = System.currentTimeMillis();
	}

	public void logHandleJSONTime() {
		// success becomes true only here, which Http reaches after onFinished.
		success = true;
		handleJSONTime = System.currentTimeMillis();
	}

	public void finish() {
		if (param != null && param.work && param.frequency > 0) {
			// The unsigned shift keeps the value non-negative, giving 0 to frequency-1. Keeping
			// values of 1 or less keeps about 2 in 5 at frequency 5, and every monitor at
			// frequency 1 or 2.
			int randomValue = (random.nextInt() >>> 1) % param.frequency;
			Logger.e("Random Value : " + randomValue);
			if (randomValue <= 1) {
				// The list is locked because finish runs on pool threads from several requests at
				// once.
				synchronized (speedMonitors) {
					speedMonitors.add(this);
				}
			}
		}
	}

	public void logException(Throwable t) {
		// Only a null throwable marks failure here; otherwise just the message is stored, and it
		// may itself be null.
		if (t == null) {
			exception = "Exception message is null";
			success = false;
		} else {
			exception = t.getMessage();
		}
	}

	public void logNetType(String type) {
		this.netType = type;
	}

	public static class ConfigParam {
		public int frequency;
		public boolean work;
	}

	/**
	 * Two monitors are equal whenever they started in the same millisecond, whatever their URLs.
	 */
	@Override
	public boolean equals(Object o) {
		
		if (o instanceof HttpSpeedMonitor) {
			HttpSpeedMonitor m = (HttpSpeedMonitor) o;
			Logger.e("On Monitor Equals " + (m.startTime == startTime));
			return m.startTime == startTime;
		}
		return false;
	}
}
