/*
 * Each callback of RalbetecReceiver becomes a Lua call of bridge_RalbetecGameSDK_Event on
 * gGameInstance, carrying a flat array of key and value strings. Login and switch results also
 * drive the social SDK held by MyActivity.s_Activity. Its isTordeRioInited flag decides between
 * switching the social account and starting the SDK. Only the init callback sets that flag, and a
 * logout clears it.
 */
package com.quanolor.android;

import com.ralbetec.gamesdk.core.RalbetecReceiver;
import com.ralbetec.gamesdk.model.RalbetecSession;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.torderio.android.core.TordeRioInitCallback;
import com.torderio.android.core.utility.TordeRioPreferences;

/**
 * Forwards every game SDK result to Lua as bridge_RalbetecGameSDK_Event and starts, switches or
 * ends the TordeRio social SDK with the game SDK's login.
 */
public class LoginReceiver extends RalbetecReceiver {

	/**
	 * Feature names handed to initTordeRioSDK each time startTordeRio runs.
	 */
	private static final String[] TORDERIO_FEATURES = new String[] { "CHAT", "LEADERBOARD" };

	@Override
	public void onLoginSuccess(RalbetecSession session) {
		DispatchEvent("login", "success");
		// another account's login (the switch picker's other account) replaces the social session
		if (MyActivity.s_Activity.isTordeRioInited)
			MyActivity.s_Activity.tordeRioSDK.switchAccount(session.getTordeRioUser());
		else
			startTordeRio(session);
	}

	@Override
	public void onLoginFail() {
		DispatchEvent("login", "fail");
	}

	@Override
	public void onSwitchAccountSuccess(RalbetecSession session) {
		DispatchEvent("switch", "success");
		if (MyActivity.s_Activity.isTordeRioInited)
			MyActivity.s_Activity.tordeRioSDK.switchAccount(session.getTordeRioUser());
		else
			startTordeRio(session);
	}

	@Override
	public void onLogoutSuccess() {
		DispatchEvent("logout", "success");
		if (MyActivity.s_Activity.isTordeRioInited) {
			// Cleared first, so the next login or switch starts the social SDK again rather than
			// switching an account on the destroyed one.
			MyActivity.s_Activity.isTordeRioInited = false;
			// a logout from the social home has ended the social session before the game SDK's
			if (TordeRioPreferences.getInstance().isLogin())
				MyActivity.s_Activity.tordeRioSDK.logoutTordeRio();
			MyActivity.s_Activity.tordeRioSDK.destroy();
		}
	}

	@Override
	public void onPaymentSuccess(TransactionResult result) {
		// The array alternates keys and values, so the transaction's id, amount and currency reach
		// Lua as the strings the transaction holds.
		MyActivity.DispatchLua("gGameInstance", "bridge_RalbetecGameSDK_Event", new String[]{
				"action","payment",
				"status","success",
				"transactionId", result.transactionId,
				"amount", result.amount,
				"currency", result.currency,
		});
	}

	@Override
	public void onUpdateUserInfo(String userId, String displayName) {
		MyActivity.DispatchLua("gGameInstance", "bridge_RalbetecGameSDK_Event", new String[]{
				"action","updateuserinfo",
				"status","success",
				"userId", userId,
				"displayName", displayName,
		});
	}

	private static void DispatchEvent(String action, String status) {
		MyActivity.DispatchLua("gGameInstance", "bridge_RalbetecGameSDK_Event", new String[]{
				"action", action,
				"status", status,
		});
	}

	private static void startTordeRio(RalbetecSession session) {
		MyActivity.s_Activity.tordeRioSDK.initTordeRioSDK(MyActivity.s_Activity, TORDERIO_FEATURES, session.getTordeRioUser(), new TordeRioInitCallback() {
			@Override
			public void onInited() {
				// Only after this callback do later logins and switches take the switchAccount
				// path.
				MyActivity.s_Activity.isTordeRioInited = true;
			}
		});
	}
}
