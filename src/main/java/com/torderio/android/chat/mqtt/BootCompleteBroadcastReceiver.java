/*
 * Starts ChatService with the ACTION_START action on each broadcast it receives, without checking
 * the incoming intent's action.
 */
package com.torderio.android.chat.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompleteBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Intent startMQTT = new Intent(context, ChatService.class);
		startMQTT.setAction("com.ralbetec.torderio.ACTION_START");
		context.startService(startMQTT);

	}

}
