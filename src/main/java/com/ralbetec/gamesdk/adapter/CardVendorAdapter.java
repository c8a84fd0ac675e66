/*
 * Supplies rows for a card vendor picker, showing each CardConfig's logo, loaded from its URL,
 * next to its name. getView and getDropDownView both go through getCustomView, so the selected
 * item and the open dropdown share one layout and one view-recycling path.
 */
package com.ralbetec.gamesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.core.RalbetecVolley;
import com.ralbetec.gamesdk.model.CardConfig;

import java.util.List;

public class CardVendorAdapter extends ArrayAdapter<CardConfig> {
	private LayoutInflater inflater;

	public CardVendorAdapter(Context context, int textViewResourceId,
			List<CardConfig> cardConfigs) {
		super(context, textViewResourceId, cardConfigs);

		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(convertView, position);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(convertView, position);
	}

	/**
	 * A null view means there is nothing to recycle, so the layout is inflated and its ViewHolder
	 * is stored as the tag; otherwise the holder in the tag is reused.
	 */
	private View getCustomView(View view, int position) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.com_ralbetec_dropdown_list_item,
					null);
			holder = new ViewHolder();
			holder.logo = (NetworkImageView) view.findViewById(R.id.card_logo);
			holder.name = (TextView) view.findViewById(R.id.card_name);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		CardConfig config = getItem(position);

		holder.logo.setImageUrl(config.getLogo(),
				RalbetecVolley.getImageLoader());
		holder.name.setText(config.getName());

		return view;
	}

	private class ViewHolder {
		NetworkImageView logo;
		TextView name;
	}
}
