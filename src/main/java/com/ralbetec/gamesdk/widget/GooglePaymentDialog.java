/*
 * Lists in-app products taken from the payment list in the extras and runs a billing purchase for
 * the one the user taps. The constructor binds the billing service and registers a broadcast
 * receiver, and dismissing the dialog unbinds and unregisters both. A tap goes to pay, which
 * either consumes a stored purchase token first and rebuys in consumeItem, or starts the buy flow
 * with request code 1001. The purchase result returns as a broadcast; its data is sent to the
 * server for confirmation while the purchase is consumed, and confirmSuccess shows the outcome and
 * rebroadcasts the transaction result.
 */
package com.ralbetec.gamesdk.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.adapter.AmountItemAdapter;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecGameSDKConfig;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.core.BaseDialog;
import com.ralbetec.gamesdk.model.AmountItemView;
import com.ralbetec.gamesdk.model.InAppPurchaseItem;
import com.ralbetec.gamesdk.model.TransactionResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentDialog extends BaseDialog implements AdapterView.OnItemClickListener {
	private Activity mContext;
	private Bundle extras;
	private ListView listView;
	private List<AmountItemView> listGPAmount = new ArrayList<AmountItemView>();
	private AmountItemAdapter adapter;
	private RalbetecTextView textPayVia;
	private RalbetecTextView textPayViaGP;
	private ImageButton btnBack;
	private String apiKey;
	private String sandboxApiKey;
	private String state;
	private String target;
	private String lang;
	private String noticeUrl;
	private String gaId;
	private RalbetecGameSDKConfig.GameCurrency gameCurrency;
	private List<RalbetecGameSDKConfig.GPItem> paymentList;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; pay checks it before any
	 * billing call.
	 */
	private IInAppBillingService mService;
	/**
	 * Created fresh in the receiver just before each confirmation request and dismissed by
	 * whichever confirm listener answers.
	 */
	private ProgressDialog dialog;
	private RalbetecNetworkHelper nwHelper;
	private RalbetecPreferenceHelper pref;
	private RalbetecDatabaseHelper db;
	private RalbetecLogger logger;
	private final String TAG = getClass().getSimpleName();

	public GooglePaymentDialog(Context context, Activity activity, Bundle b) {
		super(context);
		this.mContext = activity;
		this.extras = b;
		setContentView(R.layout.com_ralbetec_activity_google_play);
		initVariables();
		createViews();
		// Reverses the bind and register done in initVariables, so each dialog pairs one of each
		// with this dismiss.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mServiceConn != null) {
					mContext.unbindService(mServiceConn);
				}
				mContext.unregisterReceiver(gpPurchaseReceiver);
			}
		});
	}

	private void initVariables() {
		// Binding is asynchronous, so mService stays null until the connection callback fires and
		// a tap before then only logs an error.
		mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn,
				Context.BIND_AUTO_CREATE);
		// The purchase result reaches this dialog only through this receiver, which
		// gpPurchaseReceiver handles.
		mContext.registerReceiver(gpPurchaseReceiver, new IntentFilter("com.ralbetec.gamesdk.gp"));
		logger = new RalbetecLogger(mContext);
		pref = RalbetecPreferenceHelper.getInstance().init(mContext);
		lang = pref.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		Util.setLanguage(mContext, lang);
		gaId = pref.getGaId();
		paymentList = extras.getParcelableArrayList("com.ralbetec.gamesdk.payment.gp");
		apiKey = extras.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = extras.getString("com.ralbetec.gamesdk.pref.sb_apikey");
		state = extras.getString("state");
		noticeUrl = pref.getNoticeUrl();
		// The notice URL stored in preferences wins; the extras value is only a fallback when it
		// is empty.
		if (TextUtils.isEmpty(noticeUrl)) {
			noticeUrl = extras.getString("noticeUrl");
		}
		// Builds the target sent with each confirmation, for example "username:u1|userid:42".
		target = "username:" + pref.getUserName() + "|" + "userid:" + pref.getUserId();
		gameCurrency = (RalbetecGameSDKConfig.GameCurrency) extras.getParcelable("icon");
		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey, sandboxApiKey);
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaScreenView(gaId, getClass().getSimpleName());
		}
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	private void createViews() {
		listView = (ListView) findViewById(R.id.com_ralbetec_list_gp_amount);
		textPayVia = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_pay_via);
		textPayViaGP = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_pay_via_gp);
		textPayVia.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via, db));
		textPayViaGP.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via_gp, db));
		adapter = new AmountItemAdapter(mContext, R.layout.com_ralbetec_sms_button, listGPAmount, gameCurrency, lang);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		btnBack = (ImageButton) findViewById(R.id.com_ralbetec_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Each GPItem becomes one row; its itemName is stored as the send number and its price as
		// the currency, and onItemClick reads these back.
		for (RalbetecGameSDKConfig.GPItem option : paymentList) {
			AmountItemView item = new AmountItemView();
			item.setVirtualAmount(option.gameCurrencyAmount);
			item.setSendNumber(option.itemName);
			item.setType("gp");
			item.setCurrency(option.price);
			item.setProductId(option.productId);
			listGPAmount.add(item);
		}
		adapter.notifyDataSetChanged();
		// An empty payment list means nothing can be bought, so an error dialog is shown whose
		// button closes this dialog.
		if (listGPAmount.size() == 0) {
			AlertDialogManager.showPositiveDialog(mContext,
					Util.getTextString(mContext, lang, R.string.com_ralbetec_error, db),
					Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_not_support_country, db),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The send number holds the item name set in createViews and is passed on as the purchase
		// item's name.
		AmountItemView item = (AmountItemView) parent.getItemAtPosition(position);
		if (!TextUtils.isEmpty(gaId)) {
			nwHelper.sendGaEvent(gaId, "Make google payment, productId: " + item.getProductId() + ", amount: "
					+ item.getAmount());
		}
		InAppPurchaseItem iap = new InAppPurchaseItem(item.getProductId(), item.getSendNumber());
		pay(iap);
	}

	private void pay(InAppPurchaseItem item) {
		if (mService == null)
			logger.error(TAG, "Service is not binded");
		else {
			// A saved token means an earlier purchase of this product was recorded, so it is
			// consumed first with rebuy set, and the buy flow starts only after that finishes.
			String purchaseToken = pref.getPurchaseToken(item.getProductId());
			Log.d(TAG, item.getProductId() + ":" + purchaseToken);
			if (!TextUtils.isEmpty(purchaseToken)) {
				Log.d(TAG, "consuming " + item.getProductId() + ":" + purchaseToken);
				consumeItem(purchaseToken, true, item.getProductId());
			} else {
				try {
					Log.d(TAG, "Buy item: " + item.getProductId());
					// Uses billing API version 3, the "inapp" item type and an empty developer
					// payload.
					Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), item.getProductId(),
							"inapp", "");
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// Request code 1001 is the value the receiver checks to accept the result as a
					// purchase.
					if (pendingIntent != null)
						mContext.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
					else
						logger.error(TAG, "PendingIntent = null");
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Response.Listener<JSONObject> confirmSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				logger.info(TAG, response.toString());
				// The field was set by the receiver before confirmPayment was called, so it exists
				// by the time this runs.
				dialog.dismiss();
				try {
					boolean status = response.getBoolean("status");
					final int errorCode = response.getInt("error_code");
					// Both a true status and an error_code of 0 are needed; anything else passes
					// the code to ErrorNotifier.
					if (status && errorCode == 0) {
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Confirm google payment success");
						}
						// The server can accept the request yet report a failed transaction, which
						// only shows a toast.
						boolean transStatus = response.getJSONObject("transaction").getBoolean("status");
						if (transStatus) {
							final TransactionResult result = JsonUtil.parseConfirmPayment(response);
							AlertDialogManager.showPositiveDialog(mContext,
									Util.getTextString(mContext, lang, R.string.com_ralbetec_congrats, db), String.format(
											Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_success, db),
											String.valueOf(result.amount), result.transactionId),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// This dialog is the alert's own parameter, which
											// hides the progress field; dismiss() below closes the
											// payment dialog after the broadcast.
											dialog.dismiss();
											// send payment result
											Intent data = new Intent("com.ralbetec.payment.success");
											Bundle b = new Bundle();
											b.putParcelable("com.ralbetec.gamesdk.payment.result", result);
											data.putExtras(b);
											// Limits the success broadcast to this app's own
											// package.
											data.setPackage(mContext.getPackageName());
											mContext.sendBroadcast(data);
											dismiss();
										}
									});
						} else {
							ErrorNotifier.showToastError(mContext,
									Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db));
						}
					} else {
						ErrorNotifier.showToastError(mContext, errorCode);
						if (!TextUtils.isEmpty(gaId)) {
							nwHelper.sendGaEvent(gaId, "Confirm google payment fail " + response.getString("message"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener confirmError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure only hides the progress dialog and shows no message to the
				// user.
				dialog.dismiss();
				error.printStackTrace();
			}
		};
	}

	private BroadcastReceiver gpPurchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			// Assumes the broadcast always carries extras, since getExtras is used without a
			// check.
			int reqCode = data.getExtras().getInt("REQ_CODE");
			Log.d(TAG, "onActivityResult reqCode = " + reqCode);
			if (reqCode == 1001) {
				int responseCode = getResponseCodeFromIntent(data);
				// 0 means the purchase went through; getResponseCodeFromIntent also returns 0 when
				// the code is missing.
				if (responseCode == 0) {
					if (!TextUtils.isEmpty(gaId)) {
						nwHelper.sendGaEvent(gaId, "Make google payment success");
					}
					String responseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					Log.d(TAG, "responseData: " + responseData);
					String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					dialog = new ProgressDialog(mContext);
					dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_loading, db));
					dialog.show();
					// Confirmation runs asynchronously through the listeners, so the consume below
					// starts without waiting for the server.
					nwHelper.confirmPayment("google", responseData, signature, state, target,
							noticeUrl, confirmSuccess(), confirmError());
					// consume item
					String purchaseToken = Util.getPurchaseToken(responseData);
					String productId = Util.getProductId(responseData);
					// Saving the token makes a later pay for this product take the
					// consume-then-rebuy path.
					pref.savePurchaseToken(productId, purchaseToken);
					// With rebuy false no spinner is shown and no new buy flow starts after
					// consuming.
					consumeItem(purchaseToken, false, "");
				} else {
					// Shows the billing code's name and closes the dialog on any non-zero code.
					showResponseCode(responseCode);
					if (!TextUtils.isEmpty(gaId)) {
						nwHelper.sendGaEvent(gaId, "Make google payment fail");
					}
					dismiss();
				}
			} else {
				// Any other request code is also treated as a failed payment and closes the
				// dialog.
				if (!TextUtils.isEmpty(gaId)) {
					nwHelper.sendGaEvent(gaId, "Make google payment fail");
				}
				dismiss();
			}
		}
	};

	/**
	 * Calls consumePurchase off the main thread; only when rebuy is true does onPostExecute show a
	 * spinner and start a new buy flow for productId.
	 */
	private void consumeItem(final String purchaseToken, final boolean rebuy, final String productId) {
		new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog loading;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loading = new ProgressDialog(mContext);
				loading.setMessage(mContext.getString(R.string.com_ralbetec_loading));
				// Only the rebuy path shows progress; the post-purchase consume stays silent.
				if (rebuy)
					loading.show();
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (rebuy) {
					loading.dismiss();
					try {
						Log.d(TAG, "re-Buy item: " + productId);
						// Runs the same buy call as pay, whatever the consume call returned.
						Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), productId,
								"inapp", "");
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						if (pendingIntent != null)
							mContext.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0,
									0, 0);
						else
							logger.error(TAG, "PendingIntent = null");
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// Stays 0 when the remote call throws, and the result is not checked afterwards.
				int response = 0;
				try {
					response = mService.consumePurchase(3, mContext.getPackageName(), purchaseToken);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return response;
			}
		}.execute();
	}

	/**
	 * Maps billing codes 1 and 3 to 8 to their names; any other code leaves the message empty and
	 * the empty toast is still shown.
	 */
	private void showResponseCode(int resCode) {
		String msg = "";
		switch (resCode) {
		case 1:
			msg = "BILLING_RESPONSE_RESULT_USER_CANCELED";
			break;
		case 3:
			msg = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
			break;
		case 4:
			msg = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
			break;
		case 5:
			msg = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
			break;
		case 6:
			msg = "BILLING_RESPONSE_RESULT_ERROR";
			break;
		case 7:
			msg = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
			break;
		case 8:
			msg = "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED";
			break;
		default:
			break;
		}
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The extra may arrive as Integer or Long; a Long is narrowed to int, and any other type
	 * throws after logging its class.
	 */
	private int getResponseCodeFromIntent(Intent i) {
		Object respCode = i.getExtras().get("RESPONSE_CODE");
		if (respCode == null) {
			Log.e("IAB", "Intent with no response code, assuming OK (known issue)");
			return 0;
		} else if (respCode instanceof Integer)
			return (Integer) respCode;
		else if (respCode instanceof Long)
			return (int) ((Long) respCode).longValue();
		else {
			Log.e("IAB", "Unexpected type for intent response code.");
			Log.e("IAB", respCode.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: " + respCode.getClass().getName());
		}
	}
}
