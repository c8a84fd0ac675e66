/*
 * Builds TordeRioActivity directly with Robolectric, without a Play session, after seeding the
 * database and preferences that the home dialog reads at start. It clicks the settings view
 * through reflection, finds the language list inside the settings dialog's window, clicks the
 * French row and checks the stored language and the fragments' state. The looper is idled after
 * each step so posted fragment work has run before anything is looked up. findList walks a view
 * tree depth first and returns the first ListView it meets.
 */
package com.torderio.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quanolor.android.host.Network;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.Language;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.utility.TordeRioPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Home's settings button opens the language picker over the hidden home dialog; picking a
 * language stores it and brings home back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	@Test
	public void pickingALanguageStoresItAndReturnsHome() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Network.start();
		DaoManager daoManager = DaoManager.getInstance(context);
		// The bundled image table, stored as the SDK's start stores it.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				TordeRioSDK.class.getResourceAsStream("images"), "UTF-8"));
		StringBuilder images = new StringBuilder();
		for (String line; (line = reader.readLine()) != null;) {
			images.append(line);
		}
		reader.close();
		// Lines are joined without newlines, records are split at three bars and each record at
		// single bars into name and value; a record without a bar throws on index 1.
		for (String record : images.toString().split("\\|{3}")) {
			String[] nameAndValue = record.split("\\|");
			Image image = new Image();
			image.setName(nameAndValue[0]);
			image.setValue(nameAndValue[1]);
			daoManager.getImageDao().insertOrReplace(image);
		}
		Language english = new Language("English", "en");
		Language french = new Language("Français", "fr");
		// Exactly two languages in the database, so the picker must list two rows.
		daoManager.addLanguageToDB(Arrays.asList(english, french));
		TordeRioPreferences pref = TordeRioPreferences.getInstance().init(context);
		// Set before the activity is built; the login flag and the language are reset at the end
		// because the preferences object is shared.
		pref.setLogin(true);

		Intent intent = new Intent(context, TordeRioActivity.class);
		intent.putExtra("com.torderio.android.DialogType", "HOME");
		TordeRioActivity activity = Robolectric.buildActivity(TordeRioActivity.class, intent).setup().get();
		// Idling the main looper runs the pending fragment transactions, so HOME can be found by
		// its tag.
		shadowOf(Looper.getMainLooper()).idle();
		HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("HOME");

		// imgSetting is private, so it is read by reflection and clicked directly.
		Field imgSetting = HomeFragment.class.getDeclaredField("imgSetting");
		imgSetting.setAccessible(true);
		((View) imgSetting.get(home)).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		SettingFragment setting = (SettingFragment) activity.getSupportFragmentManager().findFragmentByTag("SETTINGS");
		assertTrue(home.isHidden());
		assertTrue(setting.getDialog().isShowing());
		ListView list = findList(setting.getDialog().getWindow().getDecorView());
		assertEquals(2, list.getCount());
		int row = 0;
		// Row order is not assumed: the loop looks for the row whose second child reads Français
		// and throws once it runs past the last child.
		while (!"Français".equals(((TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(1)).getText().toString())) {
			row++;
		}
		// performItemClick calls the list's item click listener with the row's view, position and
		// id.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		shadowOf(Looper.getMainLooper()).idle();

		// Read before the cleanup, and the asserts come after it, so a failing assert still leaves
		// English and logged out for the next tests.
		String picked = pref.getCurrentLanguage();
		// The preferences are one instance for the whole test run: the next tests start in English.
		pref.setCurrentLang("en");
		pref.setLogin(false);
		assertEquals("fr", picked);
		// The settings fragment must be gone, home visible again and the activity still running.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("SETTINGS"));
		assertFalse(home.isHidden());
		assertFalse(activity.isFinishing());
	}

	/**
	 * Depth-first search of the view tree; returns null when no ListView is at or below the given
	 * view.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
