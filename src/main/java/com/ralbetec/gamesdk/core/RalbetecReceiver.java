/*
 * Base broadcast receiver that turns SDK broadcasts into typed callbacks. onReceive compares the
 * intent action against six fixed action strings, unpacks that action's extras and calls the one
 * matching abstract method. Actions not in this list are ignored.
 */
package com.ralbetec.gamesdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralbetec.gamesdk.model.RalbetecSession;
import com.ralbetec.gamesdk.model.TransactionResult;

public abstract class RalbetecReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

		// Login and switch broadcasts must carry an extras bundle with a RalbetecSession under
		// com.ralbetec.gamesdk.user. Both are read with the same key.
		if(TextUtils.equals(action, "com.ralbetec.login.success")){
			
			RalbetecSession session = intent.getExtras().getParcelable("com.ralbetec.gamesdk.user");
			
			onLoginSuccess(session);
			
		}else if(TextUtils.equals(action, "com.ralbetec.logout.success")){
			onLogoutSuccess();
		}else if(TextUtils.equals(action, "com.ralbetec.payment.success")){
			
			// Reads a TransactionResult from the extras bundle, under its own payment result key.
			TransactionResult result = intent.getExtras().getParcelable("com.ralbetec.gamesdk.payment.result");
			
			onPaymentSuccess(result);
			
		}else if(TextUtils.equals(action, "com.ralbetec.switch.success")){
			RalbetecSession session = intent.getExtras().getParcelable("com.ralbetec.gamesdk.user");
			
			onSwitchAccountSuccess(session);
		}
		else if(TextUtils.equals(action, "com.ralbetec.login.facebook.fail")) {
			onLoginFail();
		}
		
		else if(TextUtils.equals(action, "com.torderio.updateUserInfo")) {
			
			// Reads two plain string extras; getStringExtra passes null to the callback for any
			// extra that is missing.
			onUpdateUserInfo(intent.getStringExtra("userId"), intent.getStringExtra("displayName"));
			
		}
		
	}
	
	public abstract void onSwitchAccountSuccess(RalbetecSession session);
	public abstract void onPaymentSuccess(TransactionResult result);
	public abstract void onLogoutSuccess();
	public abstract void onLoginSuccess(RalbetecSession session);
	public abstract void onLoginFail();
	public abstract void onUpdateUserInfo(String userId, String displayName);

}
