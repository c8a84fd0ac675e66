/*
 * Renders one price row per AmountItemView. The amount line uses a localized format chosen by the
 * item's type. The right side shows the virtual amount with the game's currency, either as a
 * coloured name or as an image loaded from a URL. The currency comes from the single GameCurrency
 * given at construction, so every row shows the same one.
 */
package com.ralbetec.gamesdk.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig;
import com.ralbetec.gamesdk.core.RalbetecVolley;
import com.ralbetec.gamesdk.model.AmountItemView;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import java.util.List;

public class AmountItemAdapter extends ArrayAdapter<AmountItemView> {
	private LayoutInflater inflater;
	/**
	 * Shared by all rows; type "STRING" means data is a display name, and any other type means
	 * data is an image URL.
	 */
	private RalbetecGameSDKConfig.GameCurrency gameCurrency;
	private Context context;
	private RalbetecDatabaseHelper db;

	private String lang;

	public AmountItemAdapter(Context context, int textViewResourceId,
			List<AmountItemView> objects,
			RalbetecGameSDKConfig.GameCurrency currency, String language) {
		super(context, textViewResourceId, objects);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.gameCurrency = currency;
		this.lang = language;
		// Opened for lang; Util.getTextString receives it with every format lookup in getView.
		this.db = new RalbetecDatabaseHelper(context, lang);
	}

	private static class ViewHolder {
		RalbetecTextView textAmount;
		RalbetecTextView textVirtualAmount;
		NetworkImageView virtualIcon;
		RalbetecTextView virtualCurrencyName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView = convertView;

		if (rowView == null) {
			rowView = inflater.inflate(R.layout.com_ralbetec_sms_button, null);
			holder = new ViewHolder();
			holder.textAmount = (RalbetecTextView) rowView
					.findViewById(R.id.com_ralbetec_text_amount);
			holder.textVirtualAmount = (RalbetecTextView) rowView
					.findViewById(R.id.com_ralbetec_text_virtual_amount);
			holder.virtualIcon = (NetworkImageView) rowView
					.findViewById(R.id.com_ralbetec_img_virtual_currency_icon);
			holder.virtualCurrencyName = (RalbetecTextView) rowView
					.findViewById(R.id.com_ralbetec_virtual_currency_name);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		AmountItemView item = getItem(position);

		// Types "sms" and "bank" cast the amount to int, so 9.99 prints as 9. "paypal" passes the
		// double unchanged, so its format string needs a floating-point conversion. "gp" shows the
		// send number and currency with no amount.
		if (TextUtils.equals(item.getType(), "sms")) {
			holder.textAmount.setText(String.format(Util.getTextString(context,
					lang, R.string.com_ralbetec_send_format, db), item
					.getSendNumber(), (int) item.getAmount(), item
					.getCurrency()));
		} else if (TextUtils.equals(item.getType(), "bank")) {
			holder.textAmount.setText(String.format(Util.getTextString(context,
					lang, R.string.com_ralbetec_bank_amount_format, db),
					(int) item.getAmount(), item.getCurrency()));
		} else if (TextUtils.equals(item.getType(), "paypal")) {
			holder.textAmount.setText(String.format(Util.getTextString(context,
					lang, R.string.com_ralbetec_paypal_amount_format, db),
					item.getAmount(), item.getCurrency()));
		} else if (TextUtils.equals(item.getType(), "gp")) {
			holder.textAmount.setText(String.format(Util.getTextString(context,
					lang, R.string.com_ralbetec_gp_amount_format, db),
					item.getSendNumber(), item.getCurrency()));
		}

		if (TextUtils.equals(gameCurrency.type, "STRING")) {
			// Each branch sets the visibility of both views, so a recycled row never keeps the
			// other mode showing.
			holder.virtualCurrencyName.setVisibility(View.VISIBLE);
			holder.virtualIcon.setVisibility(View.GONE);
			holder.virtualCurrencyName.setText(gameCurrency.data);
			holder.virtualCurrencyName
					.setTextColor(getContext().getResources().getColor(
							R.color.com_ralbetec_game_currency_color));
		} else {
			holder.virtualCurrencyName.setVisibility(View.GONE);
			holder.virtualIcon.setVisibility(View.VISIBLE);
			// The image is fetched through the shared RalbetecVolley image loader.
			holder.virtualIcon.setImageUrl(gameCurrency.data,
					RalbetecVolley.getImageLoader());
		}
		// Also truncated: a virtual amount of 150.7 is shown as "150".
		holder.textVirtualAmount
				.setText(String.valueOf((int) item.getVirtualAmount()));

		return rowView;
	}
}
