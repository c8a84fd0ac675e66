/*
 * Lists e-wallet payment options, one row per EwalletConfig with its logo fetched from a URL
 * through the shared RalbetecVolley image loader and its name beside it. Rows use the same
 * sms_type_item layout and view IDs as the SMS method list. A ViewHolder kept as the view tag
 * means lookups run only for newly inflated rows.
 */
package com.ralbetec.gamesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.core.RalbetecVolley;
import com.ralbetec.gamesdk.model.EwalletConfig;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import java.util.List;

public class EwalletMethodAdapter extends ArrayAdapter<EwalletConfig> {
	private LayoutInflater inflater = null;

	public EwalletMethodAdapter(Context context, int textViewResourceId,
			List<EwalletConfig> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		if (rowView == null) {
			rowView = inflater.inflate(R.layout.com_ralbetec_sms_type_item, null);
			holder = new ViewHolder();
			holder.icon = (NetworkImageView) rowView
					.findViewById(R.id.com_ralbetec_payment_icon);
			holder.name = (RalbetecTextView) rowView
					.findViewById(R.id.com_ralbetec_payment_name);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		EwalletConfig config = getItem(position);

		// Set on every bind so a recycled row switches to this item's logo.
		holder.icon.setImageUrl(config.getLogo(),
				RalbetecVolley.getImageLoader());

		holder.name.setText(config.getName());

		return rowView;
	}

	private static class ViewHolder {
		NetworkImageView icon;
		RalbetecTextView name;
	}
}
