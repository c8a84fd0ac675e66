package com.quanolor.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the TordeRio app (package com.ralbetec.torderio), the social network's own app that
 * signs its player in to other apps: installed by a script, version code 61, signed in
 * as a player of the {@link SocialApi} stand-in. Its activity answers the SDK's login request with a
 * session token of that player and its friend picker with the players the script picks; it takes
 * the photo posts and the views of torderio:// URIs (as {@link Device#installApp} does).
 */
public class TordeRioApp {

	public static final String PACKAGE = "com.ralbetec.torderio";
	private static String token;
	private static String[] picked = {};

	/** In a script: the app is installed, signed in as the player of this username. */
	public static void install(String username) {
		SocialApi api = Network.get(SocialApi.class);
		synchronized (api) {
			token = api.newSession(api.named(username));
		}
		ComponentName component = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
		Device.installApp(PACKAGE, component.getClassName(), "torderio");
		ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		apps.getInternalMutablePackageInfo(PACKAGE).versionCode = 61;
		IntentFilter login = new IntentFilter("com.ralbetec.torderio.app.login");
		login.addCategory(Intent.CATEGORY_DEFAULT);
		login.addDataScheme("torderio");
		apps.addIntentFilterForActivity(component, login);
		IntentFilter post = new IntentFilter("com.ralbetec.torderio.action.POST");
		post.addCategory(Intent.CATEGORY_DEFAULT);
		post.addDataScheme("content");
		apps.addIntentFilterForActivity(component, post);
	}

	/** In a script: the players (usernames, comma-separated) that the friend picker picks. */
	public static void pick(String usernames) {
		picked = usernames.split(",");
	}

	/** The app's result (RESULT_OK) for a request started for one: the login or the friend picker; null for others. */
	static Intent answer(Intent request) {
		if ("com.ralbetec.torderio.app.login".equals(request.getAction()))
			return new Intent("com.torderio.android.sdk.login", Uri.parse("torderio://login?accessToken=" + Uri.encode(token)));
		if (request.getData() == null || !"friends".equals(request.getData().getHost()))
			return null;
		ArrayList<String> ids = new ArrayList<String>();
		SocialApi api = Network.get(SocialApi.class);
		synchronized (api) {
			for (String name : picked)
				ids.add(api.named(name.trim()).userId);
		}
		return new Intent().putStringArrayListExtra("friends", ids);
	}
}
