/*
 * Robolectric tests that drive MyActivity through a Play session and check what each bridge call
 * does on the device. Each test sends lines with play.line, such as bridge calls, taps, typing or
 * back. The results are read from several places: the events sent back to Lua in Engine.received,
 * the intents recorded in play.toOtherApps, files written under external storage, and the state of
 * shadowed system services. A new Play is started before each test and stopped after it.
 * Engine.received and the Network registry are static, so some checks count events relative to
 * earlier ones or filter hits, rather than assuming the lists start empty.
 */
package com.quanolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.quanolor.android.host.Analytics;
import com.quanolor.android.host.Device;
import com.quanolor.android.host.Engine;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The host's own jobs, started by the game's bridge calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostJobsTest {

	/**
	 * Root of external storage as Robolectric reports it. Screenshots, shared copies and cached
	 * videos are all looked for under this path.
	 */
	private final String SDCARD = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Per-app folder under SDCARD where the host writes the mail screenshot, captured frames and
	 * cached video assets.
	 */
	private static final String DATA = "/Android/data/com.apt.publish.sweetmadness/";

	/**
	 * Application context used to reach system services, so their shadows can be set up or read.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private Play play;

	@Before
	public void start() throws Exception {
		play = new Play(new File("target/play-host"));
		play.start();
	}

	@After
	public void stop() throws Exception {
		play.stop();
	}

	/**
	 * Counts from the end of the recorded intents: started(1) is the most recent one and
	 * started(2) the one before it. An argument of 0, or an empty list, indexes past the end and
	 * throws.
	 */
	private Intent started(int fromEnd) {
		return play.toOtherApps.get(play.toOtherApps.size() - fromEnd);
	}

	@Test
	public void deviceInfoAnswersFromTheDevice() {
		// The model string is split by newlines. It starts with Build.BOARD, has Build.MODEL on a
		// line of its own, and ends with the data path written with doubled slashes, followed by
		// two newlines.
		assertTrue(MyActivity.GetDeviceModel().startsWith(Build.BOARD + "\n"));
		assertTrue(MyActivity.GetDeviceModel().contains("\n" + Build.MODEL + "\n"));
		assertTrue(MyActivity.GetDeviceModel().endsWith(SDCARD + "//Android//data//com.apt.publish.sweetmadness//\n\n"));
		// The platform gives apps this fixed value instead of the hardware address.
		assertEquals("02:00:00:00:00:00", MyActivity.GetDeviceMacAdress());
		// md5 returns 32 lowercase hex digits. Later checks use it to predict the names of copied
		// and cached files.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MyActivity.md5("abc"));
		// With no device id set and no READ_PHONE_STATE grant, the call yields an empty string.
		// The id only comes back once both the id and the permission are in place.
		assertEquals("", MyActivity.GetDeviceID());
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals("356938035643809", MyActivity.GetDeviceID());
		// HasInstalledApp answers 1 or 0 instead of a boolean; the app's own package counts as
		// installed.
		assertEquals(0, MyActivity.HasInstalledApp("com.facebook.katana"));
		assertEquals(1, MyActivity.HasInstalledApp(app.getPackageName()));
		// Robolectric starts with an active network, so the answer is 1 until the active network
		// info is cleared to null.
		assertEquals(1, MyActivity.IsConnectingToInternet());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(0, MyActivity.IsConnectingToInternet());
	}

	// LEGACY: Robolectric's BitmapFactory.decodeFile needs java.io opened to it, which the build does not do
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void shareStartsTheFacebookAndTwitterApps() throws Exception {
		// Registering these activities lets the share intents resolve. Without them the same calls
		// start nothing, as the next test shows.
		Device.installApp("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", null);
		Device.installApp("com.twitter.android", "com.twitter.android.composer.ComposerActivity", null);
		assertEquals(1, MyActivity.HasInstalledApp("com.facebook.katana"));
		// Writes SDCARD/shots/s1.png, which serves as the source image for the image shares below.
		play.line("TakeScreenCapture(\"100\",\"100\",\"/shots\",\"s1\")");
		String shot = SDCARD + "/shots/s1.png";

		play.line("ShareActionFacebook_Status(\"Level 3!\")");
		assertEquals("com.facebook.katana", started(1).getComponent().getPackageName());
		assertEquals("Level 3!", started(1).getStringExtra(Intent.EXTRA_TEXT));
		play.line("ShareActionFacebook_Image(\"Look\",\"" + shot + "\")");
		// The image share does not send the original file. It copies it to the shared folder under
		// fb_ plus the md5 of the source path, and the stream extra points at that copy.
		File fbCopy = new File(SDCARD, "guava7/gallery/sweetmadness/shared/fb_" + MyActivity.md5(shot) + ".png");
		assertTrue(fbCopy.length() > 0);
		assertEquals(Uri.fromFile(fbCopy), started(1).getParcelableExtra(Intent.EXTRA_STREAM));
		// Unlike the image share, the screen capture share streams the original file's URI with no
		// copy.
		play.line("ShareActionFacebook_ScreenCapture(\"/shots\",\"s1\")");
		assertEquals("file://" + shot, started(1).getParcelableExtra(Intent.EXTRA_STREAM).toString());
		play.line("FBOpenPageInFacebookApp(\"sweetmadness\")");
		assertEquals("fb://page/sweetmadness", started(1).getDataString());

		// The tweet names the composer activity explicitly, not just the package.
		play.line("ShareActionTwitter_Tweet(\"Tweet\")");
		assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.composer.ComposerActivity"), started(1).getComponent());
		play.line("Twitter_Status(\"Status\")");
		assertEquals("Status", started(1).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("com.twitter.android", started(1).getComponent().getPackageName());
		// The Twitter image copy follows the same naming rule as the other one, with the tw_
		// prefix.
		play.line("Twitter_Image(\"Pic\",\"" + shot + "\")");
		assertEquals(Uri.fromFile(new File(SDCARD, "guava7/gallery/sweetmadness/shared/tw_" + MyActivity.md5(shot) + ".png")),
				started(1).getParcelableExtra(Intent.EXTRA_STREAM));
		// Seven share calls in this test, each starting exactly one intent.
		assertEquals(7, play.toOtherApps.size());
	}

	@Test
	public void shareWithoutTheAppsStartsNothingOrTheWebPage() throws Exception {
		// With neither app installed, these three calls start no intent at all. The page call
		// below falls back to the https address.
		play.line("ShareActionFacebook_Status(\"Level 3!\")");
		play.line("ShareActionTwitter_Tweet(\"Tweet\")");
		play.line("Twitter_Status(\"Status\")");
		assertTrue(play.toOtherApps.isEmpty());
		play.line("ShareAction_OpenPage(\"sweetmadness\")");
		assertEquals("https://www.facebook.com/sweetmadness", started(1).getDataString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void shareStatusImageAndMail() throws Exception {
		// Two mail-capable apps are installed. The class-name check below passes for either,
		// because both full names contain "mail".
		Device.installApp("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail", null);
		Device.installApp("com.example.mailer", "com.example.mailer.MailActivity", null);
		play.line("ShareAction_Status(\"Level 3!\")");
		assertEquals(Intent.ACTION_SEND, started(1).getAction());
		assertEquals("Level 3!", started(1).getStringExtra(Intent.EXTRA_TEXT));
		play.line("TakeScreenCapture(\"100\",\"100\",\"/shots\",\"s1\")");
		// The image share is typed image/png, and its stream must point at a file that exists and
		// is not empty.
		play.line("ShareAction_Image(\"Look\",\"" + SDCARD + "/shots/s1.png\")");
		assertEquals("image/png", started(1).getType());
		assertTrue(new File(((Uri) started(1).getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		play.line("ShareAction_SendMail(\"help@example.com\",\"Hi\",\"Text\")");
		// Subject and body go into the mailto URI as query parameters.
		assertEquals("mailto:help@example.com?subject=Hi&body=Text", started(1).getDataString());

		// Counted against the size before the call, so exactly one new intent is expected.
		int before = play.toOtherApps.size();
		play.line("ShareAction_SendMailWithScreenCapture(\"help@example.com\",\"Bug\",\"See\")");
		assertEquals(before + 1, play.toOtherApps.size());
		assertTrue(started(1).getComponent().getClassName().contains("mail"));
		assertEquals("help@example.com", started(1).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The screen capture for mail is written into the per-app folder under a fixed name and
		// streamed by its file URI.
		File shot = new File(SDCARD + DATA + "screenshot_for_email.png");
		assertTrue(shot.length() > 0);
		assertEquals("file://" + shot.getPath(), started(1).getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void screenCaptureWritesPng() throws Exception {
		play.line("TakeScreenCapture(\"100\",\"120\",\"/shots\",\"s1\")");
		int[] size = pngSize(new File(SDCARD + "/shots/s1.png"));
		// The capture fits inside the 100 by 120 box with its aspect kept. One side matches
		// exactly and the other is no larger: for a wide screen that is width 100 and height at
		// most 120, for a tall one height 120 and width at most 100.
		assertTrue(size[0] == 100 && size[1] <= 120 || size[0] <= 100 && size[1] == 120);
		play.line("CaptureScreen(\"frame1\", 64, 48)");
		// CaptureScreen writes exactly the requested 64 by 48 pixels to the per-app folder.
		assertEquals(64 + "x" + 48, pngSize(new File(SDCARD + DATA + "frame1.png"))[0] + "x" + pngSize(new File(SDCARD + DATA + "frame1.png"))[1]);
	}

	/** Width and height from a PNG file's header. */
	private static int[] pngSize(File png) throws Exception {
		// The first 16 bytes are the 8-byte PNG signature, the 4-byte chunk length and the 4-byte
		// chunk type. Width and height follow as big-endian ints, which readInt reads in that
		// order.
		DataInputStream in = new DataInputStream(new FileInputStream(png));
		byte[] signature = new byte[16];
		in.readFully(signature);
		int[] size = { in.readInt(), in.readInt() };
		in.close();
		// Bytes 12 to 15 must be the IHDR chunk type, otherwise the two ints read are not the
		// image size.
		assertEquals("IHDR", new String(signature, 12, 4, "US-ASCII"));
		return size;
	}

	@Test
	public void videoPlaysThePackagedAssetAndEnds() throws Exception {
		MyActivity game = (MyActivity) play.top();
		play.line("Video_Show(\"assets/intro.mp4.jet\")");
		// The packaged asset is copied out to the 1.0.1/_asset folder under the md5 of the
		// requested name, keeping the same byte length.
		File cached = new File(SDCARD + DATA + "1.0.1/_asset/" + MyActivity.md5("assets/intro.mp4.jet") + ".mp4");
		assertEquals(app.getAssets().open("assets/intro.mp4.jet").readAllBytes().length, cached.length());
		assertEquals(Uri.fromFile(cached).toString(), shadowOf(game.mVideoView).getVideoURIString());
		// While the video plays, its layout is attached to the game's main layout, and no event
		// has been sent yet.
		assertTrue(game.mVideoLayout.getParent() == game.m_MyLayout);
		assertTrue(Engine.received.isEmpty());
		// Completion is fired by hand. settle then runs the posted work, so the end event arrives
		// and the layout is detached.
		shadowOf(game.mVideoView).getOnCompletionListener().onCompletion(null);
		play.settle();
		assertEquals("[gGameInstance.bridge_OnEndVideo {}]", Engine.received.toString());
		assertNull(game.mVideoLayout.getParent());

		// the name without ".jet" finds the packaged file too; a missing video ends at once
		play.line("Video_Show(\"assets/intro.mp4\")");
		// The name without ".jet" is cached under its own md5, separate from the first copy.
		assertTrue(new File(SDCARD + DATA + "1.0.1/_asset/" + MyActivity.md5("assets/intro.mp4") + ".mp4").exists());
		play.line("Video_Hide()");
		play.line("Video_Show(\"assets/none.mp4\")");
		// Three events in all: the first end event plus two more from the hide and the
		// missing-video calls.
		assertEquals(3, Engine.received.size());
	}

	@Test
	public void nativeInputSendsEachValue() throws Exception {
		InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		play.line("InitNativeInput()");
		// The first value is sent at once, and the soft keyboard is shown.
		play.line("ShowNativeInput(\"Bob\",\"5\")");
		assertEquals("gGameInstance.bridge_OnNativeInputValueChange {value=Bob}", Engine.last());
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		play.line("type 160 300 Bobby Tables");
		// With a limit of 5, typing "Bobby Tables" leaves only the first five characters, Bobby.
		assertEquals("gGameInstance.bridge_OnNativeInputValueChange {value=Bobby}", Engine.last());
		play.line("HideNativeInput()");
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		play.line("ShowNativeInput(\"\",\"0\")");
		play.line("type 160 300 " + "x".repeat(200));
		// With "0" as the limit, a 200-character entry stops at 128 characters.
		assertEquals(128, MyActivity.nativeInputTextView.length());
	}

	@Test
	public void webPageShowsTheUrlUntilBack() throws Exception {
		play.line("WebView_ShowAsActivity(\"https://www.example.com/news\")");
		assertTrue(play.top() instanceof CWebViewPage);
		// The page's WebView is the first child of the activity's content view.
		WebView page = (WebView) ((ViewGroup) play.top().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.example.com/news", shadowOf(page).getLastLoadedUrl());
		// Back closes the web page activity and returns to the game.
		play.line("back");
		assertTrue(play.top() instanceof MyActivity);
	}

	@Test
	public void restartLaunchesTheGameAgain() throws Exception {
		MyActivity before = (MyActivity) play.top();
		play.line("guava7ResetGame()");
		// The reset destroys the old activity and puts a new MyActivity instance on top.
		assertTrue(before.isDestroyed());
		assertTrue(play.top() instanceof MyActivity);
		assertNotSame(before, play.top());
	}

	@Test
	public void touchesAndKeysReachTheEngine() throws Exception {
		MyActivity game = (MyActivity) play.top();
		// Touches go to the first child of the main layout, with down at 10,20 and up at 12,22.
		// The engine logs them by pointer id 0 and position.
		game.m_MyLayout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		game.m_MyLayout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 12, 22, 0));
		play.line("back");
		List<String> engine = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GiderosApplication"))
			engine.add(item.msg);
		// The whole log list is the failure message, so a missing line can be seen next to the
		// ones that arrived.
		assertTrue(engine.toString(), engine.contains("resume"));
		assertTrue(engine.contains("touches begin 0@10,20"));
		assertTrue(engine.contains("touches end 0@12,22"));
		assertTrue(engine.contains("key down " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BACK)));
		assertTrue(engine.contains("key up " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BACK)));
		// Back is passed to the engine as a key down and key up and does not finish the game.
		assertFalse(game.isFinishing());
	}

	@Test
	public void analyticsHitsReachTheCollectEndpoint() throws Exception {
		play.line("GA_Init(\"UA-1515-1\")");
		play.line("GA_TrackEvent(\"level\",\"start\",\"3\")");
		play.line("GA_TrackView(\"/menu\")");
		List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
		// Iterates over a copy, so hits added while looping do not disturb the loop. Hits with
		// other tracking ids are dropped.
		for (Map<String, String> hit : new ArrayList<Map<String, String>>(Network.get(Analytics.class).hits))
			if ("UA-1515-1".equals(hit.get("tid")))
				hits.add(hit);
		assertEquals(2, hits.size());
		// The two hits may arrive in either order, so the event is picked by its t field and the
		// view is the other one.
		Map<String, String> event = hits.get(0).get("t").equals("event") ? hits.get(0) : hits.get(1);
		Map<String, String> view = event == hits.get(0) ? hits.get(1) : hits.get(0);
		// Category, action and label travel as ec, ea and el.
		assertEquals("level/start/3", event.get("ec") + "/" + event.get("ea") + "/" + event.get("el"));
		assertEquals("screenview", view.get("t"));
		assertEquals("/menu", view.get("cd"));
		assertEquals(app.getPackageName(), view.get("an"));
	}
}
