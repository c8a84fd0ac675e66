/*
 * Shows the .png, .jpg and .jpeg files of the app's local photo directory in a three-column grid.
 * onCreate resolves and creates the directory and sizes the thumbnail cache, and onCreateView
 * builds the spinner and the hidden grid. onActivityCreated then scans the files and attaches the
 * adapter, so it depends on gv and loading already existing. A tap opens a photo viewer, and a
 * long press offers Share, which turns the path into a media store content URI for an intent, or
 * Delete. Thumbnails are decoded off the main thread by ThumbnailAsyncTask and kept in an LRU
 * cache keyed by media store id.
 */
package com.torderio.android.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.ralbetec.support.v4.util.LruCache;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.media.widget.PhotoImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LocalPhotoFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private Context context;

	private LocalPhotoAdapter adapter;
	private String photoPath;
	private GridView gv;
	/**
	 * Keyed by media store _ID and bounded in bytes through ThumbnailCache.sizeOf.
	 */
	private ThumbnailCache mCache;
	private ProgressBar loading;
	/**
	 * Absolute file paths; ArrayAdapter holds this same list, so removing an entry followed by
	 * notifyDataSetChanged updates the grid.
	 */
	private ArrayList<String> arrMedia;
	private TordeRioPreferences pref;

	public static LocalPhotoFragment newInstance() {
		final LocalPhotoFragment fragment = new LocalPhotoFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		pref = TordeRioPreferences.getInstance().init(context);
		// The limit is a byte budget, because sizeOf measures each bitmap in bytes.
		mCache = new ThumbnailCache(Util.getCacheSize(context));
		// The directory pattern is filled with the package name and created if missing, so the
		// later listFiles call has a directory to read.
		photoPath = String.format(StorageUtil.LOCAL_PHOTO_DIRECTORY,
				context.getPackageName());

		final File f = new File(photoPath);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final int padding = DeviceUtil.convertDpToPixel(context, 4);

		final RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		loading = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		final RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				DeviceUtil.convertDpToPixel(context, 24),
				DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		// The spinner shows while the grid stays invisible until onActivityCreated has attached
		// the adapter.
		loading.setVisibility(View.VISIBLE);

		gv = new GridView(context);
		gv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		gv.setNumColumns(3);
		// Three columns stretched to share the width, with 4dp gaps in both directions.
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gv.setHorizontalSpacing(padding);
		gv.setVerticalSpacing(padding);
		gv.setVisibility(View.INVISIBLE);
		gv.setOnItemClickListener(this);
		gv.setOnItemLongClickListener(this);

		root.addView(loading);
		root.addView(gv);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		arrMedia = new ArrayList<String>();

		// listFiles returns null for a missing or unreadable directory; both null and an empty
		// array lead to the empty message.
		final File[] photoFiles = new File(photoPath).listFiles();

		if (photoFiles != null && photoFiles.length > 0) {
			for (File photo : photoFiles) {
				// The suffix test is case-sensitive, so a file such as "a.JPG" is not listed.
				if (photo.getAbsolutePath().endsWith(".png")
						|| photo.getAbsolutePath().endsWith(".jpg")
						|| photo.getAbsolutePath().endsWith(".jpeg")) {
					arrMedia.add(photo.getAbsolutePath());
				}
			}
		} else {
			// The message text is looked up by key in the current language.
			setEmptyList(DaoManager.getInstance(context).getStringByKey(
					"no_photo_found", pref.getCurrentLanguage()));
		}

		// Resource 0 is never inflated because LocalPhotoAdapter builds its own views in getView.
		adapter = new LocalPhotoAdapter(context, 0, arrMedia);
		gv.setAdapter(adapter);
		gv.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Any viewer already shown under the same tag is removed in the same transaction, so at
		// most one exists; the back stack entry lets Back reverse the transaction.
		final FragmentTransaction ft = getActivity()
				.getSupportFragmentManager().beginTransaction();
		final Fragment prev = getActivity().getSupportFragmentManager()
				.findFragmentByTag("PHOTO_VIEWER");

		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		PhotoViewerFragment.newInstance(arrMedia.get(position), true).show(ft,
				"PHOTO_VIEWER");
	}

	/**
	 * Adds a centred grey message to the grid's parent and registers it as the grid's empty view,
	 * which the GridView shows while the adapter has no items.
	 */
	private void setEmptyList(String message) {
		final TextView txtEmpty = new TextView(getActivity());
		txtEmpty.setText(message);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		// Removing an earlier empty view keeps repeated calls from stacking several messages.
		if (gv.getEmptyView() != null) {
			((ViewGroup) gv.getParent()).removeView(gv.getEmptyView());
		}
		((ViewGroup) gv.getParent()).addView(txtEmpty,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		gv.setEmptyView(txtEmpty);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			final int position, long id) {
		// Show optional choose
		AlertDialogManager.showItemsDialog(context, new String[] { "Share",
						"Delete" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which follows the order of the items array: 0 is Share and 1 is Delete.
						switch (which) {
						case 0:
							// A content URI is resolved or created for the file so another app can
							// read it through the media store.
							final Uri photoUri = getImageContentUri(context,new File(arrMedia.get(position)));
							final Intent intent = new Intent(
									"com.ralbetec.torderio.action.POST");
							intent.setData(photoUri);
							// Checks that some activity handles the custom action before starting
							// it; otherwise a dialog offers a button that opens a web page.
							if (intent.resolveActivity(context
									.getPackageManager()) != null) {
								startActivity(intent);
							} else {
								// no activity found, show they will be install
								// the core
								AlertDialogManager
										.showBasicDialogWithListener(
												context,
												"You have to install tordeRio first",
												"Install",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														final Intent intent = new Intent(
																Intent.ACTION_VIEW);
														intent.setData(Uri
																.parse("http://app.example"));
														startActivity(intent);
													}
												});
							}
							break;
						case 1:
							// The entry leaves the list only when the file was actually deleted;
							// position is the one captured when the long press happened.
							final File file = new File(arrMedia.get(position));

							if (file.exists()) {
								boolean delete = file.delete();
								if (delete) {
									arrMedia.remove(position);
								}
								adapter.notifyDataSetChanged();
							}
							break;
						}
					}
				});

		return true;
	}

	/**
	 * Looks up the file's media store row by its DATA path and builds a content URI from its _ID.
	 * If no row exists and the file does, it inserts a new row instead: with the path below API
	 * 29, and with the display name from API 29 on, after which the bytes are copied into the new
	 * entry. The result is null when no row exists and the file is missing.
	 */
	private Uri getImageContentUri(Context context, File imageFile) {
		final String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		Uri uri = null;

		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			Uri baseUri = Uri.parse("content://media/external/images/media");
			uri = Uri.withAppendedPath(baseUri, "" + id);
		} else if (imageFile.exists()) {
			ContentValues values = new ContentValues();
			// from Android 10 on, the media store keeps its own copy: it refuses a DATA path
			if (Build.VERSION.SDK_INT < 29)
				values.put(MediaStore.Images.Media.DATA, filePath);
			else
				values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
			uri = context.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try {
				if (Build.VERSION.SDK_INT >= 29) {
					InputStream in = new FileInputStream(imageFile);
					OutputStream out = context.getContentResolver().openOutputStream(uri);
					byte[] buffer = new byte[8192];
					// Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
					// file.
					for (int n; (n = in.read(buffer)) > 0;)
						out.write(buffer, 0, n);
					in.close();
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The cursor is closed on every path, whether a row was found or one was inserted.
		if (cursor != null) {
			cursor.close();
		}

		return uri;
	}

	/**
	 * Returns the MediaStore _ID for the file path, or 0 when it is not indexed. Thumbnails of files
	 * not indexed are not cached.
	 */
	private long getImageId(Context context, File imageFile) {
		final String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);

		if (cursor != null && cursor.moveToFirst()) {
			final int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.MediaColumns._ID));
			// Closed before the early return, since the shared close below is skipped on this
			// path.
			cursor.close();
			return id;
		}
		if (cursor != null) {
			cursor.close();
		}
		return 0;
	}

	private class LocalPhotoAdapter extends ArrayAdapter<String> {

		public LocalPhotoAdapter(Context context, int resource,
				List<String> objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				holder = new ViewHolder();

				final RelativeLayout root = new RelativeLayout(context);
				root.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

				holder.imgThumb = new PhotoImageView(context);
				holder.imgThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.imgThumb.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				root.addView(holder.imgThumb);

				v = root;
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// A recycled cell may still have a pending task for another photo; after cancel,
			// AsyncTask skips onPostExecute, so the old bitmap never lands here.
			final ThumbnailAsyncTask oldTask = (ThumbnailAsyncTask) holder.imgThumb
					.getTag();
			if (null != oldTask) {
				oldTask.cancel(false);
			}
			// Used as the cache key; unindexed files give 0, which is never stored, so their
			// thumbnails are decoded again on every bind.
			final long photoId = getImageId(context, new File(getItem(position)));

			Bitmap cachedResult = (Bitmap) mCache.get(photoId);
			if (cachedResult != null) {
				holder.imgThumb.setImageBitmap(cachedResult);
			} else {
				final ThumbnailAsyncTask task = new ThumbnailAsyncTask(
						holder.imgThumb, getItem(position));
				// Clears the recycled image so the previous photo does not show while loading, and
				// tags the view with the task that now owns it.
				holder.imgThumb.setImageBitmap(null);
				holder.imgThumb.setTag(task);
				task.execute(photoId);
			}

			return v;
		}
	}

	public class ThumbnailAsyncTask extends AsyncTask<Long, Void, Bitmap> {

		private final ImageView mTarget;
		private String path;

		public ThumbnailAsyncTask(ImageView target, String path) {
			mTarget = target;
			this.path = path;
		}

		@Override
		protected void onPreExecute() {
			mTarget.setTag(this);
		}

		@Override
		protected Bitmap doInBackground(Long... params) {
			long id = params[0];
			// Decodes the full file at its own size; a null result, such as from an undecodable
			// file, leaves the cell empty.
			Bitmap result, bmp = BitmapFactory.decodeFile(path);

			if (bmp == null) {
				result = null;
			} else {
				result = Util.rotateBitmap(context, bmp, path);
				// Only rotated bitmaps of indexed files (id not 0) go into the cache.
				if (null != result && id != 0) {
					mCache.put(id, result);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The bitmap is applied only if the view still belongs to this task; a rebind to
			// another photo replaces the tag, and this result is dropped.
			if (mTarget.getTag() == this) {
				mTarget.setImageBitmap(result);
				mTarget.setTag(null);
			}
		}

	}

	public static class ThumbnailCache extends LruCache<Long, Bitmap> {

		public ThumbnailCache(int maxSizeBytes) {
			super(maxSizeBytes);
		}

		@Override
		protected int sizeOf(Long key, Bitmap bitmap) {
			// Counted in bytes; for example a 1000x800 ARGB_8888 bitmap has 4000 row bytes, which
			// gives 3,200,000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	}

	private class ViewHolder {
		private PhotoImageView imgThumb;
	}
}
