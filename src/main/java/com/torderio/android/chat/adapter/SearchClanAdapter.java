/*
 * Builds one list row per Clan from the list given at construction, creating each row's views in
 * code the first time and reusing them later through a ViewHolder kept as the row's tag. getView
 * either assembles a RelativeLayout with an avatar, a join icon, the name, a level line and a
 * divider, or takes the holder from a recycled row, and then binds the clan at that position. When
 * the clan has no image, the avatar uses a round placeholder showing one letter. The join icon
 * shows whether the clan's member status is "joined".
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
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.ArrayList;

public class SearchClanAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Kept by reference, not copied: getCount and getItem read this list directly, so changes made
	 * by the owner show up only after the adapter is notified.
	 */
	private ArrayList<Clan> arrClan;
	private DaoManager daoManager;
	private ColorGenerator colorGenerator;
	/**
	 * Avatar size in pixels, set only while a row is being built in getView; the letter
	 * placeholder reads it when binding, so it stays 0 until the first row has been created.
	 */
	private int height;

	public SearchClanAdapter(Context context, ArrayList<Clan> data) {
		this.context = context;
		this.arrClan = data;
		daoManager = DaoManager.getInstance(context);
		colorGenerator = ColorGenerator.DEFAULT;
	}

	@Override
	public int getCount() {
		return arrClan.size();
	}

	@Override
	public Clan getItem(int position) {
		return arrClan.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id does not stay with a clan when the list
		// changes.
		return position;
	}

	/**
	 * Keeps a row's child views so a recycled row can be bound without building them again; it is
	 * stored as the row view's tag.
	 */
	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private ImageView imgJoin;
		private TextView txtName;
		private TextView txtLevel;
		private View line;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// If 64 dp converts to 128 px, the avatar is 128 px square, and the name and level
			// lines each get height / 2 = 64 px, together matching the avatar's height.
			height = DeviceUtil.convertDpToPixel(context, 64);
			int padding = DeviceUtil.convertDpToPixel(context, 8);

			holder = new ViewHolder();

			RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));

			holder.imgAvatar = new CircularNetworkImageView(context);
			// Each child gets its id before the layout rules below, because RIGHT_OF, LEFT_OF,
			// BELOW and ALIGN_BOTTOM refer to other views through getId().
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

			holder.imgJoin = new ImageView(context);
			ResourceUtil.setViewId(holder.imgJoin);
			final LayoutParams lpFollowImg = new LayoutParams(
					DeviceUtil.convertDpToPixel(context,48),
					DeviceUtil.convertDpToPixel(context,32));
			lpFollowImg.setMargins(0, 0, padding, 0);
			lpFollowImg.addRule(RelativeLayout.CENTER_VERTICAL);
			lpFollowImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.imgJoin.setLayoutParams(lpFollowImg);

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
			// Ending the text left of the join icon keeps a long name from running under it.
			lpName.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			holder.txtName.setLayoutParams(lpName);

			holder.txtLevel = new TextView(context);
			ResourceUtil.setViewId(holder.txtLevel);
			holder.txtLevel.setTextSize(14.0f);
			holder.txtLevel.setTextColor(Color.parseColor("#8e8e93"));
			final LayoutParams lpFollow = new LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpFollow.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpFollow.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			lpFollow.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtLevel.setLayoutParams(lpFollow);

			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			final LayoutParams lpLine = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context,1));
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// The divider starts right of the avatar and sits on the avatar's bottom edge, so it
			// underlines only the text area.
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			holder.line.setLayoutParams(lpLine);

			root.addView(holder.imgAvatar);
			root.addView(holder.imgJoin);
			root.addView(holder.txtName);
			root.addView(holder.txtLevel);
			root.addView(holder.line);

			convertView = root;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Clan c = getItem(position);
		if (c.getImage() == null
				|| TextUtils.isEmpty(c.getImage())) {
			// No image: show the first letter of the name as a round placeholder
			String text = "A";
			if (c.getName() != null
					&& !TextUtils
							.isEmpty(c.getName())) {
				// Takes the first character in upper case, so "iron wolves" gives "I"; a null or
				// empty name keeps "A".
				text = c.getName().substring(0, 1).toUpperCase();
			}

			TextDrawable drawable = TextDrawable.builder().beginConfig()
					.width(height).height(height).endConfig()
					.buildRound(text, colorGenerator.getColor(text));
			// Rows are recycled, so both branches reset the default and error images; otherwise a
			// letter from an earlier clan could stay on this row.
			holder.imgAvatar.setDefaultImageResId(Util
					.drawableToBitmap(drawable));
			holder.imgAvatar.setErrorImageResId(Util.drawableToBitmap(drawable));
		} else {
			ResourceUtil.setDefaultAvatar(holder.imgAvatar, daoManager);
		}

		// Set on every bind with the current clan's image, even when it is empty, so a recycled
		// row does not keep the previous clan's URL.
		holder.imgAvatar.setImageUrl(c.getImage(),
				TordeRioVolley.getImageLoader());

		holder.txtName.setText(c.getName());
		// For level 3 and 25 members this reads "Vip 3 - 25 members".
		holder.txtLevel.setText(String.format("Vip %1$d - %2$d members", c.getLevel(),c.getTotalMember()));

		// getMemberStatus() must not be null here; any value other than "joined" shows the add
		// button.
		if (c.getMemberStatus().equals("joined")) {
			ResourceUtil.setImageBitmap(holder.imgJoin,
					daoManager, "btn_menu_done.png");

		} else {
			ResourceUtil.setImageBitmap(holder.imgJoin,
					daoManager, "btn_menu_add.png");
		}

		return convertView;
	}
}
