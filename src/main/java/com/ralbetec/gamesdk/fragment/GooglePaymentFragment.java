/*
 * Shows the Google Play in-app products passed in the arguments as a list and runs the billing
 * purchase flow for the row the user taps. initVariables binds the billing service, registers a
 * receiver for two actions, and reads arguments and preferences; onCreateView then builds one row
 * per product. A tap calls pay, which either consumes a token saved for that product and buys
 * again afterwards, or asks the service for a buy intent directly and starts it with request code
 * 1001. The purchase result comes back as a broadcast, which sends the purchase data and signature
 * to the server for confirmation, saves the purchase token and consumes it. mService is shared by
 * all of these paths and stays null until the service connects.
 */
package com.ralbetec.gamesdk.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ralbetec.gamesdk.model.AmountItemView;
import com.ralbetec.gamesdk.model.InAppPurchaseItem;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.ralbetec.gamesdk.widget.AlertDialogManager;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	
	private List<AmountItemView> listGPAmount = new ArrayList<AmountItemView>();
	private ListView listView;
	private AmountItemAdapter adapter;
	private RalbetecPreferenceHelper pref;
	private RalbetecDatabaseHelper db;
	private String gaId;
	private RalbetecNetworkHelper nwHelper;
	private RalbetecTextView textPayVia, textPayViaGP;
	private ImageButton btnBack;
	private RalbetecLogger logger;
	private final String TAG = getClass().getSimpleName();
	private List<RalbetecGameSDKConfig.GPItem> paymentList;
	
	private String lang, apiKey, sandboxApiKey, state, noticeUrl, target;
	private RalbetecGameSDKConfig.GameCurrency gameCurrency;
	
	private ProgressDialog dialog;
	private IInAppBillingService mService;
	
	@Override
	protected void initVariables() {
		// Binding is asynchronous, so mService is null until onServiceConnected runs; a tap before
		// that only logs an error in pay.
		mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE); 
		final IntentFilter intf = new IntentFilter();
		intf.addAction("com.ralbetec.gamesdk.gp");
		intf.addAction("com.ralbetec.gamesdk.closepayment");
		// The receiver handles the purchase-result action and the close action. It is unregistered
		// in onDetach, while the service is unbound in onDestroy.
		mContext.registerReceiver(gpPurchaseReceiver, intf);
		logger = new RalbetecLogger(mContext);
		pref = RalbetecPreferenceHelper.getInstance().init(mContext);
		
		lang = pref.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		Util.setLanguage(mContext, lang);
		gaId = pref.getGaId();
		
		Bundle data = getArguments();
		paymentList = data.getParcelableArrayList("com.ralbetec.gamesdk.payment.gp");
		apiKey = data.getString("com.ralbetec.gamesdk.pref.apikey");
		sandboxApiKey = data.getString("com.ralbetec.gamesdk.pref.sb_apikey");
		state = data.getString("state");
		noticeUrl = pref.getNoticeUrl();
		// The stored preference wins; the argument value is used only when the preference is
		// empty.
		if (TextUtils.isEmpty(noticeUrl))
			noticeUrl= data.getString("noticeUrl");
		// For example, user name "bob" with id 7 gives "username:bob|userid:7", which is sent with
		// every payment confirmation.
		target = "username:" + pref.getUserName() + "|userid:" + pref.getUserId();
		gameCurrency = (RalbetecGameSDKConfig.GameCurrency) data.getParcelable("icon");
		
		nwHelper = RalbetecNetworkHelper.getInstance().init(mContext, apiKey, sandboxApiKey);
		// Analytics calls throughout this class are made only when a GA id is stored.
		if (!TextUtils.isEmpty(gaId))
			nwHelper.sendGaScreenView(gaId, getClass().getSimpleName());
	}

	@Override
	protected void initActions() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_ralbetec_activity_google_play, null);
		listView = (ListView) mParent.findViewById(R.id.com_ralbetec_list_gp_amount);
		textPayVia = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_pay_via);
		textPayViaGP = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_pay_via_gp);
		textPayVia.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via, db));
		textPayViaGP.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_via_gp, db));
		adapter = new AmountItemAdapter(mContext, R.layout.com_ralbetec_sms_button, listGPAmount, gameCurrency, lang);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		btnBack = (ImageButton) mParent.findViewById(R.id.com_ralbetec_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// Each GPItem becomes one "gp" row. The item name is stored as the send number, which
		// onItemClick later passes as the second argument of InAppPurchaseItem.
		for (RalbetecGameSDKConfig.GPItem option : paymentList) {
			AmountItemView amountItem = new AmountItemView();
			amountItem.setVirtualAmount(option.gameCurrencyAmount);
			amountItem.setSendNumber(option.itemName);
			amountItem.setType("gp");
			amountItem.setCurrency(option.price);
			amountItem.setProductId(option.productId);
			listGPAmount.add(amountItem);
		}
		
		adapter.notifyDataSetChanged();
		
		// With no products, an error dialog is shown and its button pops this fragment.
		if (listGPAmount.size() == 0) {
			AlertDialogManager
			.showPositiveDialog(
					mContext,
					Util.getTextString(mContext, lang, R.string.com_ralbetec_error, db),
					Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_not_support_country, db),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
		return mParent;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AmountItemView item = (AmountItemView) parent.getItemAtPosition(position);
		if (!TextUtils.isEmpty(gaId))
			nwHelper.sendGaEvent(gaId, "Make google payment, productId: " + item.getProductId() + ", amount: " + item.getAmount());
		InAppPurchaseItem iapItem = new InAppPurchaseItem(item.getProductId(), item.getSendNumber());
		pay(iapItem);
	}
	
	/**
	 * Keeps mService in step with the binding so that pay and consumeItem can check it for null.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
				IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	
	/**
	 * A saved token means an earlier purchase of this product is recorded, so it is consumed first
	 * and the buy intent is requested in consumeItem's onPostExecute. Otherwise the buy intent is
	 * requested now with API version 3, type "inapp" and an empty developer payload.
	 */
	private void pay(InAppPurchaseItem skuItem) {
		if (mService == null) {
			logger.error(TAG, "Service is not binded");
			return;
		}
		
		String purchaseToken = pref.getPurchaseToken(skuItem.getProductId());
		Log.d(TAG, skuItem.getProductId() + ":" + purchaseToken);
		if (!TextUtils.isEmpty(purchaseToken))
		{
			Log.d(TAG, "consuming " + skuItem.getProductId() + ":" + purchaseToken);
			consumeItem(purchaseToken, true, skuItem.getProductId());
		}
		else
		{
			try {
				Log.d(TAG, "Buy item: " + skuItem.getProductId());
				Bundle responseBundle = 
						mService.getBuyIntent(3, 
						mContext.getPackageName(), skuItem.getProductId(), "inapp", "");
				
				PendingIntent pendingIntent = 
						responseBundle.getParcelable("BUY_INTENT");
				
				if (pendingIntent != null) {
					// The result goes to the host activity with request code 1001;
					// gpPurchaseReceiver accepts a result only when its REQ_CODE extra equals
					// 1001.
					getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(),
							Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), 
							Integer.valueOf(0).intValue());
				} else {
					logger.error(TAG, "PendingIntent = null");
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}
	
	private BroadcastReceiver gpPurchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other registered action, such as the close action, just pops this fragment.
			if (intent.getAction().equals("com.ralbetec.gamesdk.gp")) {
				if (intent.getExtras().getInt("REQ_CODE") == 1001) {
					// Receive responseCode from IAB
					// Check if user bought successfully
					int responseCode = getResponseCodeFromIntent(intent);
					if (responseCode == 0) {
						if(!TextUtils.isEmpty(gaId))
							nwHelper.sendGaEvent(gaId, "Make google payment success");
						
						String responseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
						Log.d(TAG, "responseData: " + responseData);
						String signature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
						// The dialog is stored in the field because confirmSuccess and
						// confirmError dismiss it when the server answers.
						dialog = new ProgressDialog(mContext);
						dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_loading, db));
						dialog.show();
						
						// Confirmation is asynchronous. Saving the token and consuming the
						// purchase below run straight away and do not wait for the server's
						// answer.
						nwHelper.confirmPayment("google", responseData, signature,
								state, target, noticeUrl, confirmSuccess(), confirmError());
						
						String purchaseToken = Util.getPurchaseToken(responseData);
						String productId = Util.getProductId(responseData);
						// The token is kept per product, so a later tap on the same product
						// consumes it before buying again.
						pref.savePurchaseToken(productId, purchaseToken);
						
						// Consume the purchase so the item can be bought again
						consumeItem(purchaseToken, false, "");
					}
					else 
					{
						// On a nonzero code, the code's name is toasted, the failure is logged to
						// analytics and the fragment closes.
						showResponseCode(responseCode);
						if(!TextUtils.isEmpty(gaId))
							nwHelper.sendGaEvent(gaId, "Make google payment fail");
						finish();
					}
				} else {
					if(!TextUtils.isEmpty(gaId))
						nwHelper.sendGaEvent(gaId, "Make google payment fail");
					finish();
				}
			}
			else {
				finish();
			}
		}
	};
	
	private Response.Listener<JSONObject> confirmSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				// The progress dialog is dismissed before parsing, so it also closes when the JSON
				// is malformed.
				dialog.dismiss();
				
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("error_code");
					
					// Success needs both status true and error_code 0, and then also
					// transaction.status true before the amount and transaction id are shown.
					if (status && errorCode == 0) {
						if(!TextUtils.isEmpty(gaId))
							nwHelper.sendGaEvent(gaId, "Confirm google payment success");
						
						boolean transStatus = response.getJSONObject(
								"transaction").getBoolean(
								"status");
						
						if (transStatus) {
							final TransactionResult result = JsonUtil.parseConfirmPayment(response);
							AlertDialogManager
							.showPositiveDialog(
									mContext,
									Util.getTextString(mContext, lang, R.string.com_ralbetec_congrats, db),
									String.format(Util.getTextString(mContext, lang, R.string.com_ralbetec_pay_success, db), String.valueOf(result.amount),
										result.transactionId),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											
											// setPackage limits the success broadcast to this
											// app's own package. Sending it only after the user
											// confirms the dialog also delays the fragment's
											// closing until then.
											Intent intent = new Intent("com.ralbetec.payment.success");
											Bundle bundle = new Bundle();
											bundle.putParcelable("com.ralbetec.gamesdk.payment.result", result);
											intent.putExtras(bundle);
											intent.setPackage(mContext.getPackageName());
											mContext.sendBroadcast(intent);
											finish();
										}
									});
						} else {
							ErrorNotifier.showToastError(
									mContext,
									Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db));
						}
					} else {
						// On a server-side failure, the error code is shown and the fragment stays
						// open. A missing "message" throws JSONException, which is caught below.
						ErrorNotifier.showToastError(mContext,
								errorCode);
						if(!TextUtils.isEmpty(gaId))
							nwHelper.sendGaEvent(gaId, "Confirm google payment fail " + response.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Runs consumePurchase off the main thread. When rebuy is true, a loading dialog is shown, and
	 * once consumption finishes a new buy intent for productId is started with the same request
	 * code 1001.
	 */
	private void consumeItem(final String purchaseToken, final boolean rebuy, final String productId)
	{
		new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog loading;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loading = new ProgressDialog(mContext);
				loading.setMessage(mContext.getString(R.string.com_ralbetec_loading));
				if (rebuy)
					loading.show();
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// The consume result code is not checked here, so the buy intent is requested
				// again even if consumption failed.
				if (rebuy)
				{
					loading.dismiss();
					
					try {
						Log.d(TAG, "re-Buy item: " + productId);
						Bundle responseBundle = 
								mService.getBuyIntent(3, 
								mContext.getPackageName(), productId, "inapp", "");
						
						PendingIntent pendingIntent = 
								responseBundle.getParcelable("BUY_INTENT");
						
						if (pendingIntent != null) {
							getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
									1001, new Intent(), 
									Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), 
									Integer.valueOf(0).intValue());
						} else {
							logger.error(TAG, "PendingIntent = null");
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (IntentSender.SendIntentException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			protected Integer doInBackground(Void... arg0) {
				// A RemoteException leaves the result at 0, the same value a successful consume
				// returns.
				int response = 0;
				try {
					response = mService.consumePurchase(3,
							mContext.getPackageName(), purchaseToken);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				return response;
			}
		}.execute();
	}
	
	private Response.ErrorListener confirmError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error, only the dialog is dismissed; the user sees no message and
				// the fragment stays open.
				dialog.dismiss();
				error.printStackTrace();
			}
		};
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mServiceConn is assigned when the field is created, so this check is always true and
		// unbindService always runs.
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mContext.unregisterReceiver(gpPurchaseReceiver);
	}
	
	/**
	 * Maps billing response codes to their names for a short toast. For example, 1 gives
	 * USER_CANCELED, while codes not listed, such as 2, give an empty toast.
	 */
	private void showResponseCode(int responseCode) {
		String responseMsg = "";
		switch (responseCode) {
		case 1:
			responseMsg = "BILLING_RESPONSE_RESULT_USER_CANCELED";
			break;
		case 3:
			responseMsg = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
			break;
		case 4:
			responseMsg = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
			break;
		case 5:
			responseMsg = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
			break;
		case 6:
			responseMsg = "BILLING_RESPONSE_RESULT_ERROR";
			break;
		case 7:
			responseMsg = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
			break;
		case 8:
			responseMsg = "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED";
			break;

		default:
			break;
		}

		Toast.makeText(mContext, responseMsg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The extra may arrive as an Integer or a Long. A Long 7 becomes int 7, null counts as success
	 * (0), and any other type throws a RuntimeException.
	 */
	private int getResponseCodeFromIntent(Intent i) {
		Object responseCode = i.getExtras().get("RESPONSE_CODE");

		if (responseCode == null) {
			Log.e("IAB", "Intent with no response code, assuming OK (known issue)");
			return 0;
		} else if (responseCode instanceof Integer) {
			return ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			return (int) ((Long) responseCode).longValue();
		} else {
			Log.e("IAB", "Unexpected type for intent response code.");
			Log.e("IAB", responseCode.getClass().getName());
			throw new RuntimeException(
					"Unexpected type for intent response code: " + responseCode
							.getClass().getName());
		}
	}

	/**
	 * Closes by popping the fragment back stack, which leaves the host activity running.
	 */
	private void finish() {
		getFragmentManager().popBackStack();
	}
}
