/*
 * Builds the rows of a player list in code: a round avatar, the player name above a followers
 * line, a follow button on the right, and a divider. getView builds the view tree only when no
 * recycled row is passed in, keeps its child views in a ViewHolder tag, and binds the player at
 * the position on every call. The constructor reads the stored language and initializes the Volley
 * wrapper whose image loader each bind uses for avatar URLs. The row height field is written by
 * the build step and read by the bind step.
 */
package com.torderio.android.home.adapter;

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

public class HomePlayersAdapter extends BaseAdapter {
	private ArrayList<Player> arrUser;
	private Context context;
	private String language;
	private TordeRioPreferences pref;
	private DaoManager daoManager;
	private ColorGenerator colorGenerator;
	/**
	 * Row height in pixels (64dp converted). It is written when a row is built and reused to size
	 * the letter badge during binding.
	 */
	private int height;

	public HomePlayersAdapter(Context ctx, ArrayList<Player> data) {
		context = ctx;
		arrUser = data;
		daoManager = DaoManager.getInstance(context);
		pref = TordeRioPreferences.getInstance().init(context);
		language = pref.getCurrentLanguage();
		colorGenerator = ColorGenerator.DEFAULT;
		// Called here, before any row is bound, because every bind passes
		// TordeRioVolley.getImageLoader() to the avatar.
		TordeRioVolley.init(ctx);
	}

	@Override
	public int getCount() {
		return arrUser.size();
	}

	@Override
	public Player getItem(int position) {
		return arrUser.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are only positions, so they change when the player list changes.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			// Initialize sizes
			height = DeviceUtil.convertDpToPixel(context, 64);
			final int padding = DeviceUtil.convertDpToPixel(context, 8);

			final ViewHolder holder = new ViewHolder();

			// Root parent layout
			final RelativeLayout layoutRoot = new RelativeLayout(context);
			layoutRoot.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// Avatar
			holder.imgAvatar = new CircularNetworkImageView(context);
			// The name, follower text and divider rules below refer to the avatar and follow
			// button through getId(). Each view needs its id before those rules are built.
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			holder.imgAvatar.setLayoutParams(new LayoutParams(height, height));
			holder.imgAvatar.setDefaultImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.imgAvatar.setErrorImageResId(ResourceUtil
					.decodeBitmapFromBase64((daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString())));
			// Follow
			holder.imgFollow = new ImageView(context);
			ResourceUtil.setViewId(holder.imgFollow);
			// The follow button is 48x32dp, pinned right, centered vertically, with an 8dp right
			// margin. The texts are laid out LEFT_OF it.
			LayoutParams lpFollowImg = new LayoutParams(
					DeviceUtil.convertDpToPixel(context, 48),
					DeviceUtil.convertDpToPixel(context, 32));
			lpFollowImg.setMargins(0, 0, padding, 0);
			lpFollowImg.addRule(RelativeLayout.CENTER_VERTICAL,
					RelativeLayout.TRUE);
			lpFollowImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			holder.imgFollow.setLayoutParams(lpFollowImg);

			// Name
			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setTextSize(14);
			holder.txtName.setTextColor(Color.parseColor("#292f33"));
			holder.txtName.setTypeface(holder.txtName.getTypeface(),
					Typeface.BOLD);
			holder.txtName.setGravity(Gravity.BOTTOM);
			// Name and follower text each take half the row height (32dp of 64dp). The name sits
			// at the bottom of its half, so the two lines meet mid-row.
			LayoutParams lpName = new LayoutParams(LayoutParams.WRAP_CONTENT,
					height / 2);
			lpName.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpName.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			
			holder.txtName.setLayoutParams(lpName);

			// Follow
			holder.txtFollow = new TextView(context);
			ResourceUtil.setViewId(holder.txtFollow);
			holder.txtFollow.setTextSize(14);
			holder.txtFollow.setTextColor(Color.parseColor("#8e8e93"));
			LayoutParams lpFollow = new LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpFollow.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpFollow.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			
			lpFollow.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtFollow.setLayoutParams(lpFollow);

			// Line
			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			LayoutParams lpLine = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			// The divider runs from right of the avatar to the right edge, with its bottom aligned
			// to the avatar's bottom.
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM,
					holder.imgAvatar.getId());
			holder.line.setLayoutParams(lpLine);

			// add child views in layout
			layoutRoot.addView(holder.imgAvatar);
			layoutRoot.addView(holder.imgFollow);
			layoutRoot.addView(holder.txtName);
			layoutRoot.addView(holder.txtFollow);
			layoutRoot.addView(holder.line);

			convertView = layoutRoot;
			convertView.setTag(holder);
		}
		

		ViewHolder holder = (ViewHolder) convertView.getTag();

		Player playerDetail = getItem(position);
		
		// The bitmaps are reset on every bind because rows are recycled. With no avatar URL, a
		// round badge of the name's first letter, height pixels square, is both the default and
		// the error bitmap. For example, "nina" gives "N", and a null or empty name gives "A".
		// Otherwise the stock avatar is put back through ResourceUtil.
		if(playerDetail.getAvatar() == null || TextUtils.isEmpty(playerDetail.getAvatar())) {
			String name = "A";
			if(playerDetail.getName() != null && !TextUtils.isEmpty(playerDetail.getName())) {
				name = playerDetail.getName().substring(0, 1).toUpperCase();
			}
			TextDrawable drawable = TextDrawable.builder().beginConfig()
					.width(height).height(height).endConfig().buildRound(name, colorGenerator.getColor(name));
			holder.imgAvatar.setDefaultImageResId(Util.drawableToBitmap(drawable));
			holder.imgAvatar.setErrorImageResId(Util.drawableToBitmap(drawable));
		} else {
			ResourceUtil.setDefaultAvatar(holder.imgAvatar, daoManager);
		}
		holder.imgAvatar.setImageUrl(playerDetail.getAvatar(),
				TordeRioVolley.getImageLoader());
		holder.txtName.setText(playerDetail.getName());
		// The logged-in user's own row shows the localized "me" instead of a count. Other rows
		// join the count to the localized word: 5 followers gives "5 " plus the text for key
		// "followers".
		if (playerDetail.getUserId().equals(pref.getUserId())) {
			holder.txtFollow.setText(daoManager.getStringByKey(
					"me", language));
		} else {
			holder.txtFollow.setText(playerDetail.getTotalFollowers() + " "
					+ daoManager.getStringByKey("followers", language));
		}
		// The follow button appears only for players with an empty alias id who are not the
		// logged-in user. INVISIBLE rather than GONE keeps its space, so the texts laid out
		// LEFT_OF it keep the same width in every row. Both branches set visibility because a
		// recycled row still holds its previous state.
		if (TextUtils.isEmpty(playerDetail.getAliasId())
				&& !playerDetail.getUserId().equals(pref.getUserId())) {
				holder.imgFollow.setVisibility(View.VISIBLE);
				// isFollowed chooses between the followed and the follow button image.
				if (playerDetail.isFollowed()) {
					ResourceUtil.setImageBitmap(holder.imgFollow, daoManager, "btn_followed.png");
				} else {
					ResourceUtil.setImageBitmap(holder.imgFollow, daoManager, "btn_follow.png");
				}
		} else {
			holder.imgFollow.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	@SuppressWarnings("unused")
	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private TextView txtName;
		private TextView txtFollow;
		private View line;
		private ImageView imgFollow;
	}

}
