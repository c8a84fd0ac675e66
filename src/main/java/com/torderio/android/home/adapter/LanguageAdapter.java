/*
 * Shows a list of languages. Each row is a horizontal layout with a 46dp square flag, loaded from
 * a URL through the Volley image loader, and the language name centered in the remaining space.
 * Rows are built once per new view and recycled through a ViewHolder tag; each bind only swaps the
 * flag URL and the name.
 */
package com.torderio.android.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.Language;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {
	private ArrayList<Language> arrlang;
	private Context context;
	public LanguageAdapter(Context ctx, ArrayList<Language> data) {
		context = ctx;
		arrlang = data;
	}

	@Override
	public int getCount() {
		return arrlang.size();
	}

	@Override
	public Language getItem(int position) {
		return arrlang.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		// convertView is declared final, so the row is handled through a local copy that can be
		// replaced by a newly built layout.
		View view = convertView;
		if (view == null) {
			final int sizeFlag = DeviceUtil.convertDpToPixel(context, 46);
			
			final ViewHolder holder = new ViewHolder();
			
			final LinearLayout layoutRoot = new LinearLayout(context);
			layoutRoot.setOrientation(LinearLayout.HORIZONTAL);
			layoutRoot.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

			holder.imgFlag = new NetworkImageView(context);
			holder.imgFlag.setLayoutParams(new LinearLayout.LayoutParams(
					sizeFlag, sizeFlag));

			holder.txtLang = new TextView(context);
			holder.txtLang.setTextColor(Color.parseColor("#8e8e93"));
			holder.txtLang.setTextSize(14);
			holder.txtLang.setGravity(Gravity.CENTER);
			// A MATCH_PARENT width in the horizontal layout takes the space left after the flag.
			// This centers the name in the area to the right of the flag.
			holder.txtLang
					.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			layoutRoot.addView(holder.imgFlag);
			layoutRoot.addView(holder.txtLang);

			view = layoutRoot;
			view.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();
		
		// Reads the list directly instead of through getItem; both return the same element.
		Language lang = arrlang.get(position);
		// Unlike HomePlayersAdapter, this class never calls TordeRioVolley.init before using the
		// image loader.
		holder.imgFlag.setImageUrl(lang.getFlag(), TordeRioVolley.getImageLoader());
		holder.txtLang.setText(lang.getName());

		return view;
	}
	
	@SuppressWarnings("unused")
	private class ViewHolder {
		private NetworkImageView imgFlag;
		private TextView txtLang;
	}

}
