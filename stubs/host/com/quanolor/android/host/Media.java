package com.quanolor.android.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.VideoView;

import com.torderio.android.core.utility.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's media: its gallery, the MediaStore images
 * provider (authority "media", columns _id, _data, _display_name, date_added, datetaken,
 * orientation; newest first; asked by _data, the photo of that path), each photo's content URI
 * reading its file; a back camera that focuses at once and shoots a small JPEG; the media
 * scanner, which adds a scanned file to the gallery and calls back; and the microphone, which
 * leaves a few bytes of audio in the recorder's output file when it stops; the video player ({@link Video}), which ends a video after its length. A
 * test puts {@link Camera}, {@link Microphone} and {@link Scanner} among its shadows and calls
 * {@link #install()}. A script adds photos by file name: {@link #addGalleryPhoto} to the camera's
 * folder and the gallery, {@link #addLocalPhoto} to the social SDK's photo folder.
 */
public class Media extends ContentProvider {

	private static final List<File> photos = new ArrayList<File>();

	/** Puts the gallery and the camera on the device, with no photos yet. */
	public static void install() {
		photos.clear();
		Robolectric.setupContentProvider(Media.class, "media");
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** A photo of one colour (a JPEG file) added to the gallery; returns its id. */
	public static long addPhoto(File file, int width, int height, int color) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(jpeg(width, height, color));
		out.close();
		return add(file);
	}

	/** In a script: a photo (a placeholder of one colour, taken from the name) in the camera's folder and the gallery; returns its id. */
	public static long addGalleryPhoto(String name) throws IOException {
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		folder.mkdirs();
		return addPhoto(new File(folder, name), 1200, 900, 0xff000000 | name.hashCode() & 0xffffff);
	}

	/** In a script: a photo (a placeholder as above) in the social SDK's local photo folder of this app, found by the media scanner. */
	public static void addLocalPhoto(String name) throws IOException {
		File folder = new File(String.format(StorageUtil.LOCAL_PHOTO_DIRECTORY, RuntimeEnvironment.getApplication().getPackageName()));
		folder.mkdirs();
		addPhoto(new File(folder, name), 640, 480, 0xff000000 | name.hashCode() & 0xffffff);
	}

	private static synchronized long add(File file) {
		photos.add(file);
		// served as a plain stream: a descriptor's stream cannot be closed under Robolectric on JDK 17
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photos.size());
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		return photos.size();
	}

	private static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION };
		MatrixCursor all = new MatrixCursor(columns);
		for (int id = photos.size(); id >= 1; id--) {
			// an item URI (the collection and the id) gives only that photo
			if (uri.getPathSegments().size() > 3 && id != ContentUris.parseId(uri))
				continue;
			File f = photos.get(id - 1);
			// asked by _data (a file's path), only the photo of that path
			if (selection != null && selection.startsWith(MediaStore.Images.Media.DATA) && !f.getAbsolutePath().equals(selectionArgs[0]))
				continue;
			all.addRow(new Object[] { id, f.getPath(), f.getName(), id, id, 0 });
		}
		if (projection == null)
			return all;
		MatrixCursor asked = new MatrixCursor(projection);
		while (all.moveToNext()) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				row[i] = all.getString(all.getColumnIndexOrThrow(projection[i]));
			asked.addRow(row);
		}
		return asked;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/** The camera: it focuses at once, and a picture is a 640x480 grey JPEG. */
	@Implements(android.hardware.Camera.class)
	public static class Camera extends ShadowCamera {
		@Implementation
		@Override
		protected void autoFocus(AutoFocusCallback callback) {
			callback.onAutoFocus(true, ReflectionHelpers.<android.hardware.Camera>getField(this, "realCamera"));
		}

		@Implementation
		@Override
		protected void takePicture(ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg) {
			if (shutter != null)
				shutter.onShutter();
			if (jpeg != null)
				jpeg.onPictureTaken(jpeg(640, 480, Color.GRAY), ReflectionHelpers.<android.hardware.Camera>getField(this, "realCamera"));
		}
	}

	/** The microphone: what was recorded is in the output file once the recorder stops. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			super.stop();
			try {
				FileOutputStream out = new FileOutputStream(getOutputPath());
				out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4' });
				out.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The video player: a started video plays for the length its MP4 header (mvhd) gives, in device time, then ends. */
	@Implements(VideoView.class)
	public static class Video extends ShadowVideoView {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private final Runnable end = () -> getOnCompletionListener().onCompletion(null);

		@Implementation
		@Override
		protected void start() {
			super.start();
			try {
				ByteBuffer mp4 = ByteBuffer.wrap(Files.readAllBytes(Paths.get(Uri.parse(getVideoURIString()).getPath())));
				int at = new String(mp4.array(), StandardCharsets.ISO_8859_1).indexOf("mvhd") + 4;
				boolean wide = mp4.get(at) == 1;
				long scale = mp4.getInt(at + (wide ? 20 : 12)), length = wide ? mp4.getLong(at + 24) : mp4.getInt(at + 16) & 0xffffffffL;
				setDuration((int) (length * 1000 / scale));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			handler.postDelayed(end, getDuration());
		}

		@Implementation
		@Override
		protected void stopPlayback() {
			super.stopPlayback();
			handler.removeCallbacks(end);
		}
	}

	/** The media scanner: a scanned file joins the gallery, then the listener is told. */
	@Implements(MediaScannerConnection.class)
	public static class Scanner {
		@Implementation
		protected static void scanFile(android.content.Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				long id = add(new File(path));
				if (callback != null)
					callback.onScanCompleted(path, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
			}
		}
	}
}
