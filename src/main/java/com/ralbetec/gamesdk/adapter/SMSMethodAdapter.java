/*
 * Lists SMS payment options, one row per SMSConfig with its logo loaded from a URL via the shared
 * RalbetecVolley image loader and its name. It inflates the same sms_type_item layout as the
 * e-wallet list and recycles rows through a ViewHolder kept as the view tag.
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
import com.ralbetec.gamesdk.model.SMSConfig;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import java.util.List;

public class SMSMethodAdapter extends ArrayAdapter<SMSConfig> {
	private LayoutInflater inflater = null;

	public SMSMethodAdapter(Context context, int textViewResourceId,
			List<SMSConfig> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class ViewHolder {
		NetworkImageView icon;
		RalbetecTextView name;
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

		SMSConfig item = getItem(position);

		// Both fields are rebound on every call, so a recycled row is switched to this config's
		// logo and name.
		holder.icon.setImageUrl(item.getLogo(), RalbetecVolley.getImageLoader());

		holder.name.setText(item.getName());

		return rowView;
	}
}
