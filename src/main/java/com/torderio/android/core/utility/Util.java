package com.torderio.android.core.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.torderio.android.core.exception.ApiKeyNotSetException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers of the social SDK (not the game SDK's Util, whose argument orders differ).
 */
public class Util {

	/**
	 * Manifest meta-data names.
	 */
	public static final String META_API_KEY = "com.torderio.android.ApiKey";
	public static final String META_TWITTER_CONSUMER_KEY = "com.torderio.android.TwitterConsumerKey";
	public static final String META_TWITTER_CONSUMER_SECRET = "com.torderio.android.TwitterConsumerSecret";

	/**
	 * The TordeRio web site, opened when the TordeRio app is not installed.
	 */
	private static final String WEB_ENDPOINT = "https://social.example/";
	private static final String WEB_USER = WEB_ENDPOINT + "user/%1$s";
	private static final String WEB_ALIAS = WEB_ENDPOINT + "alias/%1$s";
	private static final String WEB_CLAN = WEB_ENDPOINT + "clan/%1$s";
	private static final String WEB_GAME = WEB_ENDPOINT + "game/%1$s";

	/**
	 * Chat timestamps as the server sends them, in UTC, e.g. "2015-06-01T08:30:00.000Z".
	 */
	private static final String FULL_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

	// ---------------------------------- layout -------------------------------------

	public static int convertDPToPixels(Context context, int dp) {
		return DeviceUtil.convertDpToPixel(context, dp);
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
	 */
	public static int getScreenOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static int getDisplayWidth(Context context) {
		return DeviceUtil.getScreenWidth(context);
	}

	public static int getDisplayHeight(Context context) {
		return DeviceUtil.getScreenHeight(context);
	}

	/**
	 * View.generateViewId for API levels before 17: ids that never clash with aapt's (0x7f......).
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = nextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) {
				newValue = 1;
			}
			if (nextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	public static void setViewId(View view) {
		ResourceUtil.setViewId(view);
	}

	// ---------------------------------- drawing ------------------------------------

	public static void setViewBackground(View view, Drawable drawable) {
		ResourceUtil.setViewBackground(view, drawable);
	}

	public static Drawable createButtonColorSelector(Context context, int pressedColor,
			int normalColor) {
		return ResourceUtil.createButtonColorSelector(context, pressedColor, normalColor);
	}

	public static Bitmap decodeBitmapFromBase64(String base64) {
		return ResourceUtil.decodeBitmapFromBase64(base64);
	}

	/**
	 * Draws the drawable at its intrinsic size (1 px where it has none).
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
				Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	// ---------------------------------- system -------------------------------------

	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED;
	}

	public static boolean checkAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 0 when the app is not installed.
	 */
	@SuppressWarnings("deprecation")
	public static int getAppVersionCode(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}

	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * The app's TordeRio API key, from the manifest meta-data com.torderio.android.ApiKey.
	 *
	 * @throws ApiKeyNotSetException when the meta-data is absent
	 */
	public static String getApiKey(Context context) throws NameNotFoundException {
		String apiKey = getMetaData(context, META_API_KEY);
		if (TextUtils.isEmpty(apiKey)) {
			throw new ApiKeyNotSetException("Add <meta-data android:name=\"" + META_API_KEY
					+ "\" android:value=\"YOUR_API_KEY\"/> to the application in AndroidManifest.xml");
		}
		return apiKey;
	}

	/**
	 * A manifest meta-data value as text, or null when absent.
	 */
	public static String getMetaData(Context context, String name) throws NameNotFoundException {
		Bundle metaData = context.getPackageManager().getApplicationInfo(
				context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		Object value = metaData == null ? null : metaData.get(name);
		return value == null ? null : value.toString();
	}

	/**
	 * The device's id, sent as the chat client id.
	 */
	public static String getClientId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	public static String getTwitterConsumerKey(Context context) {
		return getOptionalMetaData(context, META_TWITTER_CONSUMER_KEY);
	}

	public static String getTwitterAPIConsumerSecret(Context context) {
		return getOptionalMetaData(context, META_TWITTER_CONSUMER_SECRET);
	}

	public static String getOptionalMetaData(Context context, String name) {
		try {
			return getMetaData(context, name);
		} catch (NameNotFoundException e) {
			return null;
		}
	}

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
	 * Bytes for a bitmap cache: an eighth of the app's memory class.
	 */
	public static int getCacheSize(Context context) {
		int memoryClass = ((android.app.ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		return 1024 * 1024 * memoryClass / 8;
	}

	// ---------------------------------- files --------------------------------------

	/**
	 * Writes a file of the SDK's store (StorageUtil.APP_FOLDER), creating the package's folders.
	 */
	public static void writeToFile(String packageName, String data, String fileName) {
		StorageUtil.mkdir(packageName);
		StorageUtil.write(StorageUtil.APP_FOLDER + fileName, data);
	}

	/**
	 * "" when the file does not exist.
	 */
	public static String getStringFromFile(String packageName, String fileName) {
		return StorageUtil.getStringFromFile(StorageUtil.APP_FOLDER + fileName);
	}

	public static void deleteStoreFile(String packageName, String fileName) {
		new File(StorageUtil.APP_FOLDER + fileName).delete();
	}

	/**
	 * Writes a file of the game SDK (e.g. its session, StorageUtil.OLD_SDK_SESSION_FILE) into the
	 * game SDK's folder of this app, so that the game SDK finds the user logged in.
	 */
	public static void writeToOldFile(String data, String fileName) {
		StorageUtil.write(StorageUtil.getOldSdkFolder() + fileName, data);
	}

	/**
	 * Saves the bitmap in the store as PNG or JPEG, by the file name's extension.
	 */
	public static void writeBitmapToFile(String packageName, Bitmap bitmap, String fileName) {
		StorageUtil.mkdir(packageName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(StorageUtil.APP_FOLDER + fileName);
			bitmap.compress(fileName.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			TordeRioLog.e(e.getMessage());
		} finally {
			StorageUtil.close(out);
		}
	}

	/**
	 * The picked file's display name, or the last segment of its URI.
	 */
	public static String getFileNameFromMediaStore(Context context, Uri uri) {
		String name = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return TextUtils.isEmpty(name) ? uri.getLastPathSegment() : name;
	}

	/**
	 * Where writeBitmapToFile keeps the scaled copy of a picked image.
	 */
	public static String getPickedImagePath(Context context, Uri uri) {
		return StorageUtil.APP_FOLDER + getFileNameFromMediaStore(context, uri);
	}

	/**
	 * Turns a picked image upright by its MediaStore orientation.
	 */
	public static Bitmap rotateBitmap(Context context, Bitmap bitmap, Uri uri) {
		int degrees = 0;
		try {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					degrees = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (RuntimeException e) {
			// the provider has no orientation column
			TordeRioLog.w(e.getMessage());
		}
		return rotate(bitmap, degrees);
	}

	/**
	 * Turns a photo file upright by its EXIF orientation.
	 */
	public static Bitmap rotateBitmap(Context context, Bitmap bitmap, String path) {
		int degrees = 0;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			TordeRioLog.w(e.getMessage());
		}
		return rotate(bitmap, degrees);
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The largest power of 2 that keeps both sides at least the requested size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * A unique file name without extension.
	 */
	public static String generateRandomString() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ---------------------------------- time ---------------------------------------

	/**
	 * Millis to the chat timestamp format.
	 */
	public static String parseFullTime(long millis) {
		return fullTimeFormat().format(new Date(millis));
	}

	/**
	 * A chat timestamp to Unix seconds; 0 when it cannot be read.
	 */
	public static long getFullUnixTime(String timestamp) {
		if (TextUtils.isEmpty(timestamp)) {
			return 0;
		}
		try {
			return fullTimeFormat().parse(timestamp).getTime() / 1000;
		} catch (ParseException e) {
			TordeRioLog.w("Bad timestamp: " + timestamp);
			return 0;
		}
	}

	private static SimpleDateFormat fullTimeFormat() {
		SimpleDateFormat format = new SimpleDateFormat(FULL_TIME_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Unix seconds shown as "14:05" today and "01/06 14:05" on other days.
	 */
	public static String printChatTime(long unixSeconds) {
		long millis = unixSeconds * 1000;
		String pattern = DateUtils.isToday(millis) ? "HH:mm" : "dd/MM HH:mm";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * A voice message's length in ms as "m:ss", e.g. 72500 gives "1:12".
	 */
	public static String calculateVoiceLength(long millis) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	// ---------------------------------- web ----------------------------------------

	public static void goToTordeRioWeb(Context context) {
		openUrl(context, WEB_ENDPOINT);
	}

	public static void goToUserWallWeb(Context context, String userId) {
		openUrl(context, String.format(WEB_USER, Uri.encode(userId)));
	}

	public static void goToAliasWallWeb(Context context, String aliasId) {
		openUrl(context, String.format(WEB_ALIAS, Uri.encode(aliasId)));
	}

	public static void goToClanWallWeb(Context context, String clanId) {
		openUrl(context, String.format(WEB_CLAN, Uri.encode(clanId)));
	}

	public static void goToGameWallWeb(Context context, String gameId) {
		openUrl(context, String.format(WEB_GAME, Uri.encode(gameId)));
	}

	private static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
