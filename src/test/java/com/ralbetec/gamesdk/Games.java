package com.ralbetec.gamesdk;

import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;

import java.io.File;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game as the jobs start: MyActivity up, the game SDK inited and, where asked, a user logged in on the login screen. */
final class Games {

	static final String INIT = "RalbetecGameSDK_Init(\"https://api.example/config.json\",\"k\",\"sk\")";
	private static int users = 0;

	private Games() {
	}

	/**
	 * A new device: the game SDK's state of earlier tests in this JVM (the preferences' singleton,
	 * the files in its folder, which is fixed when first used) is gone.
	 */
	static Play device(String name) throws Exception {
		Network.start();
		ReflectionHelpers.setStaticField(RalbetecPreferenceHelper.class, "defaultInstance", null);
		delete(new File(Util.SDCARD_FOLDER));
		ShadowAlertDialog.reset();
		return new Play(new File("target/" + name));
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	/** Starts the game on a new device and logs in there with a new account of the game API; the account. */
	static GameApi.User login(Play play) throws Exception {
		GameApi api = Network.get(GameApi.class);
		GameApi.User u = new GameApi.User();
		synchronized (api) {
			u.userId = String.valueOf(900001 + users);
			u.username = "player" + (++users);
			u.password = "secret1";
			// with an email the social SDK asks for no profile update after the login
			u.email = u.username + "@example.com";
			u.loginType = "ralbetec";
			api.users.put(u.userId, u);
		}
		play.start();
		play.line(INIT);
		play.line("RalbetecGameSDK_Login()");
		play.line("type com_ralbetec_edit_username " + u.username);
		play.line("type com_ralbetec_edit_password secret1");
		play.line("tap com_ralbetec_btn_login");
		return u;
	}
}
