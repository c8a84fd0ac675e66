/*
 * Builds one list row per Player from the list given at construction, creating each row's views in
 * code the first time and reusing them later through a ViewHolder kept as the row's tag. getView
 * either assembles a RelativeLayout with an avatar, a follow icon, the name, a follower line and a
 * divider, or takes the holder from a recycled row, and then binds the player at that position.
 * The shared preferences supply the language used for labels and the current user's id. Each row's
 * id is compared with that user id to pick between the "me" label and a follower count, and to
 * decide whether the follow icon is shown.
 */
package com.torderio.android.chat.adapter;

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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.entity.Player;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.ArrayList;

public class SearchPlayerAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Kept by reference, not copied, so changes made by the owner show up only after the adapter
	 * is notified.
	 */
	private ArrayList<Player> arrPlayer;
	private DaoManager daoManager;
	private ColorGenerator colorGenerator;
	/**
	 * Avatar size in pixels, set only while a row is being built; the letter placeholder reads it
	 * when binding, so it stays 0 until a row has been created.
	 */
	private int height;
	/**
	 * Read once in the constructor, so the labels keep the language that was current when the
	 * adapter was created.
	 */
	private String language;
	private TordeRioPreferences pref;

	public SearchPlayerAdapter(Context context, ArrayList<Player> data) {
		this.context = context;
		this.arrPlayer = data;
		daoManager = DaoManager.getInstance(context);
		pref = TordeRioPreferences.getInstance().init(context);
		language = pref.getCurrentLanguage();
		colorGenerator = ColorGenerator.DEFAULT;
	}

	@Override
	public int getCount() {
		return arrPlayer.size();
	}

	@Override
	public Player getItem(int position) {
		return arrPlayer.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id does not stay with a player when the list
		// changes.
		return position;
	}

	/**
	 * Keeps a row's child views so a recycled row can be bound without building them again; it is
	 * stored as the row view's tag.
	 */
	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private ImageView imgFollow;
		private TextView txtName;
		private TextView txtFollow;
		private View line;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// If 64 dp converts to 128 px, the avatar is 128 px square, and the name and follower
			// lines each get height / 2 = 64 px.
			height = DeviceUtil.convertDpToPixel(context, 64);
			int padding = DeviceUtil.convertDpToPixel(context, 8);

			holder = new ViewHolder();

			RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));

			holder.imgAvatar = new CircularNetworkImageView(context);
			// Each child gets its id before the layout rules below, because the RIGHT_OF, LEFT_OF,
			// BELOW and ALIGN_BOTTOM rules refer to other views through getId().
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			holder.imgAvatar.setLayoutParams(new RelativeLayout.LayoutParams(
					height, height));
			// The default and error images both start as the bundled avatar that daoManager
			// fetches by name; each bind below replaces them.
			holder.imgAvatar.setDefaultImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.imgAvatar.setErrorImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));

			holder.imgFollow = new ImageView(context);
			ResourceUtil.setViewId(holder.imgFollow);
			final LayoutParams lpFollowImg = new LayoutParams(
					DeviceUtil.convertDpToPixel(context, 48),
					DeviceUtil.convertDpToPixel(context, 32));
			lpFollowImg.setMargins(0, 0, padding, 0);
			lpFollowImg.addRule(RelativeLayout.CENTER_VERTICAL);
			lpFollowImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.imgFollow.setLayoutParams(lpFollowImg);

			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setTextSize(14.0f);
			holder.txtName.setTextColor(Color.parseColor("#292f33"));
			holder.txtName.setTypeface(holder.txtName.getTypeface(),
					Typeface.BOLD);
			holder.txtName.setGravity(Gravity.BOTTOM);
			final LayoutParams lpName = new LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpName.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// Ending the text left of the follow icon keeps long names clear of it, even when the
			// icon is invisible.
			lpName.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			holder.txtName.setLayoutParams(lpName);

			holder.txtFollow = new TextView(context);
			ResourceUtil.setViewId(holder.txtFollow);
			holder.txtFollow.setTextSize(14.0f);
			holder.txtFollow.setTextColor(Color.parseColor("#8e8e93"));
			final LayoutParams lpFollow = new LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpFollow.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpFollow.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			lpFollow.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtFollow.setLayoutParams(lpFollow);

			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			final LayoutParams lpLine = new LayoutParams(
					LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(
							context, 1));
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// The divider starts right of the avatar and sits on the avatar's bottom edge, so it
			// underlines only the text area.
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			holder.line.setLayoutParams(lpLine);

			root.addView(holder.imgAvatar);
			root.addView(holder.imgFollow);
			root.addView(holder.txtName);
			root.addView(holder.txtFollow);
			root.addView(holder.line);

			convertView = root;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Player p = getItem(position);
		if (p.getAvatar() == null || TextUtils.isEmpty(p.getAvatar())) {
			// No avatar: show the first letter of the name as a round placeholder
			String text = "A";
			if (p.getName() != null && !TextUtils.isEmpty(p.getName())) {
				// Takes the first character in upper case, so "maria" gives "M"; a null or empty
				// name keeps "A".
				text = p.getName().substring(0, 1).toUpperCase();
			}

			TextDrawable drawable = TextDrawable.builder().beginConfig()
					.width(height).height(height).endConfig()
					.buildRound(text, colorGenerator.getColor(text));
			// Rows are recycled, so both branches reset the default and error images; otherwise a
			// letter from an earlier player could stay on this row.
			holder.imgAvatar.setDefaultImageResId(Util
					.drawableToBitmap(drawable));
			holder.imgAvatar.setErrorImageResId(Util.drawableToBitmap(drawable));
		} else {
			ResourceUtil.setDefaultAvatar(holder.imgAvatar, daoManager);
		}

		// Set on every bind with the current player's avatar, even when it is empty, so a recycled
		// row does not keep the previous player's URL.
		holder.imgAvatar.setImageUrl(p.getAvatar(),
				TordeRioVolley.getImageLoader());

		holder.txtName.setText(p.getName());
		// getUserId() must not be null here; the current user's own row shows the localized "me"
		// string instead of a follower count.
		if (p.getUserId().equals(pref.getUserId())) {
			holder.txtFollow.setText(daoManager.getStringByKey("me", language));
		} else {
			// For 12 followers this gives "12 " followed by the "followers" string in the stored
			// language.
			holder.txtFollow.setText(p.getTotalFollowers() + " "
					+ daoManager.getStringByKey("followers", language));
		}

		// The follow button is shown only for players without an alias who are not the current user
		if (TextUtils.isEmpty(p.getAliasId()) && !p.getUserId().equals(pref.getUserId())) {
			// Set back to VISIBLE on every bind, because a recycled row may have had the icon
			// hidden for an earlier player.
			holder.imgFollow.setVisibility(View.VISIBLE);
			if (p.isFollowed()) {
				ResourceUtil.setImageBitmap(holder.imgFollow,
						daoManager, "btn_followed.png");

			} else {
				ResourceUtil.setImageBitmap(holder.imgFollow,
						daoManager, "btn_follow.png");
			}
		} else {
			// INVISIBLE keeps the icon's space in the layout, so the name and follower text keep
			// the same right edge as rows that show the button.
			holder.imgFollow.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
}
