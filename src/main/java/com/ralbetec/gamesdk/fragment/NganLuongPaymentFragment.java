/*
 * Lists e-wallet amounts from the fragment arguments and passes the tapped amount to
 * EwalletPaymentFragment.makePayment with the method name "nganluong". initVariables copies the
 * language, amounts, state, target, notice URL and API keys from the arguments. onCreateView
 * relies on the lang, db and amounts fields set there to build the labels and the list.
 */
package com.ralbetec.gamesdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.adapter.EwalletItemAdapter;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import java.util.List;

public class NganLuongPaymentFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	List<String> amounts;
	private String lang, state, target, noticeUrl;
	private String apiKey, sandboxApiKey;
	private RalbetecDatabaseHelper db;

	@Override
	protected void initVariables() {
		Bundle data = getArguments();
		lang = data.getString("lang");
		db = new RalbetecDatabaseHelper(mContext, lang);
		// The same list backs the adapter and the position lookup in onItemClick, so row positions
		// and list indexes match.
		amounts = data.getStringArrayList("amounts");
		state = data.getString("state");
		target = data.getString("target");
		noticeUrl = data.getString("noticeUrl");
		apiKey = data.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = data.getString("com.ralbetec.gamesdk.pref.sb_apikey");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_ralbetec_nganluong_fragment,
				null);
		RalbetecTextView textPayVia = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_pay_via);
		RalbetecTextView textPayViaEW = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_pay_via_ewallet);
		
		textPayVia.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via, db));
		textPayViaEW.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via_nl, db));
		
		listView = (ListView) mParent.findViewById(R.id.com_ralbetec_list_amount);
		EwalletItemAdapter adapter = new EwalletItemAdapter(
				mContext, R.layout.com_ralbetec_amount_list_item, amounts);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		ImageButton btnBack = (ImageButton) mParent.findViewById(R.id.com_ralbetec_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back pops this fragment off the back stack without making a payment.
				getFragmentManager().popBackStack();
			}
		});

		return mParent;
	}

	@Override
	protected void initActions() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Everything needed for the request is forwarded unchanged from the arguments; only the
		// chosen amount comes from the tap.
		EwalletPaymentFragment.makePayment(this, "nganluong", amounts.get(pos), state, target, noticeUrl,
				apiKey, sandboxApiKey, lang, db);
	}

}
