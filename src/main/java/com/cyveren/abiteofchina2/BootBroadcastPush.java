package com.cyveren.abiteofchina2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the push polling service after boot and, while HomeActivity keeps it registered, on
 * connectivity, Wi-Fi, signal and configuration changes; starting a running service again does
 * nothing.
 */
public class BootBroadcastPush extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starting a running service only delivers another onStartCommand; no second instance is
		// created.
		context.startService(new Intent(context, LoopServicePush.class));
	}
}
