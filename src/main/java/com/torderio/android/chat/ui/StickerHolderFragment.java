/*
 * Shows the user's sticker packs in an anchored dialog as a tab strip above a pager, with one
 * four-column grid of stickers per pack. Tapping a sticker posts a click event carrying its id and
 * dismisses the dialog. Packs come from the local store when its pack table has rows; otherwise
 * they come from a network request, and each parsed pack and its stickers are saved locally before
 * being shown. Both paths append to the shared stickerPacks list and then call showStickers, which
 * adds views to the root layout built in setContentView, so that root must exist before either
 * load finishes.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralbetec.support.v4.view.PagerAdapter;
import com.ralbetec.support.v4.view.ViewPager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Sticker;
import com.torderio.android.chat.model.StickerPack;
import com.torderio.android.chat.model.StickerPackDao;
import com.torderio.android.chat.widget.DynamicIconTabPageIndicator;
import com.torderio.android.chat.widget.PagerSlidingTabStrip;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class StickerHolderFragment extends BaseDialogFragment {

	private LinearLayout root;

	/**
	 * Static, so it is shared by every instance; each newInstance call overwrites it, and
	 * getAnchor returns whichever anchor was set last.
	 */
	private static View anchor;

	private DaoManager daoManager;

	private TordeRioWS networkOperator;

	private int orientation;

	/**
	 * Only appended to, never cleared, so each completed load adds its packs after any already
	 * present; the pager adapter holds this same list by reference.
	 */
	private List<StickerPack> stickerPacks = new ArrayList<StickerPack>();

	private StickerPagerAdapter adapter;

	private final String TAG = StickerHolderFragment.class.getSimpleName();

	/**
	 * The anchor is kept in the static field rather than in the fragment arguments.
	 */
	public static StickerHolderFragment newInstance(View anchor) {
		final StickerHolderFragment instance = new StickerHolderFragment();
		StickerHolderFragment.anchor = anchor;
		return instance;
	}

	@Override
	protected void initVariables() {
		// The orientation read here is reused by getWidth and getHeight, so those sizes follow the
		// orientation at this moment.
		daoManager = DaoManager.getInstance(mContext);
		networkOperator = TordeRioWS.getInstance().initialize(mContext);
		orientation = Util.getScreenOrientation(mContext);
	}

	/**
	 * A null DAO and an empty pack table both go to the network; only a table with at least one
	 * row is read locally.
	 */
	private void getMyStickers() {
		final StickerPackDao stickerDao = daoManager.getStickerPackDao();
		if (stickerDao != null) {
			if (stickerDao.count() > 0) {
				getAllStickersAsync();
			} else {
				networkOperator.getMyStickers(TAG, getMyStickersSuccess(),
						getMyStickersError());
			}
		} else {
			networkOperator.getMyStickers(TAG, getMyStickersSuccess(),
					getMyStickersError());
		}
	}

	/**
	 * Reads the packs off the UI thread, then shows them on the UI thread; onSuccess runs only if
	 * the background step did not fail or get cancelled, so a failed read leaves the dialog empty.
	 */
	private Task<Void> getAllStickersAsync() {
		return Task.callInBackground(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				final List<StickerPack> stickerPacks = daoManager.getAllStickers();
				for (StickerPack stickerPack : stickerPacks) {
					// Targets the outer field; the local list of the same name is only the source.
					StickerHolderFragment.this.stickerPacks.add(stickerPack);

				}
				return null;
			}
		}).onSuccess(new Continuation<Void, Void>() {

			@Override
			public Void then(Task<Void> task) throws Exception {
				showStickers();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	@Override
	protected void loadData() {
		getMyStickers();
	}

	@Override
	protected View getAnchor() {
		return anchor;
	}

	/**
	 * For each parsed pack the pack row is saved first, then its stickers keyed by the pack id. An
	 * empty parse result saves nothing and shows nothing.
	 */
	private Response.Listener<JSONObject> getMyStickersSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				final List<StickerPack> stickerPacks = JSONUtil
						.parseMyStickers(response);
				if (stickerPacks.size() != 0) {
					for (StickerPack stickerPack : stickerPacks) {
						StickerHolderFragment.this.stickerPacks
								.add(stickerPack);
						daoManager.saveStickerPack(stickerPack);
						daoManager.saveStickers(stickerPack.getStickers(),
								stickerPack.getStickerPackId());
					}
					showStickers();
				}
			}
		};
	}

	/**
	 * A network failure is only printed, and the dialog stays without content.
	 */
	private Response.ErrorListener getMyStickersError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		};
	}

	/**
	 * Each call builds a new strip and pager and adds them to root, so a second call adds a second
	 * pair below the first.
	 */
	private void showStickers() {
		final ViewPager mViewPager = new ViewPager(mContext);
		// A height of 0 with weight 1 gives the pager all the vertical space left under the 36dp
		// tab strip.
		mViewPager.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1));
		// Keeps up to three pages on each side of the current one alive, so their grids are not
		// rebuilt on every swipe.
		mViewPager.setOffscreenPageLimit(3);
		final StickerPagerAdapter adapter = new StickerPagerAdapter(stickerPacks);
		mViewPager.setAdapter(adapter);
		final DynamicIconTabPageIndicator mTabStrip = new DynamicIconTabPageIndicator(
				mContext);
		mTabStrip.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				Util.convertDPToPixels(mContext, 36)));
		mTabStrip.setViewPager(mViewPager);
		root.addView(mTabStrip);
		root.addView(mViewPager);
	}

	@Override
	protected int getWidth() {
		// Integer maths multiplies before dividing: a landscape width of 1920 gives 1920 * 2 / 3 =
		// 1280, while portrait uses the full width.
		return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? Util
				.getDisplayWidth(mContext) * 2 / 3 : Util
				.getDisplayWidth(mContext);
	}

	@Override
	protected int getHeight() {
		// Landscape uses two thirds of the height, portrait half: 1080 in landscape gives 720, and
		// 1920 in portrait gives 960.
		return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? Util
				.getDisplayHeight(mContext) * 2 / 3 : Util
				.getDisplayHeight(mContext) / 2;
	}

	@Override
	protected String getWindowBackground() {
		// The background is looked up by image name in the local store, and the string form of
		// that result is returned.
		return daoManager.getImageByName(
				"com_torderio_black_transparent_window.9.png").toString();
	}

	@Override
	protected int getYPos() {
		return Util.convertDPToPixels(mContext, 37);
	}

	@Override
	protected View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stays empty until showStickers adds the tab strip and pager as its first and second
		// children.
		root = new LinearLayout(mContext);
		root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		root.setOrientation(LinearLayout.VERTICAL);
		Util.setViewId(root);
		return root;
	}

	/**
	 * Gives one page per pack and feeds the tab strip each pack's tab icon URL.
	 */
	private class StickerPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.DynamicIconTabProvider {

		private List<StickerPack> stickerPacks;

		public StickerPagerAdapter(List<StickerPack> stickerPacks) {
			this.stickerPacks = stickerPacks;
		}

		@Override
		public int getCount() {
			return stickerPacks.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Each page is a fresh grid that is added to the container and also returned as the
			// page key, so isViewFromObject can match it by identity.
			final GridView gridView = new GridView(mContext);
			gridView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			gridView.setPadding(Util.convertDPToPixels(mContext, 8), 0, 0, 0);
			gridView.setNumColumns(4);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			final StickerGridAdapter adapter = new StickerGridAdapter(mContext,
					0, stickerPacks.get(position).getStickers());
			gridView.setAdapter(adapter);
			container.addView(gridView);
			return gridView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((GridView) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells the pager to recreate every page whenever the adapter's data set
			// is reported as changed.
			return POSITION_NONE;
		}

		@Override
		public String getPageIconUrl(int position) {
			return stickerPacks.get(position).getTabIcon();
		}

		@Override
		public int getPageIconResId(int position) {
			// Returns 0, which is not a valid resource id, so no packaged icon is supplied for any
			// tab.
			return 0;
		}

		private class StickerGridAdapter extends ArrayAdapter<Sticker> {

			public StickerGridAdapter(Context context, int resource,
					List<Sticker> objects) {
				// The resource id passed in is never used to inflate, because getView builds each
				// cell in code.
				super(context, resource, objects);
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				ViewHolder holder;
				// Builds a cell only when none is recycled: a centred 48dp image inside a
				// wrap-content RelativeLayout, with the holder kept in the cell's tag for reuse.
				if (convertView == null) {
					holder = new ViewHolder();
					final RelativeLayout root = new RelativeLayout(mContext);
					root.setLayoutParams(new AbsListView.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					holder.sticker = new ImageView(mContext);
					final RelativeLayout.LayoutParams stickerParams = new RelativeLayout.LayoutParams(
							Util.convertDPToPixels(mContext, 48),
							Util.convertDPToPixels(mContext, 48));
					stickerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					holder.sticker.setLayoutParams(stickerParams);
					// The image is not focusable and the cell itself is clickable, so taps land on
					// the cell's listener.
					holder.sticker.setFocusable(false);
					root.addView(holder.sticker);
					convertView = root;
					convertView.setClickable(true);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				final Sticker sticker = getItem(position);
				// Reusing the same ImageView as the target lets Picasso replace any earlier
				// request for a recycled cell.
				Picasso.with(mContext).load(sticker.getStickerUrl()).into(holder.sticker);
				// The listener is set again on every bind so it captures the sticker now at this
				// position rather than the one a recycled cell last showed.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EventBus.getDefault().post(new Event.StickerClickEvent(sticker.getStickerId()));
						dismiss();
					}
				});
				return convertView;
			}

			private class ViewHolder {
				ImageView sticker;
			}
		}
	}

}
