package com.torderio.android;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;
import com.quanolor.android.host.StandIn;
import com.ralbetec.facebook.Session;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.aaa.OCHotspotView;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The game as the social jobs start: a new device, the game SDK inited and a game-SDK login. */
public final class SocialPlay {

	public static final String INIT = "RalbetecGameSDK_Init(\"https://api.example/config.json\",\"k\",\"sk\")";
	private static int users = 0;
	/** The text of each welcome banner the SDK showed. */
	public static final List<String> welcomes = new ArrayList<String>();

	/** Sees the welcome banner right after the SDK, a subscriber before it, has shown it. */
	public static class WelcomeWatch {
		public void onEventMainThread(TordeRioEvent.Welcome e) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					View banner = null;
					for (View v : WindowManagerGlobal.getInstance().getWindowViews())
						if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG)
							banner = v;
					if (banner != null)
						welcomes.add(((TextView) ((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildAt(1)).getText().toString());
				}
			});
		}
	}

	private SocialPlay() {
	}

	/** A new device: no files, preferences or SDK singletons of earlier tests in this JVM. */
	public static Play device(String name) throws Exception {
		Network.start();
		Network.requests.clear();
		ReflectionHelpers.setStaticField(RalbetecPreferenceHelper.class, "defaultInstance", null);
		ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
		ReflectionHelpers.setStaticField(TordeRioSDK.class, "instance", null);
		ReflectionHelpers.setStaticField(TordeRioWS.class, "instance", null);
		ReflectionHelpers.setStaticField(TordeRioPreferences.class, "defaultInstance", null);
		ReflectionHelpers.setStaticField(DaoManager.class, "defaultInstance", null);
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
		EventBus.getDefault().register(new WelcomeWatch());
		welcomes.clear();
		delete(new File(com.ralbetec.gamesdk.commons.Util.SDCARD_FOLDER));
		delete(new File(StorageUtil.APP_FOLDER));
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		return new Play(new File("target/" + name));
	}

	/** The app's process ends: its activities, services and database with it. */
	public static void stop(Play play) throws Exception {
		play.stop();
		ReflectionHelpers.setStaticField(DaoManager.class, "defaultInstance", null);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	/** Starts the game and logs in on the game SDK's login screen with a new game account with a password and this email. */
	public static GameApi.User login(Play play, String email) throws Exception {
		play.start();
		play.line(INIT);
		GameApi.User u = account(email);
		login(play, u);
		return u;
	}

	/** Starts the game and logs in as the device's guest, who has no password yet (quick login). */
	public static void guest(Play play) throws Exception {
		play.start();
		play.line(INIT);
		play.line("RalbetecGameSDK_Login()");
		play.line("tap com_ralbetec_btn_quick_login");
	}

	/** A new account of the game API with a password and this email. */
	public static GameApi.User account(String email) {
		GameApi api = Network.get(GameApi.class);
		GameApi.User u = new GameApi.User();
		synchronized (api) {
			u.userId = String.valueOf(800001 + users);
			u.username = "gamer" + (++users);
			u.password = "secret1";
			u.email = email;
			u.loginType = "ralbetec";
			api.users.put(u.userId, u);
		}
		return u;
	}

	/** Logs in with the account on the game SDK's login screen. */
	public static void login(Play play, GameApi.User u) throws Exception {
		play.line("RalbetecGameSDK_Login()");
		play.line("type com_ralbetec_edit_username " + u.username);
		play.line("type com_ralbetec_edit_password secret1");
		play.line("tap com_ralbetec_btn_login");
	}

	/** Types into the field on screen that shows this hint (the social SDK's views have no id names). */
	public static void fill(String hint, String text) {
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			EditText field = field(roots.get(i), hint);
			if (field != null) {
				field.setText(text);
				return;
			}
		}
		throw new IllegalArgumentException("no field " + hint);
	}

	private static EditText field(View v, String hint) {
		return (EditText) find(v, hint, true);
	}

	/** The text view in a window on screen (whatever is above it) that shows this text, or null. */
	public static TextView shown(String text) {
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			View v = find(root, text, false);
			if (v != null)
				return (TextView) v;
		}
		return null;
	}

	/** The first shown view of this type in the windows, the last opened first; or null. */
	public static <T extends View> T view(Class<T> type) {
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			T found = view(roots.get(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private static <T extends View> T view(View v, Class<T> type) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = ((ViewGroup) v).getChildAt(i);
			T found = offScreen(v, c) ? null : view(c, type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** A pager's other pages, scrolled out sideways, are not on screen. */
	private static boolean offScreen(View parent, View child) {
		return child.getWidth() > 0 && (child.getRight() <= parent.getScrollX() || child.getLeft() >= parent.getScrollX() + parent.getWidth());
	}

	/** The text view in this view that shows this text, or null. */
	public static TextView find(View v, String text) {
		return (TextView) find(v, text, false);
	}

	private static View find(View v, String text, boolean hint) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (hint ? v instanceof EditText && text.equals(String.valueOf(((EditText) v).getHint()))
				: v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = ((ViewGroup) v).getChildAt(i);
			View found = offScreen(v, c) ? null : find(c, text, hint);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The floating SDK button on screen, or null. */
	public static OCHotspotView hotspot() {
		for (View v : WindowManagerGlobal.getInstance().getWindowViews())
			if (v instanceof OCHotspotView && v.isAttachedToWindow())
				return (OCHotspotView) v;
		return null;
	}

	/** A stand-in for a host that answers nothing: the host is out of reach. */
	public static StandIn unreachable(String host) {
		return new StandIn() {
			@Override
			public String[] hosts() {
				return new String[] { host };
			}

			@Override
			protected String answer(Request request) {
				return null;
			}
		};
	}
}
