/*
 * Builds the rows of a clan list in code, without XML. Each row has a round avatar, the clan name
 * above a level and member-count line, a join or joined icon on the right, and a divider under the
 * text. getView builds the view tree only when no recycled row is passed in, and keeps its child
 * views in a ViewHolder tag. It then binds the clan at the position on every call. The row height
 * in pixels is stored in a field by the build step and read again by the bind step to size the
 * letter badge.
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
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.ArrayList;

public class HomeClansAdapter extends BaseAdapter {
	private ArrayList<Clan> arrClan;
	private Context context;
	private DaoManager daoManager;
	private ColorGenerator colorGenerator;
	/**
	 * Row and avatar height in pixels (64dp converted). It stays zero until the first row is
	 * built, and is then reused to size the letter badge on every later bind.
	 */
	private int height;

	public HomeClansAdapter(Context ctx, ArrayList<Clan> data) {
		context = ctx;
		arrClan = data;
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
		// Ids are only positions, so they are not stable when the list behind the adapter changes.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A non-null convertView is a row this adapter built earlier, so its holder tag is already
		// set and only the binding below is needed.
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
			// The name, level and divider rules below refer to the avatar and join icon through
			// getId(). Each view must therefore get its id before those rules are built.
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			holder.imgAvatar.setLayoutParams(new LayoutParams(height, height));
			// Default and error bitmaps come from the image named "com_torderio_default_avatar.png"
			// in DaoManager.
			holder.imgAvatar.setDefaultImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.imgAvatar.setErrorImageResId(ResourceUtil
					.decodeBitmapFromBase64((daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString())));
			// Join
			holder.imgJoin = new ImageView(context);
			ResourceUtil.setViewId(holder.imgJoin);
			// The join icon is 48x32dp, pinned to the right edge, centered vertically, with an 8dp
			// right margin. Name and level are placed LEFT_OF it, so long text stops short of the
			// icon.
			LayoutParams lpFollowImg = new LayoutParams(
					DeviceUtil.convertDpToPixel(context, 48),
					DeviceUtil.convertDpToPixel(context, 32));
			lpFollowImg.setMargins(0, 0, padding, 0);
			lpFollowImg.addRule(RelativeLayout.CENTER_VERTICAL,
					RelativeLayout.TRUE);
			lpFollowImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			holder.imgJoin.setLayoutParams(lpFollowImg);

			// Name
			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setTextSize(14);
			holder.txtName.setTextColor(Color.parseColor("#292f33"));
			holder.txtName.setTypeface(holder.txtName.getTypeface(),
					Typeface.BOLD);
			holder.txtName.setGravity(Gravity.BOTTOM);
			// Name and level each take half the row height (32dp of 64dp). The name is
			// bottom-aligned, so the two lines meet at the middle of the row.
			LayoutParams lpName = new LayoutParams(LayoutParams.WRAP_CONTENT,
					height / 2);
			lpName.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpName.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			
			holder.txtName.setLayoutParams(lpName);

			// Level
			holder.txtLevel = new TextView(context);
			ResourceUtil.setViewId(holder.txtLevel);
			holder.txtLevel.setTextSize(14);
			holder.txtLevel.setTextColor(Color.parseColor("#8e8e93"));
			LayoutParams lpFollow = new LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpFollow.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpFollow.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			
			lpFollow.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtLevel.setLayoutParams(lpFollow);

			// Line
			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			LayoutParams lpLine = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			// The divider starts right of the avatar and runs to the right edge, with its bottom
			// aligned to the avatar's bottom. It underlines the text area, not the avatar.
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM,
					holder.imgAvatar.getId());
			holder.line.setLayoutParams(lpLine);

			// add child views in layout
			layoutRoot.addView(holder.imgAvatar);
			layoutRoot.addView(holder.imgJoin);
			layoutRoot.addView(holder.txtName);
			layoutRoot.addView(holder.txtLevel);
			layoutRoot.addView(holder.line);

			convertView = layoutRoot;
			convertView.setTag(holder);
		}
		

		ViewHolder holder = (ViewHolder) convertView.getTag();

		Clan clanDetail = getItem(position);
		
		// The bitmaps are set again on every bind because rows are recycled: a row that last
		// showed a letter badge must get the stock avatar back, and the reverse. With no image
		// URL, a round badge of the name's first letter, height pixels square, is used as both the
		// default and the error bitmap. For example, "hawks" gives "H", and a null or empty name
		// gives "A".
		if(clanDetail.getImage() == null || TextUtils.isEmpty(clanDetail.getImage())) {
			String name = "A";
			if(clanDetail.getName() != null && !TextUtils.isEmpty(clanDetail.getName())) {
				name = clanDetail.getName().substring(0, 1).toUpperCase();
			}
			TextDrawable drawable = TextDrawable.builder().beginConfig()
					.width(height).height(height).endConfig().buildRound(name, colorGenerator.getColor(name));
			holder.imgAvatar.setDefaultImageResId(Util.drawableToBitmap(drawable));
			holder.imgAvatar.setErrorImageResId(Util.drawableToBitmap(drawable));
		} else {
			ResourceUtil.setDefaultAvatar(holder.imgAvatar, daoManager);
		}
		holder.imgAvatar.setImageUrl(clanDetail.getImage(),
				TordeRioVolley.getImageLoader());
		holder.txtName.setText(clanDetail.getName());
		// Example: level 3 with 12 members gives "Vip 3 - 12 members". This text is fixed English
		// and is not looked up through DaoManager.
		holder.txtLevel.setText(String.format("Vip %1$d - %2$d members", clanDetail.getLevel(), clanDetail.getTotalMember()));
		// Only the exact status "joined" shows the done icon; any other value shows the add icon.
		if (clanDetail.getMemberStatus().equals("joined")) {
			ResourceUtil.setImageBitmap(holder.imgJoin, daoManager,
					"btn_menu_done.png");
		} else {
			ResourceUtil.setImageBitmap(holder.imgJoin, daoManager,
					"btn_menu_add.png");
		}

		return convertView;
	}

	@SuppressWarnings("unused")
	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private TextView txtName;
		private TextView txtLevel;
		private View line;
		private ImageView imgJoin;
	}

}
