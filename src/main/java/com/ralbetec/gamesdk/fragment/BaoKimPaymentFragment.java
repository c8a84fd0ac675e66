/*
 * Lists e-wallet amounts passed in the arguments and, when one is tapped, hands it to
 * EwalletPaymentFragment.makePayment with the provider name "baokim". Every value, including
 * target, noticeUrl and both keys, comes from the arguments in initVariables and is passed through
 * unchanged. The back button pops the fragment back stack.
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

public class BaoKimPaymentFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView listView;
	private String lang;
	private RalbetecDatabaseHelper db;
	/**
	 * The adapter and onItemClick share this one list, so a tapped position indexes the same
	 * entries that are shown.
	 */
	List<String> amounts;
	private String state;
	private String target;
	private String noticeUrl;
	private String apiKey;
	private String sandboxApiKey;

	@Override
	protected void initVariables() {
		Bundle data = getArguments();
		lang = data.getString("lang");
		// The helper takes the argument language and supplies the localized titles in
		// onCreateView.
		db = new RalbetecDatabaseHelper(mContext, lang);
		amounts = data.getStringArrayList("amounts");
		state = data.getString("state");
		target = data.getString("target");
		noticeUrl = data.getString("noticeUrl");
		apiKey = data.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = data.getString("com.ralbetec.gamesdk.pref.sb_apikey");
	}

	@Override
	protected void initActions() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_ralbetec_nganluong_fragment, null);

		RalbetecTextView textPayVia = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_pay_via);
		RalbetecTextView textPayViaEW = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_pay_via_ewallet);
		
		textPayVia.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay_via, db));
		textPayViaEW.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_pay_via_bk, db));

		// The list has no header, unlike the bank screen, so list positions match indexes in
		// amounts directly.
		listView = (ListView) mParent.findViewById(R.id.com_ralbetec_list_amount);
		
		EwalletItemAdapter adapter = new EwalletItemAdapter(mContext,
				R.layout.com_ralbetec_amount_list_item, amounts);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
		
		ImageButton btnBack = (ImageButton) mParent
				.findViewById(R.id.com_ralbetec_btn_back);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		return mParent;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long arg3) {
		// The amount is passed as the string from the arguments, along with the shared request
		// values and the helper for localized messages.
		EwalletPaymentFragment.makePayment(this, "baokim", amounts.get(pos), state, target, noticeUrl,
				apiKey, sandboxApiKey, lang, db);
	}

}
