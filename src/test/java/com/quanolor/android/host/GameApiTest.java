/*
 * Drives the login screen against the registered GameApi to show that a new account can log in
 * only with the password it was registered with. Fields are filled by id within one page, because
 * the register and login pages reuse the same field ids. Each click is followed by settle. Every
 * check reads the event at the index equal to the count taken before the click, so it sees the
 * first event caused by that click, not the last one overall.
 */
package com.quanolor.android.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The game API stand-in through the app's login screen: a registered user logs in with the right password only. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class GameApiTest {

	private static final String SUCCESS = "gGameInstance.bridge_RalbetecGameSDK_Event {action=login,status=success}";
	private static final String FAIL = "gGameInstance.bridge_RalbetecGameSDK_Event {action=login,status=fail}";

	@Test
	public void registerThenLogIn() throws Exception {
		Play play = new Play(new File("target/gameapi"));
		play.start();
		play.line("RalbetecGameSDK_Init(\"https://api.example/config.json\",\"k\",\"sk\")");
		play.line("call RalbetecGameSDK.getInstance().showLoginForm()");
		play.line("tap REGISTER");
		// nanoTime makes a name that is unlikely to be registered already.
		String name = "user" + System.nanoTime();
		View register = page(play.top(), R.id.com_ralbetec_btn_register);
		type(register, R.id.com_ralbetec_edit_username, name);
		type(register, R.id.com_ralbetec_edit_password, "right-pass");
		type(register, R.id.com_ralbetec_edit_re_password, "right-pass");
		type(register, R.id.com_ralbetec_edit_email, name + "@example.org");
		int events = Engine.received.size();
		click(play, register, R.id.com_ralbetec_btn_register);
		// Registering also logs the user in, so the first event after the click is a login
		// success.
		assertEquals(SUCCESS, Engine.received.get(events));

		play.line("call RalbetecGameSDK.getInstance().showLoginForm()");
		View login = page(play.top(), R.id.com_ralbetec_btn_login);
		type(login, R.id.com_ralbetec_edit_username, name);
		type(login, R.id.com_ralbetec_edit_password, "wrong-pass");
		events = Engine.received.size();
		click(play, login, R.id.com_ralbetec_btn_login);
		assertEquals(FAIL, Engine.received.get(events));
		type(login, R.id.com_ralbetec_edit_password, "right-pass");
		events = Engine.received.size();
		click(play, login, R.id.com_ralbetec_btn_login);
		assertEquals(SUCCESS, Engine.received.get(events));
		// After the good login, the stored preferences hold this user's name.
		assertEquals(name, RalbetecPreferenceHelper.getInstance().init(RuntimeEnvironment.getApplication()).getUserName());
		play.stop();
	}

	/** The login screen's page that holds the view (both pages have username and password fields of the same ids). */
	private static View page(Activity activity, int id) {
		// Climbs from the view to the child of the pager that holds it. If the view is not under
		// the pager, the climb runs off the top and throws.
		View v = activity.findViewById(id);
		while (((View) v.getParent()).getId() != R.id.com_ralbetec_pager)
			v = (View) v.getParent();
		return v;
	}

	private static void type(View page, int id, String text) {
		((TextView) page.findViewById(id)).setText(text);
	}

	private static void click(Play play, View page, int id) throws Exception {
		page.findViewById(id).performClick();
		// settle lets the request's reply and the resulting event arrive before the caller checks
		// them.
		play.settle();
	}
}
