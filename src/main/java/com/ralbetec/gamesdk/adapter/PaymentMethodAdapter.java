/*
 * Lists payment methods, one row per PaymentMethodItemView showing a bundled icon and a name.
 * Unlike the SMS and e-wallet lists, the icon is a drawable resource ID set directly, so no
 * network image loading is involved. Rows are recycled through a ViewHolder kept in the view tag.
 */
package com.ralbetec.gamesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.model.PaymentMethodItemView;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import java.util.List;

public class PaymentMethodAdapter extends
		ArrayAdapter<PaymentMethodItemView> {
	private LayoutInflater inflater = null;

	public PaymentMethodAdapter(Context context, int textViewResourceId,
			List<PaymentMethodItemView> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private static class ViewHolder {
		ImageView icon;
		RalbetecTextView name;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		if (rowView == null) {
			rowView = inflater.inflate(R.layout.com_ralbetec_payment_method_item,
					null);
			holder = new ViewHolder();
			holder.icon = (ImageView) rowView
					.findViewById(R.id.com_ralbetec_payment_icon);
			holder.name = (RalbetecTextView) rowView
					.findViewById(R.id.com_ralbetec_payment_name);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		PaymentMethodItemView item = getItem(position);
		// getIcon supplies a drawable resource ID, which is resolved from the app's resources on
		// each bind.
		holder.icon.setImageResource(item.getIcon());
		holder.name.setText(item.getName());

		return rowView;
	}
}
