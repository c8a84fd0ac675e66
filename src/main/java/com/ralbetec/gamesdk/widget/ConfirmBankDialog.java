/*
 * Shows a bank-payment confirmation dialog from a Bundle carrying a BankPaymentResult, an option
 * number, a shortUrl flag and API keys. The constructor inflates the layout. initVariables then
 * reads the bundle and picks one bank URL, and createViews either shortens that URL for use on
 * another device or opens it through an ACTION_VIEW intent on this one. The confirm button asks
 * the network helper for the transaction status; on success a positive dialog appears, and tapping
 * it sends a package-scoped broadcast with the TransactionResult and closes this dialog. Analytics
 * calls run only when a GA id is stored.
 */
package com.ralbetec.gamesdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.callback.ShortenUrlCallback;
import com.ralbetec.gamesdk.callback.TransactionStatusCallback;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.core.BaseDialog;
import com.ralbetec.gamesdk.model.BankPaymentResult;
import com.ralbetec.gamesdk.model.TransactionResult;

public class ConfirmBankDialog extends BaseDialog implements View.OnClickListener {

	private Context mContext;
	private Bundle bundle;
	private BankPaymentResult data;
	private String bankUrl;
	private RalbetecNetworkHelper nwHelper;
	private RalbetecDatabaseHelper db;
	private String lang;
	private RalbetecPreferenceHelper pref;
	private RalbetecTextView textUrl, textShortUrl, textConfirm;
	private boolean isShortUrl;
	private String gaId;
	private String apiKey;
	private String sandboxApiKey;

	/**
	 * Order matters: setContentView must come before createViews so findViewById finds the views,
	 * and initVariables must come before createViews so bankUrl, lang, db and nwHelper are set.
	 */
	public ConfirmBankDialog(Context context, Bundle b) {
		super(context);
		this.mContext = context;
		this.bundle = b;
		setContentView(R.layout.com_ralbetec_activity_confirm_bank);
		initVariables();
		createViews();
	}

	private void initVariables() {
		this.pref = RalbetecPreferenceHelper.getInstance().init(mContext);
		this.lang = pref.getLang();
		this.db = new RalbetecDatabaseHelper(mContext, lang);
		Util.setLanguage(mContext, lang);
		this.gaId = pref.getGaId();

		// Precondition: the bundle must hold a BankPaymentResult under "bankResult", and
		// bankOptions needs a second entry whenever the first entry does not match the wanted
		// bank.
		data = (BankPaymentResult) bundle.getParcelable("bankResult");
		isShortUrl = bundle.getBoolean("shortUrl");
		apiKey = bundle.getString("api_key");
		sandboxApiKey = bundle.getString("sandbox_api_key");
		this.nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey, sandboxApiKey);

		// Option 1 selects the "smartlink" entry; any other value, including 0 when the key is
		// absent, selects "onepay". The match ignores case and only looks at indexes 0 and 1, for
		// example options [onepay, smartlink] with opt 1 fails at index 0 and takes index 1's url.
		int opt = bundle.getInt("option");
		if (opt == 1) {
			if (data.bankOptions.get(0).bank.equalsIgnoreCase("smartlink"))
				bankUrl = data.bankOptions.get(0).url;
			else
				bankUrl = data.bankOptions.get(1).url;
		} else {
			if (data.bankOptions.get(0).bank.equalsIgnoreCase("onepay"))
				bankUrl = data.bankOptions.get(0).url;
			else
				bankUrl = data.bankOptions.get(1).url;
		}
	}

	private void createViews() {
		Button btnConfirm = (Button) findViewById(R.id.com_ralbetec_btn_confirm_bank);
		textUrl = (RalbetecTextView) findViewById(R.id.com_ralbetec_short_url);
		textShortUrl = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_short_url);
		textConfirm = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_bank_confirm);

		btnConfirm.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_confirm, db));
		textShortUrl.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_short_url, db));
		textConfirm.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_bank_confirm_text, db));

		btnConfirm.setOnClickListener(this);

		// With isShortUrl the user pays on another device, so the link is shown shortened instead
		// of opened here.
		if (isShortUrl) {
			if (!TextUtils.isEmpty(gaId))
				nwHelper.sendGaScreenView(gaId, this.getClass().getSimpleName() + " on other device");

			textUrl.setVisibility(View.VISIBLE);
			textShortUrl.setVisibility(View.VISIBLE);
			// Only a successful shortening changes textUrl; the error callback leaves it as the
			// layout set it.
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
			if (!TextUtils.isEmpty(gaId))
				nwHelper.sendGaScreenView(gaId, this.getClass().getSimpleName() + " on current device");

			textUrl.setVisibility(View.GONE);
			textShortUrl.setVisibility(View.GONE);
			// The bank page opens from the dialog's context while the dialog stays up, so the user
			// can return and press confirm.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(bankUrl));
			mContext.startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.com_ralbetec_btn_confirm_bank) {
			if (!TextUtils.isEmpty(gaId))
				nwHelper.sendGaEvent(gaId, "Confirm bank payment");

			// Each press starts a new status check for the bundle's transactionId, so after an
			// error the user can press confirm again.
			nwHelper.checkTransactionStatus(data.transactionId, new TransactionStatusCallback() {

				@Override
				public void onTransactionSuccess(final TransactionResult result) {
					if (!TextUtils.isEmpty(gaId))
						nwHelper.sendGaEvent(gaId, "Bank payment success");

					AlertDialogManager.showPositiveDialog(mContext,
							Util.getTextString(mContext, lang, R.string.com_ralbetec_congrats, db),
							String.format(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_success, db),
									String.valueOf(result.amount), result.transactionId),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									// This local Intent shadows the data field; setPackage limits
									// the broadcast to receivers in this app's own package.
									Intent data = new Intent("com.ralbetec.payment.success");
									Bundle b = new Bundle();
									b.putParcelable("com.ralbetec.gamesdk.payment.result", result);
									data.putExtras(b);
									data.setPackage(mContext.getPackageName());
									mContext.sendBroadcast(data);
									// DialogInterface.OnClickListener has no dismiss method, so
									// this call closes the enclosing ConfirmBankDialog after the
									// alert itself was dismissed.
									dismiss();
								}
							});
				}

				@Override
				public void onTransactionError(String message) {
					// On error only a toast and an analytics event follow; the dialog stays open.
					ErrorNotifier.showToastError(mContext, message);

					if (!TextUtils.isEmpty(gaId))
						nwHelper.sendGaEvent(gaId, "Bank payment error " + message);
				}
			});
		}
	}

}
