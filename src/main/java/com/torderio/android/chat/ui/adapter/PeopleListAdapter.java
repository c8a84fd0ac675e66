/*
 * Builds list rows for people in code: a 48dp circular avatar at the left, and to its right the
 * person's name above a line with their level and VIP value. A row is created only when the list
 * offers no recycled view; its child views are kept in a ViewHolder stored as the row's tag, so
 * later binds only reset the avatar URL and the two texts. The labels come from string lookups
 * keyed by the language read once in the constructor.
 */
package com.torderio.android.chat.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.People;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.Constants;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.util.List;

public class PeopleListAdapter extends ArrayAdapter<People> {

	private Context context;
	
	private String language;

	public PeopleListAdapter(Context context, int resource, List<People> objects) {
		super(context, resource, objects);
		this.context = context;
		// The language is read only here, so a language changed later is not seen by this adapter
		// instance.
		this.language = TordeRioPreferences.getInstance()
				.init(context).getCurrentLanguage();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			final RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Blocking descendant focus keeps the row as the list item that takes focus and
			// clicks, not its avatar or texts.
			root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			holder.avatar = new CircularNetworkImageView(context);
			final RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(
					Util.convertDPToPixels(context, 48),
					Util.convertDPToPixels(context, 48));
			avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			avatarParams.addRule(RelativeLayout.CENTER_VERTICAL);
			avatarParams.leftMargin = Util.convertDPToPixels(context, 8);
			avatarParams.rightMargin = Util.convertDPToPixels(context, 8);
			avatarParams.topMargin = Util.convertDPToPixels(context, 8);
			avatarParams.bottomMargin = Util.convertDPToPixels(context, 8);
			holder.avatar.setLayoutParams(avatarParams);
			holder.avatar.setFocusable(false);
			holder.avatar.setFocusableInTouchMode(false);
			// The avatar needs an id because the text block is placed RIGHT_OF it; the platform
			// generator is used when Constants.API is at least 17, otherwise the one in Util.
			if(Constants.API >= 17)
				holder.avatar.setId(View.generateViewId());
			else holder.avatar.setId(Util.generateViewId());
			holder.textContainer = new LinearLayout(context);
			final RelativeLayout.LayoutParams textContainerParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			textContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// With parent width and placed right of the avatar, the text block takes the rest of
			// the row less an 8dp right margin, so long text is cut with an ellipsis.
			textContainerParams
					.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			textContainerParams.rightMargin = Util.convertDPToPixels(context, 8);
			holder.textContainer.setLayoutParams(textContainerParams);
			holder.textContainer.setOrientation(LinearLayout.VERTICAL);
			holder.displayName = new TextView(context);
			holder.displayName.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			holder.displayName
					.setTextColor(ColorParser.parseColor("000000"));
			holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.displayName.setSingleLine();
			holder.displayName.setEllipsize(TextUtils.TruncateAt.END);
			holder.level = new TextView(context);
			holder.level.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			holder.level
					.setTextColor(ColorParser.parseColor("8E8E93"));
			holder.level.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.level.setSingleLine();
			holder.level.setEllipsize(TextUtils.TruncateAt.END);
			holder.textContainer.addView(holder.displayName);
			holder.textContainer.addView(holder.level);
			root.addView(holder.avatar);
			root.addView(holder.textContainer);
			convertView = root;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final People people = getItem(position);
		// The avatar URL is set on every bind, so a recycled row swaps to the current person's
		// image.
		holder.avatar.setImageUrl(people.getAvatar(), TordeRioVolley.getImageLoader());
		holder.displayName.setText(people.getName());
		// Joins the level label, the level, " - ", the VIP label, ":" and the VIP value: with
		// labels "Level " and "VIP", level 5 and VIP 2 show "Level 5 - VIP:2". Each bind performs
		// two string lookups.
		holder.level.setText(DaoManager.getInstance(context).getStringByKey("level", language) + people.getLevel() + " - " + 
				DaoManager.getInstance(context).getStringByKey("vip", language) + ":" + people.getVip());
		return convertView;
	}

	private class ViewHolder {
		CircularNetworkImageView avatar;
		LinearLayout textContainer;
		TextView displayName;
		TextView level;
	}
}
