/*
 * Base receiver that passes every onReceive call straight to gotBroadcast, so subclasses supply
 * their handling only through that one method.
 */
package com.torderio.android.chat.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class CallbackBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        gotBroadcast(context, intent);
    }

    public abstract void gotBroadcast(Context context, Intent intent);
}
