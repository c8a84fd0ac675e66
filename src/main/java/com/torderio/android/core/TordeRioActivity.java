/*
 * Hosts a single dialog fragment over a transparent, title-less window. onCreate reads the
 * dialog-type extra, removes any fragment already tagged with it, and shows the matching fragment,
 * passing further intent extras to the update-info and conversation dialogs. The activity listens
 * on the shared EventBus from onCreate until onDestroy. A FinishTordeRioActivity event closes it,
 * and each destroy posts ShowSDKButton.
 */
package com.torderio.android.core;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.ralbetec.support.v4.app.RalbetecActivity;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.ChatFragment;
import com.torderio.android.chat.ConversationFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.home.GameFragment;
import com.torderio.android.home.HomeFragment;
import com.torderio.android.home.LoginWithTordeRioFragment;
import com.torderio.android.home.LoginWithoutTordeRioFragment;
import com.torderio.android.home.UpdateUserInfoFragment;
import com.torderio.android.leaderboard.LeaderBoardFragment;
import com.torderio.android.media.MediaFragment;

/**
 * Transparent host activity that shows one dialog fragment, chosen by the
 * "com.torderio.android.DialogType" intent extra, over an empty full-screen RelativeLayout.
 */
public class TordeRioActivity extends RalbetecActivity {
    /**
     * Loaded in onCreate. After that they are read only by the SUPPORT branch, for the developer
     * id and the localized toast text.
     */
    private TordeRioPreferences pref;
    private DaoManager daoManager;
    private String language;

    @SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // A transparent window plus an empty match-parent layout means only the dialog fragment is
        // visible over whatever lies beneath.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // setFinishOnTouchOutside exists only from Honeycomb on, which is why the call is guarded
        // and NewApi is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }

        // Registering here lets onEventMainThread receive FinishTordeRioActivity. onDestroy undoes
        // it.
        EventBus.getDefault().register(this);
		
		pref = TordeRioPreferences.getInstance().init(this);
        daoManager = DaoManager.getInstance(this);
        language = pref.getCurrentLanguage();

        RelativeLayout rl = new RelativeLayout(TordeRioActivity.this);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rl);

        // This one extra supplies the fragment tag, the back-stack name and the dialog choice. A
        // value matching none of the branches shows nothing and leaves the empty layout on screen.
        String type = getIntent().getStringExtra("com.torderio.android.DialogType");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Removing an existing fragment with the same tag in the same transaction keeps at most
        // one dialog of each type.
        Fragment prev = getSupportFragmentManager().findFragmentByTag(type);
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(type);
        if (type.equals("LOGIN_WITH_TORDERIO")) {
            LoginWithTordeRioFragment.newInstance().show(ft, type);
        } else if (type.equals("LOGIN_WITHOUT_TORDERIO")) {
            LoginWithoutTordeRioFragment.newInstance().show(ft, type);
        } else if (type.equals("UPDATE_INFO")) {
            // A missing email becomes an empty string before reaching the fragment, while username
            // and access token are passed on as they are, null included. When absent,
            // shouldUpdatePassword defaults to true and fromGameSDK to false.
            String email = getIntent().getStringExtra("email");
            String username = getIntent().getStringExtra("username");
            String accessToken = getIntent().getStringExtra("access_token");
            if(email == null)
            	email = "";
            boolean shouldUpdatePassword = getIntent().getBooleanExtra("shouldUpdatePassword", true);
            boolean fromGameSDK = getIntent().getBooleanExtra("fromGameSDK", false);
            UpdateUserInfoFragment.newInstance(accessToken, email, shouldUpdatePassword, username, fromGameSDK).show(ft, type);
        } else if (type.equals("HOME")) {
            HomeFragment.newInstance().show(ft, type);
        } else if (type.equals("CHAT")) {
            ChatFragment.newInstance().show(ft, type);
        } else if (type.equals("LEADERBOARD")) {
            LeaderBoardFragment.newInstance().show(ft, type);
        } else if (type.equals("GAME")) {
            GameFragment.newInstance().show(ft, type);
        } else if (type.equals("MEDIA")) {
            MediaFragment.newInstance().show(ft, type);
        }  else if (type.equals("CONVERSATION")) {
            // topicId may be null and backToList defaults to false; both travel to the fragment in
            // the argument bundle.
            Bundle params = new Bundle();
            String topicId = getIntent().getStringExtra("topicId");
            boolean backToList = getIntent().getBooleanExtra("backToList", false);
            params.putString("topicId", topicId);
            params.putBoolean("backToList", backToList);
            // ft is reassigned to a fresh transaction, so the removal and back-stack entry added
            // to the first one are not part of what show receives. The CONVERSATION tag is handled
            // on this new transaction instead.
            ft = getSupportFragmentManager().beginTransaction();
            Fragment prev1 = getSupportFragmentManager().findFragmentByTag(
                    "CONVERSATION");
            if (prev1 != null) {
                ft.remove(prev1);
            }
            ft.addToBackStack("CONVERSATION");
            ConversationFragment.newInstance(params).show(ft,
                    "CONVERSATION");
        } else if(type.equals("SUPPORT")){
        	// Support opens the same CONVERSATION dialog, keyed by the stored developer id with
        	// isSupport set, so it replaces any open conversation. With no id, only a toast
        	// appears and the activity stays open with its empty layout.
        	if (!TextUtils.isEmpty(pref.getDevId())) {
        		Bundle params = new Bundle();
                params.putString("userId", pref.getDevId());
                params.putBoolean("isSupport", true);
                
                ft = getSupportFragmentManager().beginTransaction();
                Fragment prev1 = getSupportFragmentManager().findFragmentByTag("CONVERSATION");
                if (prev1 != null) {
                    ft.remove(prev1);
                }
                ft.addToBackStack("CONVERSATION");
                ConversationFragment.newInstance(params).show(ft, "CONVERSATION");
        	} else {
        		// The message text is looked up by key in the current language through DaoManager.
        		TordeRioToast toast = new TordeRioToast(getApplicationContext(), daoManager.getStringByKey("msg_no_support", language));
            	toast.show();
            }
        }
	}
	
	/**
	 * Unregistering balances the register call made in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Posted after every destroy, including ones triggered by FinishTordeRioActivity.
		EventBus.getDefault().post(new TordeRioEvent.ShowSDKButton());
	}
	
	/**
	 * Receives FinishTordeRioActivity events through the registration made in onCreate.
	 */
	public void onEventMainThread(TordeRioEvent.FinishTordeRioActivity event) {
		finish();
	}
}
