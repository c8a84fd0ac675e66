package com.ralbetec.gamesdk.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One e-wallet amount per row; the row layout's root is the TextView that shows it.
 */
public class EwalletItemAdapter extends ArrayAdapter<String> {

	public EwalletItemAdapter(Context context, int resource, List<String> amounts) {
		super(context, resource, amounts);
	}
}
