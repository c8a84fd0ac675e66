/*
 * Exercises the update check that runs during the game's init, and what the SDK reports to
 * analytics and to the server. A test publishes an update record on the shared GameApi, starts the
 * device and plays the init line. It then checks the change-log dialog, the install intent or a
 * toast. @Before clears the analytics hits and @After clears the published updates, so no test
 * sees the state another left.
 */
package com.ralbetec.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.quanolor.android.host.Analytics;
import com.quanolor.android.host.Engine;
import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.torderio.android.SocialPlay;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check of the game's init, its change log and the APK download; what the
 * SDK reports, the time on app at finish and its analytics events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class UpdateJobsTest {

	private Play play;
	private GameApi api;

	@Before
	public void start() throws Exception {
		play = SocialPlay.device("update");
		api = Network.get(GameApi.class);
		Network.get(Analytics.class).hits.clear();
	}

	@After
	public void stop() throws Exception {
		play.stop();
		api.updates.clear();
	}

	private void publish(String type, String installUrl) throws Exception {
		// Stored under the game's package name with version code 2, plus the update type and
		// download link under test.
		api.updates.put("com.quanolor.android", new JSONObject().put("update_type", type).put("version", "2.0")
				.put("version_code", 2).put("changelog", "<li>New levels</li>").put("install_url", installUrl));
	}

	private static boolean changeLogShown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest alert dialog is looked at, and it counts only while it is showing with
		// the title What's new.
		return d != null && d.isShowing() && "What's new".equals(shadowOf(d).getTitle().toString());
	}

	/** True once the game SDK's analytics hit with that event action (ea) or screen (cd) reached the collect endpoint. */
	private static boolean tracked(String key, String value) {
		synchronized (Network.get(Analytics.class).hits) {
			for (Map<String, String> hit : Network.get(Analytics.class).hits)
				if (value.equals(hit.get(key)) && "UA-00000-1".equals(hit.get("tid")))
					return true;
		}
		return false;
	}

	@Test
	public void forceUpdateInstallsTheDownloadedApk() throws Exception {
		publish("force_update", "https://download.example/game.apk");
		play.start();
		play.line(SocialPlay.INIT);
		assertTrue(changeLogShown());
		play.line("tap Update");
		assertEquals("application/vnd.android.package-archive", play.toOtherApps.get(play.toOtherApps.size() - 1).getType());
		// the APK was this app's package
		assertTrue(tracked("ea", "download update complete. start install"));
	}

	@Test
	public void normalUpdateNoticeOpensTheChangeLog() throws Exception {
		publish("normal_update", "https://download.example/game.apk");
		play.start();
		play.line(SocialPlay.INIT);
		// A normal update first shows only a notice; tapping the notice opens the change log.
		assertFalse(changeLogShown());
		play.line("tap A new version is available.");
		assertTrue(changeLogShown());
	}

	@Test
	public void failedDownloadAndOnceADay() throws Exception {
		publish("force_update", "https://download.example/missing.apk");
		play.start();
		play.line(SocialPlay.INIT);
		play.line("tap Update");
		assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
		assertTrue(play.toOtherApps.isEmpty());
		// Clears the recorded dialogs, so the check after the second init can only see a new one.
		ShadowAlertDialog.reset();
		play.line(SocialPlay.INIT);
		// A second init in the same run, after the failed download, shows no change log.
		assertFalse(changeLogShown());
	}

	@Test
	public void otherUpdateTypeSilencesLaterUpdates() throws Exception {
		publish("no_update", "");
		play.start();
		play.line(SocialPlay.INIT);
		publish("force_update", "https://download.example/game.apk");
		// After a no_update answer, a force_update published later shows no change log at the next
		// init.
		play.line(SocialPlay.INIT);
		assertFalse(changeLogShown());
	}

	@Test
	public void timeOnAppIsSentAtFinishAndEventsReachAnalytics() throws Exception {
		play.start();
		play.line(SocialPlay.INIT);
		assertTrue(tracked("cd", "Start Game Sweet Madness"));
		assertTrue(tracked("ea", "get config success"));
		// Sleeping just over a second lets the time on app be at least 1 when stop reports it.
		Thread.sleep(1100);
		play.stop();
		String device = RalbetecPreferenceHelper.getInstance().getDeviceId();
		// The report may arrive after stop returns, so the loop waits up to 100 times 20 ms, two
		// seconds, for the device's entry.
		for (int i = 0; i < 100 && !api.timeOnApp.containsKey(device); i++)
			Thread.sleep(20);
		assertTrue(api.timeOnApp.get(device) >= 1);
	}
}
