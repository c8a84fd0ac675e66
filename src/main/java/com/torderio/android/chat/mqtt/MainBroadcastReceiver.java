/*
 * Abstract subclass of CallbackBroadcastReceiver that adds only a no-argument constructor and
 * leaves gotBroadcast to its own subclasses.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.Intent;

public abstract class MainBroadcastReceiver extends CallbackBroadcastReceiver {

	public MainBroadcastReceiver() {
		
	}

	@Override
	public abstract void gotBroadcast(Context context, Intent intent); 
}
