/*
 * Supplies the cells of a home menu grid. Each cell is a square vertical layout with a 48dp icon
 * above a localized label. Labels are DaoManager string keys and icons are DaoManager image names,
 * held in two parallel arrays where entry i of one matches entry i of the other. The language is
 * read once in the constructor, so labels use the language that was current when the adapter was
 * made.
 */
package com.torderio.android.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.SquareLinearLayout;

public class HomeListAdapter extends BaseAdapter {

	private String[] texts;
	private String[] icons;
	private Context context;
	private DaoManager daoManager;
	private String lang;
	private TordeRioPreferences pref;

	public HomeListAdapter(Context context) {
		this.context = context;
		daoManager = DaoManager.getInstance(context);
		pref = TordeRioPreferences.getInstance().init(context);
		lang = pref.getCurrentLanguage();
		// The logout entry is added at the end of both arrays only when preferences enable it,
		// giving six cells instead of five. Any new entry must go into both arrays at the same
		// index.
		if(pref.enableLogout()) {
			texts = new String[] { "invite_friends", "create_new_clan",
					"support", "profile",
					"game_details", "logout" };
			icons = new String[] { "ic_invite_friends.png",
					"ic_create_clan.png", "ic_support.png",
					"ic_profile.png", "ic_game_info.png", "ic_logout.png" };
		} else {
			texts = new String[] { "invite_friends", "create_new_clan",
					"support", "profile",
					"game_details"};
			icons = new String[] { "ic_invite_friends.png",
					"ic_create_clan.png", "ic_support.png",
					"ic_profile.png", "ic_game_info.png"};
		}
	}

	@Override
	public int getCount() {
		return texts.length;
	}

	@Override
	public String getItem(int position) {
		// Returns the string key, such as "support", not the translated label shown in the cell.
		return texts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Builds the cell once. Recycled cells keep their holder tag and only get a new icon and
		// text below.
		if (convertView == null) {

			// Initialize sizes
			final int sizeIcon = DeviceUtil.convertDpToPixel(context, 48);
			final int padding = DeviceUtil.convertDpToPixel(context, 4);
			
			// Root parent layout
			final SquareLinearLayout layoutRoot = new SquareLinearLayout(context);
			layoutRoot.setOrientation(LinearLayout.VERTICAL);
			layoutRoot.setGravity(Gravity.CENTER);
			// The cell background is a color selector built from transparent and white, not a
			// plain color.
			ResourceUtil.setViewBackground(layoutRoot, ResourceUtil.createButtonColorSelector(context, Color.TRANSPARENT, Color.WHITE));
			layoutRoot.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.MATCH_PARENT));

			final ViewHolder holder = new ViewHolder();

			// Icon
			holder.imgIcon = new ImageView(context);
			// The icon is 48dp square. The label below it gets 4dp of top padding as the gap
			// between them.
			holder.imgIcon.setLayoutParams(new ViewGroup.LayoutParams(sizeIcon, sizeIcon));
			
			// Text
			holder.txtText = new TextView(context);
			holder.txtText.setTextSize(14);
			holder.txtText.setTextColor(Color.parseColor("#8e8e93"));
			holder.txtText.setPadding(0, padding, 0, 0);
			holder.txtText.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// add child views in layout
			layoutRoot.addView(holder.imgIcon);
			layoutRoot.addView(holder.txtText);

			convertView = layoutRoot;
			convertView.setTag(holder);
			
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		// Both values are looked up by position in the parallel arrays. For example, position 3
		// gives the icon "ic_profile.png" and the text for key "profile" in the stored language.
		ResourceUtil.setImageBitmap(holder.imgIcon, daoManager, icons[position]);
		holder.txtText.setText(daoManager.getStringByKey(texts[position], lang));

		return convertView;
	}

	@SuppressWarnings("unused")
	private class ViewHolder {
		private ImageView imgIcon;
		private TextView txtText;
	}
}
