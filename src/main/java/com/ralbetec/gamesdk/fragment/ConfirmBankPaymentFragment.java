/*
 * The last step of a bank payment. initVariables picks the bank page URL from the passed
 * BankPaymentResult according to the "option" argument. onCreateView then either shortens that URL
 * and shows it for use on another device, or opens it in a viewer on this device. The confirm
 * button asks the server for the transaction's status and hands the answer to paymentStatus. The
 * back key is intercepted, and the fragment is popped only after the user confirms.
 */
package com.ralbetec.gamesdk.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.callback.ShortenUrlCallback;
import com.ralbetec.gamesdk.callback.TransactionStatusCallback;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.model.BankPaymentResult;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.ralbetec.gamesdk.widget.AlertDialogManager;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

/**
 * Shows how to reach the bank page and lets the user confirm the payment when done.
 */
public class ConfirmBankPaymentFragment extends BaseFragment {

	private RalbetecNetworkHelper nwHelper;
	private RalbetecPreferenceHelper pref;
	private RalbetecDatabaseHelper db;
	private BankPaymentResult data;

	/**
	 * true shows a shortened URL to open elsewhere; false opens the bank page right away on this
	 * device.
	 */
	private boolean isShortUrl;

	private String bankUrl;
	private String apiKey;
	private String sandboxApiKey;
	private String lang;
	private String gaId;

	private RalbetecTextView textUrl;
	private RalbetecTextView textShortUrl;
	private RalbetecTextView textConfirm;

	@Override
	protected void initVariables() {
		pref = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = pref.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		Util.setLanguage(mContext, lang);
		gaId = pref.getGaId();

		Bundle bundle = getArguments();

		data = bundle
				.getParcelable("bankResult");

		isShortUrl = bundle.getBoolean("shortUrl");

		apiKey = bundle.getString("api_key");
		sandboxApiKey = bundle
				.getString("sandbox_api_key");

		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey,
				sandboxApiKey);

		// Bundle.getInt gives 0 for a missing key, so only an explicit 1 selects smartlink, and
		// every other value selects onepay.
		int opt = bundle.getInt("option");

		if (opt == 1) {
			// pick the smartlink url
			if (data.bankOptions.get(0).bank.equalsIgnoreCase("smartlink")) {
				bankUrl = data.bankOptions.get(0).url;
			} else {
				bankUrl = data.bankOptions.get(1).url;
			}
		} else {
			// pick the onepay url
			if (data.bankOptions.get(0).bank.equalsIgnoreCase("onepay")) {
				bankUrl = data.bankOptions.get(0).url;
			} else {
				bankUrl = data.bankOptions.get(1).url;
			}
		}
	}

	@Override
	protected void initActions() {

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_ralbetec_activity_confirm_bank,
				null);

		final Button btnConfirm = (Button) mParent
				.findViewById(R.id.com_ralbetec_btn_confirm_bank);
		textUrl = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_short_url);
		textShortUrl = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_short_url);
		textConfirm = (RalbetecTextView) mParent
				.findViewById(R.id.com_ralbetec_text_bank_confirm);

        btnConfirm.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_confirm, db));
		textShortUrl.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_short_url, db));
		textConfirm.setText(Util.getTextString(mContext, lang,
				R.string.com_ralbetec_bank_confirm_text, db));

		// Every press sends a new status check with a fresh callback, so repeated presses can give
		// repeated dialogs or toasts.
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "Confirm bank payment");
				}
				nwHelper.checkTransactionStatus(data.transactionId,
						paymentStatus(ConfirmBankPaymentFragment.this, nwHelper, gaId, lang, db, "Bank payment"));
			}
		});

		if (isShortUrl) {
			// show a short url of the bank page to open on another device
			if (!TextUtils.isEmpty(gaId)) {
				nwHelper.sendGaScreenView(gaId,
						getClass().getSimpleName() + " on other device");
			}
			textUrl.setVisibility(View.VISIBLE);
			textShortUrl.setVisibility(View.VISIBLE);
			// Shortening is asynchronous; textUrl is filled only on success. On error it keeps
			// whatever text the layout gave it.
			nwHelper.shortenUrl(bankUrl, new ShortenUrlCallback() {
				@Override
				public void success(String url) {
					textUrl.setText(url);
				}

				@Override
				public void error() {

				}
			});
		} else {
			// open the bank page on this device
			if (!TextUtils.isEmpty(gaId)) {
				nwHelper.sendGaScreenView(gaId,
						getClass().getSimpleName() + " on current device");
			}
			textUrl.setVisibility(View.GONE);
			textShortUrl.setVisibility(View.GONE);
			// The bank page opens as soon as the view is built, each time onCreateView runs with
			// isShortUrl false.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(bankUrl));
			startActivity(intent);
		}

		return mParent;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A view's key listener receives keys only while that view has focus. The view given here
		// is the fragment manager's wrapper around mParent; mParent, the layout's root, is
		// focusable in touch mode and takes the focus.
		mParent.requestFocus();
		mParent.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isDone = false;

				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// The key's down and up both come here: the down is consumed, the up asks.
					if (event.getAction() != KeyEvent.ACTION_UP) {
						return true;
					}
					AlertDialogManager.showButtonsDialog(mContext,
							Util.getTextString(mContext, lang,
									R.string.com_ralbetec_confirm_back, db),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
										int i) {
									switch (i) {
									case DialogInterface.BUTTON_NEGATIVE:
										dialogInterface.dismiss();
										break;

									case DialogInterface.BUTTON_POSITIVE:
										// Pops only this fragment; the payment activity stays
										// open.
										finish();
										break;

									default:
										break;
									}
								}
							});
					isDone = true;
				}
				return isDone;
			}
		});
	}

	/**
	 * The end of a payment paid on a page outside the app (bank, e-wallet): on success a congrats
	 * dialog whose OK sends the success broadcast and closes the payment screen; otherwise a toast
	 * of the server's message. payment names it in the analytics events.
	 */
	static TransactionStatusCallback paymentStatus(final BaseFragment fragment,
			final RalbetecNetworkHelper nwHelper, final String gaId, final String lang,
			final RalbetecDatabaseHelper db, final String payment) {
		// The context is taken from the fragment once, when the callback is built, and is used by
		// both outcomes.
		final Context mContext = fragment.mContext;
		return new TransactionStatusCallback() {
			@Override
			public void onTransactionSuccess(
					final TransactionResult result) {
				// The event name is built from payment; "Bank payment" gives "Bank payment
				// success".
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId,
							payment + " success");
				}
				AlertDialogManager.showPositiveDialog(
						mContext,
						Util.getTextString(mContext, lang,
								R.string.com_ralbetec_congrats,
								db),
						String.format(Util.getTextString(
								mContext, lang,
								R.string.com_ralbetec_pay_success,
								db), String
								.valueOf(result.amount),
								result.transactionId),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Same broadcast as the card flow: the action
								// "com.ralbetec.payment.success" with the result under
								// "com.ralbetec.gamesdk.payment.result".
								Intent data = new Intent(
										"com.ralbetec.payment.success");
								data.setPackage(mContext.getPackageName());
								Bundle bundle = new Bundle();
								bundle.putParcelable(
										"com.ralbetec.gamesdk.payment.result",
										result);
								data.putExtras(bundle);
								mContext.sendBroadcast(data);
								// Closes the activity hosting the fragment passed in, not just the
								// fragment.
								fragment.getActivity().finish();
							}
						});
			}

			@Override
			public void onTransactionError(
					final String message) {
				// A failed check only shows a toast, so the user stays on the screen and can
				// confirm again.
				ErrorNotifier.showToastError(mContext, message);
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId,
							payment + " error " + message);
				}
			}
		};
	}

	/**
	 * Pops this fragment off the back stack, as the back confirmation's positive button requires.
	 */
	private void finish() {
		getFragmentManager().popBackStack();
	}

}
