package com.ralbetec.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.Play;
import com.torderio.android.SocialPlay;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The language switch of the payment screen, with the strings of the language pack that init stored in lang.db. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class LanguageJobsTest {

	private final Locale locale = Locale.getDefault();
	private Play play;

	@After
	public void stop() throws Exception {
		play.stop();
		Locale.setDefault(locale);
	}

	@Test
	public void vietnameseShowsTheDownloadedStrings() throws Exception {
		play = SocialPlay.device("language");
		SocialPlay.login(play, "player@mail.example");
		play.line("call RalbetecGameSDK.getInstance().makePayment()");
		// the user scrolls down to the footer
		ListView methods = (ListView) play.top().findViewById(R.id.com_ralbetec_list_payment_method);
		methods.scrollListBy(10000);
		play.settle();
		play.line("tap com_ralbetec_spn_lang");
		play.line("tap Tiếng Việt");
		assertEquals("Chọn phương thức thanh toán",
				((TextView) play.top().findViewById(R.id.com_ralbetec_text_choose_payment)).getText().toString());
		// a translated row still opens its method
		play.line("tap Thẻ cào");
		assertTrue(play.top().findViewById(R.id.com_ralbetec_edit_card_serial).isShown());
	}
}
