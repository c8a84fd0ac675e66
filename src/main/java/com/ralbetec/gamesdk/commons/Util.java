package com.ralbetec.gamesdk.commons;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.TextView;

import com.ralbetec.facebook.AppEventsLogger;
import com.ralbetec.gamesdk.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the game SDK (the social SDK has its own Util, with other argument orders).
 */
public class Util {
	/**
	 * Base folder of the SDK's files on external storage; a game's files live in
	 * SDCARD_FOLDER + packageName + ".data/", so they outlive a reinstall of the game.
	 */
	public static final String SDCARD_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/RalbetecSDK/";
	/**
	 * Format of the session expire date written by the server.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final String LOGIN_WEB_URL = "https://id.example/oauth/authorize?provider=facebook&client_id=%1$s&lang=%2$s&redirect_uri=%3$s";
	private static final String KEYSTORE_ASSET = "payment_keystore";
	private static final Map<Integer, Typeface> TYPEFACES = new HashMap<Integer, Typeface>();

	private static File getFile(String packageName, String fileName) {
		return new File(SDCARD_FOLDER + packageName + ".data/" + fileName);
	}

	public static void writeToFile(String content, String packageName, String fileName) {
		File file = getFile(packageName, fileName);
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			out.write(content.getBytes(Constants.ENCODE));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" when the file does not exist.
	 */
	public static String getStringFromFile(String packageName, String fileName) throws IOException {
		File file = getFile(packageName, fileName);
		if (!file.exists()) {
			return "";
		}
		InputStream in = new FileInputStream(file);
		try {
			return readStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text.
	 */
	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString(Constants.ENCODE);
	}

	/**
	 * Copies the stream to its end; neither stream is closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * True when the date (DATE_FORMAT) is not in the future, or cannot be read.
	 */
	public static boolean checkExpired(String expireDate) {
		try {
			Date expire = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(expireDate);
			return !expire.after(new Date());
		} catch (ParseException e) {
			return true;
		}
	}

	public static void installAPK(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static String getAppName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static Drawable getAppIcon(Context context) {
		return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
	}

	/**
	 * The Google accounts of the device.
	 */
	public static Account[] getAccounts(AccountManager accountManager) {
		return accountManager.getAccountsByType("com.google");
	}

	public static String[] getAccountNames(Account[] accounts) {
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}

	/**
	 * The text of resId in lang: the downloaded translation when the language's table holds rows,
	 * else the bundled resource.
	 */
	public static String getTextString(Context context, String lang, int resId, RalbetecDatabaseHelper db) {
		if (db.isTableExists("string_" + lang)) {
			return db.getString(context, resId);
		}
		return context.getString(resId);
	}

	/**
	 * Makes lang ("en", "vi", "in") the locale of the app's resources.
	 */
	public static void setLanguage(Context context, String lang) {
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * "phone", "tablet7" or "tablet10", from the screen diagonal.
	 */
	public static String detectDeviceType(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		double width = metrics.widthPixels / metrics.xdpi;
		double height = metrics.heightPixels / metrics.ydpi;
		double inches = Math.sqrt(width * width + height * height);
		if (inches >= 9) {
			return "tablet10";
		} else if (inches >= 6.5) {
			return "tablet7";
		}
		return "phone";
	}

	/**
	 * Tells Facebook's ads that the app was activated, when the app has a Facebook app id.
	 */
	public static void activeFacebookAds(Activity activity) {
		String appId = getFacebookAppId(activity);
		if (appId != null) {
			AppEventsLogger.activateApp(activity, appId);
		}
	}

	/**
	 * The trust store of the payment server's certificate, shipped as the asset
	 * {@value #KEYSTORE_ASSET}; null when the app ships none (the device's own trust store is used).
	 */
	public static InputStream getKeyStore(Context context) {
		try {
			return context.getAssets().open(KEYSTORE_ASSET);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A typeface from a font file in res/raw; Typeface reads fonts from files only, so the font is
	 * copied to the cache folder once.
	 */
	public static Typeface fileStreamTypeface(Context context, int rawRes) {
		Typeface typeface = TYPEFACES.get(rawRes);
		if (typeface == null) {
			File file = new File(context.getCacheDir(), "font_" + rawRes + ".ttf");
			try {
				InputStream in = context.getResources().openRawResource(rawRes);
				OutputStream out = new FileOutputStream(file);
				copy(in, out);
				out.close();
				in.close();
				typeface = Typeface.createFromFile(file);
				TYPEFACES.put(rawRes, typeface);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return typeface;
	}

	/**
	 * Gives a text view the SDK font, keeping the android:textStyle of its layout.
	 */
	public static void setTypeface(AttributeSet attrs, TextView view) {
		int style = attrs.getAttributeIntValue(ANDROID_NS, "textStyle", Typeface.NORMAL);
		view.setTypeface(fileStreamTypeface(view.getContext(), R.raw.roboto_light), style);
	}

	/**
	 * As setTypeface, but bold unless the layout sets android:textStyle.
	 */
	public static void setButtonTypeface(AttributeSet attrs, Button button) {
		int style = attrs.getAttributeIntValue(ANDROID_NS, "textStyle", Typeface.BOLD);
		button.setTypeface(fileStreamTypeface(button.getContext(), R.raw.roboto_light), style);
	}

	public static boolean canSendSMS(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				&& tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * The name of the mobile network operator, "" when there is none.
	 */
	public static String getCarrier(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tm.getNetworkOperatorName();
		return carrier == null ? "" : carrier;
	}

	private static String getMetaData(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			return metaData == null ? null : metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The manifest meta-data com.facebook.sdk.ApplicationId, or null.
	 */
	public static String getFacebookAppId(Context context) {
		return getMetaData(context, "com.facebook.sdk.ApplicationId");
	}

	/**
	 * The manifest meta-data com.ralbetec.gamesdk.TwitterConsumerKey, or null.
	 */
	public static String getTwitterConsumerKey(Context context) {
		return getMetaData(context, "com.ralbetec.gamesdk.TwitterConsumerKey");
	}

	/**
	 * The manifest meta-data com.ralbetec.gamesdk.TwitterConsumerSecret, or null.
	 */
	public static String getTwitterConsumerSecret(Context context) {
		return getMetaData(context, "com.ralbetec.gamesdk.TwitterConsumerSecret");
	}

	/**
	 * The web page of the Facebook login through the account service; when done it redirects to
	 * Constants.TWITTER_CALLBACK_URL (the SDK's own scheme) with a request_token parameter.
	 */
	public static String makeLoginFacebookUrl(String clientId, String lang) {
		return String.format(LOGIN_WEB_URL, Uri.encode(clientId), lang, Uri.encode(Constants.TWITTER_CALLBACK_URL));
	}

	/**
	 * The decoded query parameters of a URL, each name with its values in order.
	 */
	public static Map<String, List<String>> getQueryParams(String url) {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		int start = url.indexOf('?');
		if (start < 0) {
			return params;
		}
		try {
			for (String param : url.substring(start + 1).split("&")) {
				String[] pair = param.split("=", 2);
				String key = URLDecoder.decode(pair[0], Constants.ENCODE);
				List<String> values = params.get(key);
				if (values == null) {
					values = new ArrayList<String>();
					params.put(key, values);
				}
				values.add(pair.length > 1 ? URLDecoder.decode(pair[1], Constants.ENCODE) : "");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * The purchaseToken of Google Play's INAPP_PURCHASE_DATA JSON, "" if unreadable.
	 */
	public static String getPurchaseToken(String purchaseData) {
		try {
			return new JSONObject(purchaseData).optString("purchaseToken");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * The productId of Google Play's INAPP_PURCHASE_DATA JSON, "" if unreadable.
	 */
	public static String getProductId(String purchaseData) {
		try {
			return new JSONObject(purchaseData).optString("productId");
		} catch (JSONException e) {
			return "";
		}
	}
}
