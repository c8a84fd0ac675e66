/*
 * Displays SupportedLanguage entries in a spinner, each row showing the language's nation name and
 * its flag image fetched by URL through the shared Volley image loader. getView builds the closed
 * spinner row and getDropDownView builds the list rows, each from its own layout, caching the
 * looked-up views in a holder stored as the row's tag.
 */
package com.ralbetec.gamesdk.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.core.RalbetecVolley;
import com.ralbetec.gamesdk.model.SupportedLanguage;

import java.util.List;

public class LanguageSpinnerAdapter extends ArrayAdapter<SupportedLanguage> {
	private LayoutInflater inflater;

	public LanguageSpinnerAdapter(Context context, int resource, List<SupportedLanguage> objects) {
		super(context, resource, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its holder tagged; a recycled row reuses the holder from its
		// tag, so its type must match this layout.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.com_ralbetec_icon_spinner_item, null);
			holder = new ViewHolder();
			holder.name = (RalbetecTextView) convertView.findViewById(R.id.com_ralbetec_text_lang);
			holder.flag = (NetworkImageView) convertView.findViewById(R.id.com_ralbetec_img_flag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Text and image are set on every call, so recycled rows always show the item at this
		// position.
		SupportedLanguage lang = getItem(position);
		holder.name.setText(lang.getNation());
		holder.flag.setImageUrl(lang.getFlag(), RalbetecVolley.getImageLoader());

		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// The dropdown layout uses a checked text view, so it needs its own holder type separate
		// from ViewHolder.
		DropDownViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.com_ralbetec_icon_spinner_dropdown_item, null);
			holder = new DropDownViewHolder();
			holder.name = (RalbetecCheckedTextView) convertView.findViewById(R.id.com_ralbetec_text_lang);
			holder.flag = (NetworkImageView) convertView.findViewById(R.id.com_ralbetec_img_flag);
			convertView.setTag(holder);
		} else {
			holder = (DropDownViewHolder) convertView.getTag();
		}

		SupportedLanguage lang = getItem(position);
		holder.name.setText(lang.getNation());
		holder.flag.setImageUrl(lang.getFlag(), RalbetecVolley.getImageLoader());

		return convertView;
	}

	/**
	 * Caches the closed row's views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		RalbetecTextView name;
		NetworkImageView flag;
	}

	private class DropDownViewHolder {
		RalbetecCheckedTextView name;
		NetworkImageView flag;
	}
}
