/*
 * Builds the leaderboard rows for a list of BoardPlayer entries entirely in code, with no XML
 * layouts. getView creates a RelativeLayout row and its ViewHolder only when no recycled view is
 * passed in, then binds the rank, avatar, name and points on every call. Ranks 1 to 3 get a medal
 * image behind a white number, and every other rank gets dark "n." text. The height field is
 * shared between the two phases: it is set while a row is built and read when the letter avatar is
 * drawn.
 */
package com.torderio.android.leaderboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;
import com.torderio.android.leaderboard.entity.BoardPlayer;

import java.util.ArrayList;

public class BoardDetailAdapter extends BaseAdapter {

	/**
	 * Points followed by the unit string from preferences; for example 120 with unit "pts" gives
	 * "120 pts".
	 */
	private static final String FORMAT_DETAIL = "%1$d %2$s";

	/**
	 * Used only for ranks outside the top three; for example rank 7 is shown as "7.".
	 */
	private static final String FORMAT_RANK = "%1$d.";

	private Context context;
	/**
	 * Kept as passed, not copied, so getCount, getItem and getView always read the caller's
	 * current list.
	 */
	private ArrayList<BoardPlayer> arrPlayer;

	private ColorGenerator colorGenerator;
	/**
	 * Row height in pixels (64dp), assigned when a row is built; the rank slot is half of it and
	 * the letter placeholder is drawn at this size.
	 */
	private int height;
	private DaoManager daoManager;
	private TordeRioPreferences pref;

	public BoardDetailAdapter(Context context, ArrayList<BoardPlayer> datta) {
		this.context = context;
		this.arrPlayer = datta;
		this.daoManager = DaoManager.getInstance(context);
		this.pref = TordeRioPreferences.getInstance().init(context);
		this.colorGenerator = ColorGenerator.DEFAULT;
	}

	@Override
	public int getCount() {
		return arrPlayer.size();
	}

	@Override
	public BoardPlayer getItem(int position) {
		return arrPlayer.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// Views are built only for a fresh row; the holder stored as the tag lets recycled rows
		// skip all layout work.
		if (v == null) {
			height = DeviceUtil.convertDpToPixel(context, 64);
			final int padding = DeviceUtil.convertDpToPixel(context, 8);

			final RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			holder = new ViewHolder();

			holder.imgRank = new ImageView(context);
			// The id assigned here is what the RIGHT_OF and BELOW rules below read through
			// getId(), so every child gets one before any rule refers to it.
			ResourceUtil.setViewId(holder.imgRank);

			final RelativeLayout.LayoutParams lpRankImg = new RelativeLayout.LayoutParams(
					(height / 2), (height / 2));
			lpRankImg.setMargins(padding, 0, 0, 0);
			lpRankImg.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.imgRank.setLayoutParams(lpRankImg);

			// Same size and left margin as imgRank, and added to root after it, so the number is
			// drawn on top of the medal image.
			holder.txtRank = new TextView(context);
			ResourceUtil.setViewId(holder.txtRank);
			holder.txtRank.setTextSize(13);
			holder.txtRank.setTextColor(Color.WHITE);
			holder.txtRank.setGravity(Gravity.CENTER);

			final RelativeLayout.LayoutParams lpRankTxt = new RelativeLayout.LayoutParams(
					(height / 2), (height / 2));
			lpRankTxt.setMargins(padding, 0, 0, 0);
			lpRankTxt.addRule(RelativeLayout.CENTER_VERTICAL);
			holder.txtRank.setLayoutParams(lpRankTxt);

			holder.imgAvatar = new CircularNetworkImageView(context);
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);

			final RelativeLayout.LayoutParams lpAvatar = new RelativeLayout.LayoutParams(
					height, height);
			// Only imgRank is referenced, but txtRank occupies the same box, so the avatar sits
			// right of the number as well.
			lpAvatar.addRule(RelativeLayout.RIGHT_OF, holder.imgRank.getId());
			holder.imgAvatar.setLayoutParams(lpAvatar);
			// Both placeholders start as the stored default avatar; bind time replaces them
			// depending on whether the player has an avatar URL.
			holder.imgAvatar
					.setDefaultImageResId(ResourceUtil
							.decodeBitmapFromBase64(daoManager
									.getImageByName(
											"com_torderio_default_avatar.png")
									.toString()));
			holder.imgAvatar.setErrorImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));

			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setGravity(Gravity.BOTTOM);
			holder.txtName.setTextSize(14);
			holder.txtName.setTextColor(Color.parseColor("#292F33"));
			holder.txtName.setTypeface(holder.txtName.getTypeface(),
					Typeface.BOLD);

			final RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (height / 2));
			lpName.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			holder.txtName.setLayoutParams(lpName);

			holder.txtDetail = new TextView(context);
			ResourceUtil.setViewId(holder.txtDetail);
			holder.txtDetail.setTextSize(14);
			holder.txtDetail.setTextColor(Color.parseColor("#292F33"));

			final RelativeLayout.LayoutParams lpDetail = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (height / 2));
			lpDetail.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// Bottom half of the row, stacked under the name and also right of the avatar.
			lpDetail.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtDetail.setLayoutParams(lpDetail);

			holder.line = new View(context);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			final RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil
							.convertDpToPixel(context, 1));
			// The divider starts right of the avatar and lines up with its bottom, so it does not
			// run under the rank or avatar.
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			holder.line.setLayoutParams(lpLine);

			root.addView(holder.imgRank);
			root.addView(holder.txtRank);
			root.addView(holder.imgAvatar);
			root.addView(holder.txtName);
			root.addView(holder.txtDetail);
			root.addView(holder.line);

			v = root;
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		final BoardPlayer item = arrPlayer.get(position);

		// Reset on every bind, because a recycled row may still have the dark colour set by the
		// else branch below.
		holder.txtRank.setTextColor(Color.WHITE);
		if (item.getRank() == 1) {
			holder.imgRank.setVisibility(View.VISIBLE);
			ResourceUtil.setImageBitmap(holder.imgRank, daoManager,
					"ic_top1.png");
			holder.txtRank.setText(String.valueOf(item.getRank()));

		} else if (item.getRank() == 2) {
			holder.imgRank.setVisibility(View.VISIBLE);
			ResourceUtil.setImageBitmap(holder.imgRank, daoManager,
					"ic_top2.png");
			holder.txtRank.setText(String.valueOf(item.getRank()));

		} else if (item.getRank() == 3) {
			holder.imgRank.setVisibility(View.VISIBLE);
			ResourceUtil.setImageBitmap(holder.imgRank, daoManager,
					"ic_top3.png");
			holder.txtRank.setText(String.valueOf(item.getRank()));

		} else {
			// INVISIBLE rather than GONE keeps the slot's space, so avatars stay aligned across
			// all ranks.
			holder.imgRank.setVisibility(View.INVISIBLE);
			holder.txtRank.setTextColor(Color.parseColor("#292F33"));
			holder.txtRank.setText(String.format(FORMAT_RANK, item.getRank()));
		}

		// With no avatar URL, a round letter placeholder is built: "maria" gives "M", and a null
		// or empty name falls back to "A".
		if (item.getAvatar() == null || TextUtils.isEmpty(item.getAvatar())) {
			String text = "A";

			if (item.getFullName() != null
					&& !TextUtils.isEmpty(item.getFullName())) {
				text = item.getFullName().substring(0, 1).toUpperCase();
			}

			// Width and height are both the row height, so the drawable fills the avatar box; its
			// colour is chosen by colorGenerator from the letter.
			TextDrawable defaultDrawable = TextDrawable
					.builder().beginConfig().width(height).height(height)
					.endConfig().buildRound(text, colorGenerator.getColor(text));

			holder.imgAvatar.setDefaultImageResId(Util
					.drawableToBitmap(defaultDrawable));
			holder.imgAvatar.setErrorImageResId(Util
					.drawableToBitmap(defaultDrawable));
		} else {
			// Puts back the stored default images, so a recycled row does not keep a letter
			// placeholder left over from another player.
			ResourceUtil.setDefaultAvatar(holder.imgAvatar, daoManager);
		}

		// Runs for every row, including those with no avatar URL, after the placeholder images
		// above have been set.
		holder.imgAvatar.setImageUrl(item.getAvatar(),
				TordeRioVolley.getImageLoader());
		holder.txtName.setText(item.getFullName());
		holder.txtDetail.setText(String.format(FORMAT_DETAIL, item.getPoint(),
				pref.getPointUnit()));
		return v;
	}

	private class ViewHolder {
		private ImageView imgRank;
		private TextView txtRank;
		private CircularNetworkImageView imgAvatar;
		private TextView txtName;
		private TextView txtDetail;
		private View line;
	}

}
