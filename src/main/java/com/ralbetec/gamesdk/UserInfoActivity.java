/*
 * UserInfoActivity shows the signed-in user's name and the app icon in a window sized like a
 * floating panel, with a two-tab pager and optional switch and logout buttons. Switching sends a
 * device check, lists the returned sessions, and saves and broadcasts the chosen one before
 * closing. Logout first asks for confirmation. If the unlink box is ticked, it removes the
 * account, sometimes after an update-info step, and then logs out. Either logout reply clears the
 * stored session, deletes the session file, opens UserActivity, broadcasts and finishes. Every
 * response listener uses the one progress-dialog field that onClick creates, so a click must come
 * before any listener runs.
 */
package com.ralbetec.gamesdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.callback.OnClickCallback;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.ErrorNotifier;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.core.RalbetecReceiver;
import com.ralbetec.gamesdk.fragment.TransactionLogFragment;
import com.ralbetec.gamesdk.fragment.UserInfoFragment;
import com.ralbetec.gamesdk.model.RalbetecSession;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.ralbetec.gamesdk.widget.AlertDialogManager;
import com.ralbetec.gamesdk.widget.RalbetecTextView;
import com.ralbetec.gamesdk.widget.vpi.TabPageIndicator;
import com.ralbetec.support.v4.app.RalbetecActivity;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentPagerAdapter;
import com.ralbetec.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the switch and logout buttons; onClick tells them apart by
 * view id.
 */
public class UserInfoActivity extends RalbetecActivity implements View.OnClickListener {

    /**
     * Logger tag taken from the runtime class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private ImageView appIcon;
    private RalbetecTextView textUsername, btnSwitch, btnLogout;

    private RalbetecPreferenceHelper preferenceHelper;
    private RalbetecNetworkHelper networkHelper;
    /**
     * Recreated on every button click and shared by all response listeners, which show or dismiss
     * whichever instance is current.
     */
    private ProgressDialog dialog;
    private RalbetecLogger logger;
    private String lang;

    /**
     * Kept so the item-click handler inside the selection dialog can dismiss that dialog before
     * finishing; the local builder named alert in onClick shadows it.
     */
    private AlertDialog alert;
    /**
     * Read from the starting intent and passed on to the selection dialog, the first pager
     * fragment and UserActivity; it is null if the extra is absent.
     */
    private ArrayList<String> loginMethods;
    private Context mContext;
    private RalbetecDatabaseHelper db;
    private boolean isShowFuntionButtons = false;
    /**
     * When null or empty, every analytics screen-view and event call in this class is skipped.
     */
    private String gaId;
    private String accessToken;
    private LoginReceiver receiver;
    /**
     * Only "phone" and "tablet10" are matched by name; any other value falls into the third
     * window-size branch.
     */
    private String deviceType;
    private DisplayMetrics displaymetrics;
    private int screenWidth;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registered before the UI is built so a later login success closes this screen; onDestroy
        // unregisters it.
        receiver = new LoginReceiver();
        IntentFilter filter = new IntentFilter("com.ralbetec.login.success");
        registerReceiver(receiver, filter);
        
        // NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it, and
        // WATCH_OUTSIDE_TOUCH still reports those touches to this window as outside events.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        
        deviceType = Util.detectDeviceType(this);
        
        displaymetrics = new DisplayMetrics();
        // Screen size in pixels is read once here; onConfigurationChanged reads it again after a
        // rotation.
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        
        setContentView(R.layout.com_ralbetec_activity_user_info);
        
        // Window size depends on orientation and device type, with integer division. For example,
        // a 1080x1920 portrait phone gets WRAP_CONTENT by 1280 (1920*2/3), and a portrait
        // "tablet10" at 1200x1920 gets 600x640.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	if (TextUtils.equals(deviceType, "phone")) {
        		getWindow().setLayout(LayoutParams.WRAP_CONTENT, screenHeight * 2 / 3);
        	} else if (TextUtils.equals(deviceType, "tablet10")) {
				getWindow().setLayout(screenWidth / 2, screenHeight / 3);
			} else {
				getWindow().setLayout(screenWidth * 2 / 3, screenHeight / 2);
			}
        } else {
        	if (TextUtils.equals(deviceType, "phone")) {
        		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        	} else if (TextUtils.equals(deviceType, "tablet10")) {
				getWindow().setLayout(screenWidth / 3, screenHeight / 2);
			} else {
				getWindow().setLayout(screenWidth / 3, screenHeight * 2 / 3);
			}
        }
        
        mContext = this;
        logger = new RalbetecLogger(mContext);
        // The preference helper is a singleton initialised with this context; the stored language
        // it returns picks the localized texts from the database helper.
        preferenceHelper = RalbetecPreferenceHelper.getInstance().init(mContext);
        lang = preferenceHelper.getLang();
        db = new RalbetecDatabaseHelper(mContext, lang);
        loginMethods = getIntent().getStringArrayListExtra("com.ralbetec.gamesdk.login.methods");

        appIcon = (ImageView) findViewById(R.id.com_ralbetec_img_app_icon);
        textUsername = (RalbetecTextView) findViewById(R.id.com_ralbetec_text_username);
        btnSwitch = (RalbetecTextView) findViewById(R.id.com_ralbetec_btn_switch);
        // Button labels are resolved through Util.getTextString with the stored language and
        // database rather than set straight from resources.
        btnSwitch.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_switch, db));
        btnLogout = (RalbetecTextView) findViewById(R.id.com_ralbetec_btn_logout);
        btnLogout.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_logout, db));

        appIcon.setImageDrawable(Util.getAppIcon(this));
        isShowFuntionButtons = getIntent().getBooleanExtra("show_button", false);
        // INVISIBLE hides the buttons but keeps their layout space, so the panel's size does not
        // change.
        if (!isShowFuntionButtons) {
        	btnSwitch.setVisibility(View.INVISIBLE);
        	btnLogout.setVisibility(View.INVISIBLE);
        } else {
        	btnSwitch.setVisibility(View.VISIBLE);
        	btnLogout.setVisibility(View.VISIBLE);
        }
        // The token is read once at creation, and every later logout, remove and update request
        // uses this value.
        accessToken = preferenceHelper.getAccessToken();
        gaId = preferenceHelper.getGaId();
        networkHelper = RalbetecNetworkHelper.getInstance().init(this, preferenceHelper.getApiKey(), preferenceHelper.getSandboxApiKey());
        if (!TextUtils.isEmpty(gaId)) {
            networkHelper.sendGaScreenView(gaId, getClass().getSimpleName());
        }
        
        textUsername.setText(preferenceHelper.getUserName());
        btnLogout.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        
        // The pager is set up with the adapter before the tab indicator is bound to it, and the
        // indicator shows the adapter's page titles.
        FragmentPagerAdapter adapter = new RalbetecPagerAdapter(getSupportFragmentManager());
        
        ViewPager pager = (ViewPager) findViewById(R.id.com_ralbetec_pager);
        pager.setAdapter(adapter);
        
        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.com_ralbetec_indicator);
        indicator.setViewPager(pager);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, not just the first creation.
		Util.activeFacebookAds(this);
	}

	@Override
    public void onClick(View v) {
        int viewId = v.getId();
        // A fresh progress dialog replaces the field on each click, even for logout, where it is
        // shown only later from the confirmation dialog or a response.
        dialog = new ProgressDialog(this);
        dialog.setMessage(Util.getTextString(mContext, lang, R.string.com_ralbetec_loading, db));
        if (viewId == R.id.com_ralbetec_btn_switch) {
            dialog.show();
            networkHelper.checkDevice(switchSuccessListener(), switchErrorListener());
            if (!TextUtils.isEmpty(gaId)) {
                networkHelper.sendGaEvent(gaId, "switch account");
            }
        } else if (viewId == R.id.com_ralbetec_btn_logout) {
            if (!TextUtils.isEmpty(gaId)) {
                networkHelper.sendGaEvent(gaId, "logout");
            }
            
            // This local builder shadows the alert field, so the field still holds only the
            // switch-selection dialog.
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(Util.getTextString(mContext, lang, R.string.com_ralbetec_logout, db));
            
            View layout = LayoutInflater.from(mContext).inflate(R.layout.com_ralbetec_layout_confirm_logout, null);
            final CheckBox cb = (CheckBox) layout.findViewById(R.id.com_ralbetec_check_unlink);
            alert.setView(layout);
            
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With the unlink box ticked, the account is removed first through
					// removeAccount with 0 and no pending dialog, and logout follows from
					// removeSuccess. Otherwise the progress dialog is shown and logout is
					// requested directly.
					if (cb.isChecked()) {
						networkHelper.removeAccount(accessToken, 0, removeSuccess(null), removeError());
					} else {
						// Qualified with UserInfoActivity.this because the callback parameter
						// named dialog shadows the field.
						UserInfoActivity.this.dialog.show();
						networkHelper.logout(accessToken, logoutSuccess(), logoutError());
					}
				}
			});
            
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Here dialog is the confirmation dialog's own interface, not the
					// progress-dialog field.
					dialog.dismiss();
				}
			});
            alert.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Runs only when the activity handles configuration changes itself; otherwise the activity
    	// is recreated and onCreate sizes the window. It uses the same size table, keyed on the
    	// new orientation.
    	super.onConfigurationChanged(newConfig);
    	
		DisplayMetrics newDisplaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(newDisplaymetrics);
		
		screenWidth = newDisplaymetrics.widthPixels;
		screenHeight = newDisplaymetrics.heightPixels;
		
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (TextUtils.equals(deviceType, "phone")) {
	    		getWindow().setLayout(LayoutParams.WRAP_CONTENT, screenHeight * 2 / 3);
	    	} else if (TextUtils.equals(deviceType, "tablet10")) {
				getWindow().setLayout(screenWidth / 2, screenHeight / 3);
			} else {
				getWindow().setLayout(screenWidth * 2 / 3, screenHeight / 2);
			}
		} else {
			if (TextUtils.equals(deviceType, "phone")) {
	    		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	} else if (TextUtils.equals(deviceType, "tablet10")) {
				getWindow().setLayout(screenWidth / 3, screenHeight / 2);
			} else {
				getWindow().setLayout(screenWidth / 3, screenHeight * 2 / 3);
			}
		}
	}

	/**
	 * A switch needs status true and error_code 0. For example, status true with error_code 3
	 * shows a toast for code 3 and keeps this screen open.
	 */
	private Response.Listener<JSONObject> switchSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                logger.info(TAG, response.toString());
                dialog.dismiss();
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("error_code");
                    if (status && errorCode == 0) {
                        // throws if the response carries no data array
                        response.getJSONArray("data");
                        // Turns the check-device response into the session list shown in the
                        // selection dialog.
                        List<RalbetecSession> sessionList = JsonUtil.parseCheckDevice(response);
                        alert = AlertDialogManager.showUserSelectionDialog(mContext, loginMethods, true, sessionList, networkHelper, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                RalbetecSession user = (RalbetecSession) parent.getItemAtPosition(position);
                                // save session
                                preferenceHelper.saveSession(user);
                                Util.writeToFile(JsonUtil.createJsonStringFromUser(user),
                                		mContext.getPackageName(), "session.sdk");
                                // send msg to user
                                String msg = String.format(Util.getTextString(mContext, lang, R.string.com_ralbetec_switch_success, db), user.username);
                                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                                // send broadcast
                                Intent broadcast = new Intent("com.ralbetec.switch.success");
                                Bundle b = new Bundle();
                                b.putParcelable("com.ralbetec.gamesdk.user", user);
                                broadcast.putExtras(b);
                                // Setting the package limits delivery of the switch broadcast to
                                // receivers in this app's package.
                                broadcast.setPackage(mContext.getPackageName());
                                mContext.sendBroadcast(broadcast);
                                // close dialog
                                alert.dismiss();
                                finish();
                            }
                        });
                    } else {
                        ErrorNotifier.showToastError(mContext, errorCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Matches the registration in onCreate.
        unregisterReceiver(receiver);
    }

    /**
     * On a network failure for the device check, the progress dialog is dismissed and a fixed
     * localized error text is shown.
     */
    private Response.ErrorListener switchErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                error.printStackTrace();
                String msg = Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db);
                ErrorNotifier.showToastError(mContext, msg);
            }
        };
    }

    /**
     * Only status true signs out locally; status false shows an error toast and leaves the user
     * signed in on this screen.
     */
    private Response.Listener<JSONObject> logoutSuccess() {
    	return new Response.Listener<JSONObject>() {
    		@Override
    		public void onResponse(JSONObject response) {
    			logger.info(TAG, response.toString());
    			dialog.dismiss();
    			try {
    				boolean status = response.getBoolean("status");
    				if (status) {
    					String msg = Util.getTextString(mContext, lang, R.string.com_ralbetec_logout_success, db);
    					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    					// clear session
    					preferenceHelper.clear();
    					// Builds SDCARD_FOLDER + package + ".data/session.sdk"; for package
    					// com.example.game that is SDCARD_FOLDER +
    					// "com.example.game.data/session.sdk".
    					Util.deleteFile(Util.SDCARD_FOLDER + getPackageName() + ".data/" + "session.sdk");
    					// start UserActivity
    					Intent login = new Intent(mContext, UserActivity.class);
    					Bundle bundle = new Bundle();
    					// The same login methods are forwarded so UserActivity gets the list this
    					// screen was started with.
    					bundle.putStringArrayList("com.ralbetec.gamesdk.login.methods", loginMethods);
    					login.putExtras(bundle);
    					mContext.startActivity(login);
    					// send broadcast
    					Intent data = new Intent("com.ralbetec.logout.success");
    					mContext.sendBroadcast(data);
    					finish();
    				} else {
    					String errMsg = Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db);
    					ErrorNotifier.showToastError(mContext, errMsg);
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	};
    }

    /**
     * A failed logout request still runs the same local cleanup as a successful one, so the user
     * is always signed out locally.
     */
    private Response.ErrorListener logoutError() {
    	return new Response.ErrorListener() {
    		@Override
    		public void onErrorResponse(VolleyError error) {
    			dialog.dismiss();
    			error.printStackTrace();
    			// clear session
    			preferenceHelper.clear();
    			Util.deleteFile(Util.SDCARD_FOLDER + getPackageName() + ".data/" + "session.sdk");
    			// start UserActivity
    			Intent login = new Intent(mContext, UserActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putStringArrayList("com.ralbetec.gamesdk.login.methods", loginMethods);
    			login.putExtras(bundle);
    			mContext.startActivity(login);
    			// send broadcast
    			Intent data = new Intent("com.ralbetec.logout.success");
    			mContext.sendBroadcast(data);
    			finish();
    		}
    	};
    }
    
    /**
     * pendingDialog is the update-info dialog to close once a reply parses; it is null on the
     * first call from the logout confirmation. A reply with status true and code 0 leads to
     * logout, code 2 asks the user to update info first, and anything else shows the server
     * message.
     */
    private Response.Listener<JSONObject> removeSuccess(final Dialog pendingDialog) {
    	return new Response.Listener<JSONObject>() {
    		@Override
    		public void onResponse(JSONObject response) {
    			logger.info(TAG, response.toString());
    			try {
    				boolean status = response.getBoolean("status");
    				int errorCode = response.getInt("error_code");
    				if (status && errorCode == 0) {
    					// The progress dialog is shown again before logout because logoutSuccess
    					// and logoutError both dismiss it.
    					dialog.show();
    					networkHelper.logout(accessToken, logoutSuccess(), logoutError());
    				} else if (errorCode == 2) {
    					// Offers two choices: remove anyway, or update user info and then remove.
    					AlertDialogManager.showUpdateInfoBeforeRemove(mContext, new OnClickCallback() {
							@Override
							public void onRemoveClick(final Dialog pendingDialog) {
								dialog.show();
								// Retries removal with 1 instead of 0 and passes the update-info
								// dialog along to be closed when the reply arrives.
								networkHelper.removeAccount(accessToken, 1, removeSuccess(pendingDialog), removeError());
							}
							
							@Override
							public void onUpdateAndRemoveClick(String data, final Dialog pendingDialog) {
								dialog.show();
								// Sends the entered data as a user-info update; updateSuccess then
								// starts a removal with 0 again.
								networkHelper.updateUserInfo(accessToken, data, updateSuccess(pendingDialog), updateError());
							}
						}, lang);
    				} else {
    					String msg = response.getString("message");
    					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    				}
    				// Reached after any of the three branches once status and error_code parse, so
    				// the update-info dialog closes whatever the server answered.
    				if (pendingDialog != null)
    					pendingDialog.dismiss();
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	};
    }
    
    /**
     * A failed removal only hides the progress dialog and shows no message.
     */
    private Response.ErrorListener removeError() {
    	return new Response.ErrorListener() {
    		@Override
    		public void onErrorResponse(VolleyError error) {
    			dialog.dismiss();
    			error.printStackTrace();
    		}
    	};
    }
    
    /**
     * When status is true, removal is retried with 0 and the update-info dialog is closed now. The
     * server message is shown for both success and failure.
     */
    private Response.Listener<JSONObject> updateSuccess(final Dialog pendingDialog) {
    	return new Response.Listener<JSONObject>() {
    		@Override
    		public void onResponse(JSONObject response) {
    			logger.info(TAG, response.toString());
    			dialog.dismiss();
    			try {
    				boolean status = response.getBoolean("status");
    				if (status) {
    					networkHelper.removeAccount(accessToken, 0, removeSuccess(pendingDialog), removeError());
    					pendingDialog.dismiss();
    				}
    				String message = response.getString("message");
    				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    	};
    }
    
    /**
     * A failed update hides the progress dialog and shows the fixed localized error text.
     */
    private Response.ErrorListener updateError() {
    	return new Response.ErrorListener() {
    		@Override
    		public void onErrorResponse(VolleyError error) {
    			dialog.dismiss();
    			error.printStackTrace();
    			String msg = Util.getTextString(mContext, lang, R.string.com_ralbetec_payment_error, db);
                ErrorNotifier.showToastError(mContext, msg);
    		}
    	};
    }
    
    /**
     * getCount returns the title array's length (2). Position 0 builds a UserInfoFragment with the
     * login methods as arguments, and any other position builds a TransactionLogFragment.
     */
    private class RalbetecPagerAdapter extends FragmentPagerAdapter {
    	
    	/**
    	 * Titles are resolved once, when the adapter is built in onCreate, using the language read
    	 * there.
    	 */
    	private final String[] TITLE = new String[] { Util.getTextString(mContext, lang, R.string.com_ralbetec_user_info, db),
    			Util.getTextString(mContext, lang, R.string.com_ralbetec_transaction_log, db) };

    	public RalbetecPagerAdapter(FragmentManager fm) {
		    super(fm);
		}
    	
    	@Override
    	public Fragment getItem(int position) {
    		Fragment fragment = null;
    		if (position == 0) {
    			fragment = new UserInfoFragment();
    			Bundle data =new Bundle();
    			data.putStringArrayList("com.ralbetec.gamesdk.login.methods", loginMethods);
    			fragment.setArguments(data);
    		} else {
    			fragment = new TransactionLogFragment();
    		}
    		return fragment;
    	}
    	
    	@Override
    	public CharSequence getPageTitle(int position) {
    		// Upper-cased with the default locale before display.
    		return TITLE[position].toUpperCase();
    	}
    	
    	@Override
    	public int getCount() {
    		return TITLE.length;
    	}
    }
    
    /**
     * Only login success is acted on; the other callbacks are empty.
     */
    private class LoginReceiver extends RalbetecReceiver {

		@Override
		public void onLoginSuccess(RalbetecSession user) {
			// Closes this screen whenever the receiver reports a login success.
			UserInfoActivity.this.finish();
		}

		@Override
		public void onLogoutSuccess() {
		}

		@Override
		public void onSwitchAccountSuccess(RalbetecSession user) {
		}

		@Override
		public void onPaymentSuccess(TransactionResult paymentResult) {
		}

		@Override
		public void onLoginFail() {
		}

		@Override
		public void onUpdateUserInfo(String userId, String displayName) {
		}
    	
    }
}
