package com.torderio.android.core.utility;

import android.content.Context;
import android.os.Environment;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The SDK's folders on external storage, next to the game SDK's.
 */
public class StorageUtil {

	private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	/**
	 * The SDK's file store (session.tordeRio, track.tordeRio, user.tordeRio, subs.torderio, voice
	 * recordings, picked images). A plain folder: it holds no format specifier, so formatting it
	 * with a name leaves it as it is, and every API that reads or writes a store file meets here.
	 */
	public static final String APP_FOLDER = SDCARD_ROOT + "TordeRio/";
	/**
	 * The app's own photos; %s is the package name. Ends with a separator.
	 */
	public static final String LOCAL_PHOTO_DIRECTORY = APP_FOLDER + "%s/Photos/";
	/**
	 * The game SDK's session file, written with Util.writeToOldFile into the game SDK's folder of
	 * the package last given to mkdir (the game SDK's Constants.SESSION_FILE_NAME).
	 */
	public static final String OLD_SDK_SESSION_FILE = "session.sdk";

	private static String packageName;

	/**
	 * Creates the store and the package's photo folder, and remembers the package for the game
	 * SDK's folder.
	 */
	public static void mkdir(String packageName) {
		StorageUtil.packageName = packageName;
		new File(String.format(LOCAL_PHOTO_DIRECTORY, packageName)).mkdirs();
	}

	/**
	 * Where the game SDK keeps its files for this app: SDCARD_FOLDER + package + ".data/".
	 */
	static String getOldSdkFolder() {
		return com.ralbetec.gamesdk.commons.Util.SDCARD_FOLDER + packageName + ".data/";
	}

	public static void writeToFile(Context context, String data, String fileName) {
		mkdir(context.getPackageName());
		write(APP_FOLDER + fileName, data);
	}

	/**
	 * Returns "" when the file is missing or unreadable.
	 */
	public static String getStringFromFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return "";
		}
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			byte[] bytes = new byte[(int) file.length()];
			in.readFully(bytes);
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			TordeRioLog.e(e.getMessage());
			return "";
		} finally {
			close(in);
		}
	}

	/**
	 * Replaces the file's content, creating its folder if needed.
	 */
	static void write(String path, String data) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data.getBytes("UTF-8"));
		} catch (IOException e) {
			TordeRioLog.e(e.getMessage());
		} finally {
			close(out);
		}
	}

	static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				TordeRioLog.e(e.getMessage());
			}
		}
	}
}
