/*
 * Shows the device's images, newest first, as a horizontal strip inside a dialog, and reports
 * which one the user taps. getView builds the list and its adapter, then starts a cursor loader
 * whose callbacks hand each query result to the adapter. The adapter turns each row's image id
 * into a content URI and lets Picasso load it into a tile. The dialog's width and height depend on
 * the orientation read in initVariables. A tap posts a SelectPhotoEvent carrying the row id on the
 * default EventBus and closes the dialog.
 */
package com.torderio.android.chat.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralbetec.support.v4.app.LoaderManager;
import com.ralbetec.support.v4.content.CursorLoader;
import com.ralbetec.support.v4.content.Loader;
import com.ralbetec.support.v4.widget.CursorAdapter;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.widget.SquaredImageView;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.hlistview.AbsHListView;
import com.torderio.android.core.view.hlistview.AdapterView;
import com.torderio.android.core.view.hlistview.HListView;
import com.squareup.picasso.Picasso;

public class PhotoPickerFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

	private PhotoAdapter adapter;
	private int orientation;
	private LoaderManager.LoaderCallbacks<Cursor> mCursorCallbacks;

	public static PhotoPickerFragment newInstance() {
		PhotoPickerFragment pv = new PhotoPickerFragment();
		return pv;
	}

	/**
	 * Builds the list, creates the adapter and starts loader 1. The adapter field must be assigned
	 * before the callbacks run, because onLoadFinished and onLoaderReset call it. The adapter
	 * starts with no cursor, so the strip stays empty until the first load finishes.
	 */
	public View getView (final Context context, LoaderManager loaderManager) {
		HListView list = new HListView(context);
		list.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		adapter = new PhotoAdapter(context);
		// The 4 dp gap is converted with the fragment's mContext, not with the context passed in.
		list.setDividerWidth(Util.convertDPToPixels(mContext, 4));
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		mCursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				// The image id is the only column requested, and it is all that bindView reads.
				String [] projection = new String[]{MediaStore.Images.Media._ID};
				return new CursorLoader(
						context,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, // Which columns to return
						null, // Return all rows
						null,
						MediaStore.Images.Media.DATE_ADDED + " DESC");
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
				adapter.swapCursor(data);
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				// On reset the adapter drops its cursor; getCount then reports 0 instead of
				// touching a cursor that is going away.
				adapter.swapCursor(null);
			}
		};
		// The loader uses id 1 and no arguments; the same callbacks serve every load for that id.
		loaderManager.initLoader(1, null, mCursorCallbacks);

		return list;
	}

	@Override
	protected String getWindowBackground() {
		return daoManager.getImageByName("com_torderio_black_transparent_window.9.png").toString();
	}

	@Override
	protected void initVariables() {
		// Orientation is read once here; getWidth and getHeight rely on this stored value rather
		// than reading it again.
		orientation = Util.getScreenOrientation(mContext);
	}

	@Override
	protected void loadData() {}

	@Override
	protected View getAnchor() {
		return null;
	}

	@Override
	protected int getYPos() {
		return 0;
	}

	@Override
	protected int getWidth() {
		// Landscape uses three quarters of the display width, portrait the full width; for
		// example, a 1920 px wide landscape display gives 1440 px.
		return (orientation == Configuration.ORIENTATION_LANDSCAPE ?
				Util.getDisplayWidth(mContext) * 3 / 4 :
				Util.getDisplayWidth(mContext));
	}

	@Override
	protected int getHeight() {
		// Landscape uses half of the display height, portrait a third; for example, a 1920 px tall
		// portrait display gives 640 px.
		return (orientation == Configuration.ORIENTATION_LANDSCAPE ?
				Util.getDisplayHeight(mContext) / 2 :
					Util.getDisplayHeight(mContext) / 3);
	}

	@Override
	protected View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getView(mContext, this.getLoaderManager());
	}


	private class PhotoAdapter extends CursorAdapter {

		public PhotoAdapter(Context context) {
			super(context, null, 0);
		}

		@Override
		public int getCount() {
			// Guards the state before the first load and after a reset, when the adapter has no
			// cursor.
			return getCursor() == null ? 0 : super.getCount();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LinearLayout root = new LinearLayout(context);
			root.setLayoutParams(new AbsHListView.LayoutParams(
					AbsHListView.LayoutParams.WRAP_CONTENT,
					AbsHListView.LayoutParams.WRAP_CONTENT));
			ViewHolder vh = new ViewHolder();
			vh.photo = new SquaredImageView(context);
			// Each tile's width is half the display height, so a 1920 px tall display gives 960 px
			// wide tiles.
			vh.photo.setLayoutParams(new LinearLayout.LayoutParams(
					Util.getDisplayHeight(mContext) / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
			vh.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			root.addView(vh.photo);
			// The holder is kept as the root's tag so bindView can reach the image view of a
			// recycled row.
			root.setTag(vh);
			return root;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The row id is appended to the images content URI; for example, id 42 gives
			// EXTERNAL_CONTENT_URI/42.
			long id = cursor.getLong(
					cursor.getColumnIndex(MediaStore.Images.Media._ID));
			Uri uri = ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
			ViewHolder vh = (ViewHolder) view.getTag();
			// Picasso loads the image asynchronously into the recycled image view and shows a
			// solid colour drawable until the image arrives.
			Picasso.with(context).load(uri)
			.placeholder(
					new ColorDrawable(
							ColorParser.parseColor("8E8E93")))
			.into(vh.photo);
		}
	}

	private class ViewHolder {
		SquaredImageView photo;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id passed in by the list is posted as the selected photo, and the dialog closes
		// straight after.
		EventBus.getDefault().post(new Event.SelectPhotoEvent(id));
		dismiss();
	}

}
