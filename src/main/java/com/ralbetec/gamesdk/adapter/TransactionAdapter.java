/*
 * Shows a transaction history list, one row per TransactionResult with its ID, type, time and
 * amount. The ID and amount lines are built from localized format strings fetched through
 * Util.getTextString with the adapter's language and database helper. Type and time are shown as
 * stored, apart from upper-casing the type.
 */
package com.ralbetec.gamesdk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import java.util.List;

public class TransactionAdapter extends ArrayAdapter<TransactionResult> {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Opened once per adapter for lang and reused for each row's two format lookups.
	 */
	private RalbetecDatabaseHelper db;

	private String lang;

	public TransactionAdapter(Context context, int resource,
			List<TransactionResult> objects, String language) {
		super(context, resource, objects);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.lang = language;
		this.db = new RalbetecDatabaseHelper(context, lang);
	}

	private static class ViewHolder {
		TextView transactionId;
		TextView amount;
		RalbetecTextView time;
		RalbetecTextView type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		if (rowView == null) {
			rowView = inflater.inflate(R.layout.com_ralbetec_transaction_item,
					null);
			holder = new ViewHolder();
			holder.transactionId = (TextView) rowView
					.findViewById(R.id.com_ralbetec_transaction_id);
			holder.amount = (TextView) rowView
					.findViewById(R.id.com_ralbetec_transaction_amount);
			holder.time = (RalbetecTextView) rowView
					.findViewById(R.id.com_ralbetec_transaction_time);
			holder.type = (RalbetecTextView) rowView
					.findViewById(R.id.com_ralbetec_transaction_type);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		TransactionResult result = getItem(position);
		// The transaction ID is the only format argument here. The amount line below passes amount
		// then currency, so that format string's placeholders must follow that order.
		holder.transactionId.setText(String.format(Util.getTextString(context,
				lang, R.string.com_ralbetec_transaction_id, db),
				result.transactionId));
		// toUpperCase() uses the device's default locale, so a stored type such as "sms" shows as
		// "SMS".
		holder.type.setText(result.type.toUpperCase());
		holder.time.setText(result.time);
		holder.amount.setText(String.format(Util.getTextString(context, lang,
				R.string.com_ralbetec_transaction_amount_format, db),
				result.amount, result.currency));

		return rowView;
	}
}
