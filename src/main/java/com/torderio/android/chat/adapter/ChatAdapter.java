package com.torderio.android.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.ArrayList;

/**
 * Rows for the chat topic list. Views are built in code once per recycled row and cached in a
 * ViewHolder stored in the row's tag.
 */
public class ChatAdapter extends BaseAdapter {

	private Context context;
	private DaoManager daoManager;
	private String language;
	private ColorGenerator colorGenerator;

	private ArrayList<TopicEntity> arrTopic;

	public ChatAdapter(Context context, ArrayList<TopicEntity> data) {
		this.context = context;
		daoManager = DaoManager.getInstance(context);
		arrTopic = data;
		TordeRioPreferences prefs = TordeRioPreferences.getInstance().init(context);
		language = prefs.getCurrentLanguage();

		TordeRioVolley.init(context);
		colorGenerator = ColorGenerator.DEFAULT;
	}

	@Override
	public int getCount() {
		return arrTopic.size();
	}

	@Override
	public TopicEntity getItem(int position) {
		return arrTopic.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every child gets an id before any rule references it, because addRule reads getId() at call
	 * time. That is why txtTime's id is set before txtType aligns to it, and txtType's before
	 * txtName sits right of it. Name and message are each half the avatar height, stacking beside
	 * a 64dp avatar.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int avatarSize = DeviceUtil.convertDpToPixel(context, 64);
		int padding = DeviceUtil.convertDpToPixel(context, 8);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			holder.imgAvatar = new CircularNetworkImageView(context);
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			holder.imgAvatar
					.setLayoutParams(new RelativeLayout.LayoutParams(
							avatarSize, avatarSize));
			// Default and error avatars are decoded from stored base64 each time a new row is
			// built. Rows with no image replace them below with a letter avatar.
			holder.imgAvatar.setDefaultImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.imgAvatar.setErrorImageResId(ResourceUtil
					.decodeBitmapFromBase64(daoManager.getImageByName(
							"com_torderio_default_avatar.png").toString()));
			holder.txtTime = new TextView(context);
			ResourceUtil.setViewId(holder.txtTime);
			holder.txtTime.setTextSize(14);
			holder.txtTime.setTextColor(Color.parseColor("#8e8e93"));
			holder.txtTime.setGravity(Gravity.BOTTOM);
			RelativeLayout.LayoutParams lpTime = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, avatarSize / 2);
			lpTime.setMargins(0, 0, padding, 0);
			lpTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.txtTime.setLayoutParams(lpTime);

			holder.txtType = new TextView(context);
			ResourceUtil.setViewId(holder.txtType);
			holder.txtType.setTextSize(13);
			holder.txtType.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams lpType = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpType.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpType.addRule(RelativeLayout.ALIGN_BOTTOM, holder.txtTime.getId());
			holder.txtType.setLayoutParams(lpType);
			
			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setTextSize(14);
			holder.txtName.setTextColor(Color.parseColor("#292f33"));
			holder.txtName.setTypeface(holder.txtName.getTypeface(),
					Typeface.BOLD);
			holder.txtName.setGravity(Gravity.BOTTOM);
			holder.txtName.setSingleLine(true);
			holder.txtName.setEllipsize(TruncateAt.END);
			RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, avatarSize / 2);
			lpName.addRule(RelativeLayout.RIGHT_OF, holder.txtType.getId());
			lpName.addRule(RelativeLayout.LEFT_OF, holder.txtTime.getId());
			holder.txtName.setLayoutParams(lpName);

			holder.txtMessage = new TextView(context);
			ResourceUtil.setViewId(holder.txtMessage);
			holder.txtMessage.setTextSize(14);
			holder.txtMessage.setTextColor(Color.parseColor("#8e8e93"));
			RelativeLayout.LayoutParams lpMessage = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, avatarSize / 2);
			lpMessage.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpMessage.addRule(RelativeLayout.LEFT_OF, holder.txtTime.getId());
			lpMessage.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtMessage.setLayoutParams(lpMessage);

			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			// The 1dp divider starts right of the avatar and sits on its bottom edge, so it does
			// not run under the avatar.
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			holder.line.setLayoutParams(lpLine);

			root.addView(holder.imgAvatar);
			root.addView(holder.txtTime);
			root.addView(holder.txtType);
			root.addView(holder.txtName);
			root.addView(holder.txtMessage);
			root.addView(holder.line);

			convertView = root;
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		TopicEntity item = arrTopic.get(position);
		// The letter falls back to "A" when the name is null or empty. The color is keyed by the
		// letter, so the same initial always gets the same color.
		if(item.getImage() == null || TextUtils.isEmpty(item.getImage())){
			// Without an image, show the first letter of the name in a colored circle
			String letter = "A";
			if(item.getName() != null && !TextUtils.isEmpty(item.getName())){
				letter = item.getName().substring(0, 1).toUpperCase();
			}
			TextDrawable drawable = TextDrawable.builder()
	                .beginConfig()
	                .width(avatarSize)
	                .height(avatarSize)
	                .endConfig()
	                .buildRound(letter, colorGenerator.getColor(letter));
			holder.imgAvatar.setDefaultImageResId(Util.drawableToBitmap(drawable));
			holder.imgAvatar.setErrorImageResId(Util.drawableToBitmap(drawable));
		} else {
			ResourceUtil.setDefaultAvatar(holder.imgAvatar, daoManager);
		}
		holder.imgAvatar.setImageUrl(item.getImage(), TordeRioVolley.getImageLoader());
		holder.txtName.setText(item.getName());
		holder.txtMessage.setText(item.getLastMessage());
		holder.txtTime.setText(Util.printChatTime(Util.getFullUnixTime(item
				.getTime())));

		// Group and clan topics get a rounded colored badge with text and shift the name right by
		// the padding. User topics blank the badge.
		if (item.getType().equals("group")) {
			ResourceUtil
					.setViewBackground(holder.txtType, createRoundedBackground("#f5a623"));
			holder.txtType.setPadding(padding, (padding / 4), padding, (padding / 4));
			holder.txtType.setText(daoManager.getStringByKey("group", language));
			holder.txtName.setPadding(padding, 0, 0, 0);
		} else if (item.getType().equals("clan")) {
			ResourceUtil
					.setViewBackground(holder.txtType, createRoundedBackground("#7ed321"));
			holder.txtType.setPadding(padding, (padding / 4), padding, (padding / 4));
			holder.txtType
					.setText(daoManager.getStringByKey("clan", language));
			holder.txtName.setPadding(padding, 0, 0, 0);
		} else if (item.getType().equals("user")) {
			holder.txtType.setBackgroundColor(Color.WHITE);
			holder.txtType.setText("");
		}
		
		// A null unread flag leaves the row's current typeface and colors as they are.
		if (item.getUnread() != null) {
			if (item.getUnread()) {
				holder.txtMessage.setTypeface(
						holder.txtMessage.getTypeface(), Typeface.BOLD);
				holder.txtTime.setTypeface(holder.txtMessage.getTypeface(),
						Typeface.BOLD);
				holder.txtMessage.setTextColor(Color.BLACK);
				holder.txtTime.setTextColor(Color.BLACK);
			} else {
				holder.txtMessage.setTypeface(
						holder.txtMessage.getTypeface(), Typeface.NORMAL);
				holder.txtTime.setTypeface(holder.txtMessage.getTypeface(),
						Typeface.NORMAL);
				holder.txtMessage.setTextColor(Color.parseColor("#8e8e93"));
				holder.txtTime.setTextColor(Color.parseColor("#8e8e93"));
			}
		}
		return convertView;
	}
	
	/**
	 * The eight radii are x/y pairs for four corners, all 24px. A null inner rect gives a filled
	 * pill. Color.parseColor throws IllegalArgumentException on a malformed color string.
	 */
	@SuppressWarnings("deprecation")
	private Drawable createRoundedBackground(String color) {
		float[] outerRadius = new float[] { 24, 24, 24, 24, 24, 24, 24, 24 }; 
		RoundRectShape rs = new RoundRectShape(outerRadius, null, null);
		ShapeDrawable bg = new ShapeDrawable(rs);
		bg.getPaint().setColor(Color.parseColor(color));
		return bg;
	}

	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private TextView txtTime, txtName, txtType, txtMessage;
		private View line;
	}
}
