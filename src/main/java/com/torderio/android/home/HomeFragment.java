/*
 * Builds, in code, a home dialog that shows the signed-in player's name and level above a
 * three-column grid of actions, and routes each tap to a deep link into the TordeRio app, a web
 * page, a child dialog or a server call. onCreate records the system auto-rotate setting.
 * onActivityCreated loads the user (from the cached file or the server) and the game info, and
 * these fill the user and game fields that later taps read. The invite flows turn auto-rotate on
 * and put the recorded value back when they return. Logout asks for confirmation, calls the
 * server, and on success clears stored data and broadcasts that the user is gone.
 */
package com.torderio.android.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbetec.facebook.FacebookException;
import com.ralbetec.facebook.LoggingBehavior;
import com.ralbetec.facebook.Session;
import com.ralbetec.facebook.SessionState;
import com.ralbetec.facebook.widget.FacebookDialog;
import com.ralbetec.facebook.widget.WebDialog;
import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.ConversationFragment;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.entity.Game;
import com.torderio.android.core.entity.Player;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.home.adapter.HomeListAdapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses context, daoManager, language, ws, pref and imgHeader, which are not declared here and so
 * come from TordeRioBaseDialog. The class is its own listener both for the header and button
 * clicks and for the grid item clicks.
 */
public class HomeFragment extends TordeRioBaseDialog implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Also passed as the request tag on each ws call and as the log tag for the invite response.
     */
    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Hex strings that Color.parseColor reads when the layout is built: page background, name
     * text, level text and the divider line.
     */
    private static final String COLOR_BACKGROUND = "#f4f4f6";
    private static final String COLOR_NAME = "#292f33";
    private static final String COLOR_LEVEL = "#8e8e93";
    private static final String COLOR_LINE = "#e8eaf1";

    /**
     * Filled with the player's level and VIP level, so level 12 and vip 3 give "Level: 12 - Vip:
     * 3".
     */
    private static final String LEVEL_FORMAT = "Level: %1$d - Vip: %2$d";

    /**
     * Passed to startActivityForResult in inviteTordeRioFriend and matched in onActivityResult to
     * tell the friend picker result apart from Facebook session results.
     */
    private static final int REQUEST_LIST_INVITE_FRIEND = 9669;

    private ImageView imgClose, imgSetting;

    private TextView txtName, txtLevel;

    GridView gv;

    private TordeRioProgress progress;

    /**
     * The ACCELEROMETER_ROTATION value read in onCreate, where 1 means auto-rotate is on. Each
     * restore writes auto-rotate on only when this is 1 and off otherwise.
     */
    private int rotationStatus;

    /**
     * One callback instance shared by every session open call in onItemClick, so each open path
     * ends in FacebookSessionStatusCallback.call.
     */
    private Session.StatusCallback callback = new FacebookSessionStatusCallback();

    /**
     * Both stay null until their server response, or the cached user file, parses with status true
     * and errorCode 0. The profile, clan and game-detail taps check them and show
     * msg_cant_get_data while they are null.
     */
    private Player user;
    private Game game;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance() {
        // Takes no arguments, so nothing is put into a Bundle before the dialog is shown.
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once, before any invite flow turns auto-rotate on, so that later restores put back
        // the user's own setting and not the value forced by this dialog.
        rotationStatus = getRotationStatus();
    }

    @Override
    protected View setContentView() {
        // Sizes are given in dp and converted to pixels for this screen. At density 2.0 the
        // buttons are 96 by 72 px and the margin is 16 px.
        int imgWidth = DeviceUtil.convertDpToPixel(context, 48);
        int imgHeight = DeviceUtil.convertDpToPixel(context, 36);
        int margin = DeviceUtil.convertDpToPixel(context, 8);

        // The root fills its parent. RelativeLayout rules place close at the top left and settings
        // at the top right, the name below close, the level below the name, a 1 dp line below the
        // level, and the grid in the space that is left.
        RelativeLayout mainLayout = new RelativeLayout(context);
        mainLayout.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imgClose = new ImageView(context);
        // Each child gets an id here because the BELOW rules that follow refer to the ids through
        // getId(). A view without an id could not be used as an anchor.
        ResourceUtil.setViewId(imgClose);
        // The button images are loaded by file name through daoManager and not from app resources.
        ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
        LayoutParams params = new LayoutParams(imgWidth, imgHeight);
        params.setMargins(margin, margin, 0, 0);
        imgClose.setLayoutParams(params);
        imgClose.setClickable(true);
        imgClose.setOnClickListener(this);

        imgSetting = new ImageView(context);
        ResourceUtil.setViewId(imgSetting);
        ResourceUtil.setImageBitmap(imgSetting, daoManager, "btn_settings.png");
        params = new LayoutParams(imgWidth, imgHeight);
        params.setMargins(0, margin, margin, 0);
        // Only settings is aligned to the right, so close stays at the default top-left corner and
        // the two share the top row.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgSetting.setLayoutParams(params);
        imgSetting.setClickable(true);
        imgSetting.setOnClickListener(this);

        txtName = new TextView(context);
        ResourceUtil.setViewId(txtName);
        txtName.setGravity(Gravity.CENTER);
        txtName.setTextColor(Color.parseColor(COLOR_NAME));
        txtName.setTextSize(16);
        txtName.setTypeface(txtName.getTypeface(), Typeface.BOLD);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The name is anchored below close. Both top buttons are 36 dp high, so the name clears
        // settings as well.
        params.addRule(RelativeLayout.BELOW, imgClose.getId());
        txtName.setLayoutParams(params);

        txtLevel = new TextView(context);
        ResourceUtil.setViewId(txtLevel);
        txtLevel.setGravity(Gravity.CENTER);
        txtLevel.setTextColor(Color.parseColor(COLOR_LEVEL));
        txtLevel.setTextSize(14);
        txtLevel.setTypeface(txtLevel.getTypeface(), Typeface.NORMAL);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, txtName.getId());
        txtLevel.setLayoutParams(params);

        View line = new View(context);
        ResourceUtil.setViewId(line);
        line.setBackgroundColor(Color.parseColor(COLOR_LINE));
        // The divider is 1 dp high and spaced from the level text by the same 8 dp margin used for
        // the buttons.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
        params.setMargins(0, margin, 0, 0);
        params.addRule(RelativeLayout.BELOW, txtLevel.getId());
        line.setLayoutParams(params);

        gv = new GridView(context);
        ResourceUtil.setViewId(gv);
        gv.setVerticalScrollBarEnabled(false);
        // Three columns stretch to share the width. The selector is the fully transparent
        // ColorDrawable(0), so a pressed cell shows no highlight, and the 1 dp gaps let the layout
        // background show between the cells.
        gv.setNumColumns(3);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gv.setSelector(new ColorDrawable(0));
        gv.setHorizontalSpacing(DeviceUtil.convertDpToPixel(context, 1));
        gv.setVerticalSpacing(DeviceUtil.convertDpToPixel(context, 1));
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, line.getId());
        gv.setLayoutParams(params);
        // HomeListAdapter supplies the cells. onItemClick reads positions 0 to 5 as invite, create
        // clan, chat support, profile, game detail and logout, so changing the adapter's order
        // changes which action each cell runs.
        gv.setAdapter(new HomeListAdapter(context));
        gv.setOnItemClickListener(this);

        // The placement comes from id rules and not from the order of addView, because none of the
        // views overlap.
        mainLayout.addView(imgClose);
        mainLayout.addView(imgSetting);
        mainLayout.addView(txtName);
        mainLayout.addView(txtLevel);
        mainLayout.addView(line);
        mainLayout.addView(gv);

        return mainLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // imgHeader comes from the base dialog. Taps on it go to the profile branch of onClick.
        imgHeader.setClickable(true);
        imgHeader.setOnClickListener(this);

        // The user info and game info requests are both started here and answer later. Until they
        // arrive, grid taps find user or game still null and show the no-data toast.
        getUserInfo();
        ws.getGameInfo(TAG, gameInfoListener, gameInfoErrorListener);

        ws.sendGaScreenView("home");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the friend picker result started by inviteTordeRioFriend is handled here. Every other
        // result is passed to the active Facebook session, because its login flow was opened with
        // this fragment.
        if (requestCode == REQUEST_LIST_INVITE_FRIEND) {
            // Auto-rotate is restored whenever the picker returns, whether or not a friend was
            // chosen.
            setAutoOrientationEnabled(rotationStatus == 1);
        }
        if (requestCode == REQUEST_LIST_INVITE_FRIEND
                && resultCode == Activity.RESULT_OK) {
            // The picker returns user ids under "friends". For ["12", "34"] the joined string is
            // "12,34", which becomes the recipient list in showTextInvite.
            Bundle bundle = data.getExtras();
            List<String> userList = bundle.getStringArrayList("friends");
            String userIds = TextUtils.join(",", userList);
            showTextInvite(userIds);
        } else {
            // This branch also receives a picker result that was not RESULT_OK, and hands it to
            // the session like any other result.
            Session activeSession = Session.getActiveSession();
            if (activeSession != null) {
                activeSession.onActivityResult(getActivity(), requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closing the home dialog in any way posts the finish event, so whatever listens for
        // FinishTordeRioActivity can end too.
        EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
    }

    @Override
    public void onClick(View view) {
        // Does the same work as grid position 3, but tests for an alias in the opposite order.
        // Both open the alias link when aliasId is not empty and the user link otherwise.
        if (view == imgHeader) {
            ws.sendGaEventNomal("my_profile");
            // When the TordeRio app is installed, the profile opens in it through a deep link.
            // Otherwise it opens on the web.
            if (Util.checkAppInstalled(context,
                    "com.ralbetec.torderio")) {
                if (user == null) {
                    TordeRioToast toast = new TordeRioToast(context,
                            daoManager.getStringByKey("msg_cant_get_data",
                                    language));
                    toast.show();
                } else {
                    try {
                        String deepLinkUrl;
                        // When there is no alias, the user id fills both userId and meId, so the
                        // link opens the player's own wall.
                        if (TextUtils.isEmpty(user.getAliasId())) {
                            deepLinkUrl = String.format(
                                    "torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
                                    user.getUserId(), user.getName(),
                                    Util.getApiKey(context),
                                    user.getUserId());
                        } else {
                            deepLinkUrl = String.format(
                                    "torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
                                    user.getAliasId(),
                                    user.getName(),
                                    Util.getApiKey(context),
                                    user.getUserId());
                        }
                        // setPackage limits the link to the TordeRio app, so no other app can take
                        // the intent.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(deepLinkUrl));
                        intent.setPackage("com.ralbetec.torderio");
                        startActivity(intent);
                    } catch (NameNotFoundException e) {
                        // If NameNotFoundException is thrown, only the stack trace is printed and
                        // no link is opened.
                        e.printStackTrace();
                    }
                }
            } else if (user == null) {
                TordeRioToast toast = new TordeRioToast(context,
                        daoManager.getStringByKey("msg_cant_get_data",
                                language));
                toast.show();
            } else {
                if (TextUtils.isEmpty(user.getAliasId())) {
                    Util.goToUserWallWeb(context, user.getUserId());
                } else {
                    Util.goToAliasWallWeb(context, user.getAliasId());
                }
            }
        } else if (view == imgClose) {
            dismiss();
        } else if (view == imgSetting) {
            ws.sendGaEventNomal("setting");
            // Any dialog tagged CONVERSATION is removed, this dialog is hidden and SettingFragment
            // is shown, all in one transaction on the back stack under SETTINGS, so pressing back
            // undoes the whole step and shows home again.
            FragmentTransaction ft =
                    getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev =
                    getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack("SETTINGS");
            ft.hide(this);
            SettingFragment fragment = SettingFragment.newInstance();
            fragment.show(ft, "SETTINGS");
        }
    }

    private void setAutoOrientationEnabled(boolean enabled) {
        // Writes the system-wide setting and not a per-app one, which is why every flow that turns
        // it on later restores rotationStatus.
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }

    private int getRotationStatus() {
        // Returns 0, meaning auto-rotate off, when the setting has never been written.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // Each case sends its analytics event through ws before acting, except logout, which sends
        // its event only after the user confirms.
        switch (position) {
            case 0:
                // Shows two choices whose positions arrive as which: 0 for TordeRio friends and 1
                // for Facebook friends.
                AlertDialogManager.showItemsDialog(context,
                        new String[]{
                                daoManager.getStringByKey(
                                        "invite_torderio_friends", language),
                                daoManager.getStringByKey(
                                        "invite_facebook_friends", language)},
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Auto-rotate is turned on for both invite flows. It is restored
                                // by onActivityResult for the TordeRio picker, before the web page,
                                // or by the Facebook status callback.
                                setAutoOrientationEnabled(true);
                                switch (which) {
                                    case 0:
                                        ws.sendGaEventNomal("invite_torderio_friend");
                                        if (Util.checkAppInstalled(
                                                context, "com.ralbetec.torderio")) {
                                            // TordeRio installs below version code 61 are sent to
                                            // the web page instead of the in-app friend picker.
                                            if (Util.getAppVersionCode(
                                                    context, "com.ralbetec.torderio") >= 61) {
                                                inviteTordeRioFriend();
                                            } else {
                                                setAutoOrientationEnabled(rotationStatus == 1);
                                                Util.goToTordeRioWeb(context);
                                            }
                                        } else {
                                            setAutoOrientationEnabled(rotationStatus == 1);
                                            Util.goToTordeRioWeb(context);
                                        }
                                        break;
                                    case 1:
                                        ws.sendGaEventNomal("invite_facebook_friend");
                                        // Adds access tokens to the Facebook library's logging for
                                        // the requests that follow.
                                        com.ralbetec.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
                                        // With no active session, a new one is created, made
                                        // active and opened for read with this fragment, so the
                                        // login result comes back through onActivityResult. A
                                        // session that is neither opened nor closed is opened in
                                        // the same way. One that is already opened or closed goes
                                        // through openActiveSession with the login UI allowed.
                                        Session session = Session.getActiveSession();
                                        if (session == null) {
                                            session = new Session(context);
                                            Session.setActiveSession(session);
                                            session.openForRead(new Session.OpenRequest(
                                                    HomeFragment.this).setCallback(callback));
                                        } else {
                                            if (!session.isOpened() && !session.isClosed()) {
                                                session.openForRead(new Session.OpenRequest(
                                                        HomeFragment.this).setCallback(callback));
                                            } else {
                                                Session.openActiveSession(getActivity(), true, callback);
                                            }
                                        }
                                        break;
                                }
                            }
                        });
                break;
            case 1:
                ws.sendGaEventNomal("create_clan");
                if (Util.checkAppInstalled(context,
                        "com.ralbetec.torderio")) {
                    if (game == null) {
                        TordeRioToast toast = new TordeRioToast(context,
                                daoManager.getStringByKey("msg_cant_get_data",
                                        language));
                        toast.show();
                    } else {
                        try {
                            // The user id here comes from pref, not from the user field.
                            // parserUserInfo saves it there, so only the game info is needed for
                            // this link.
                            String createClanUrl =
                                    String.format("torderio://createclan?gameId=%1$s&accessToken=%2$s&userId=%3$s",
                                            game.getGameId(), Util.getApiKey(context), pref.getUserId());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(createClanUrl));
                            intent.setPackage("com.ralbetec.torderio");
                            startActivity(intent);
                        } catch (NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Without the TordeRio app, clan creation goes to the web page whether or not
                    // the game info has loaded.
                    Util.goToTordeRioWeb(context);
                }
                break;
            case 2:
                ws.sendGaEventNomal("chat_support");
                // The support id is saved by gameInfoListener from data.dev.userId. Until the game
                // info arrives, or if it has no dev user, the msg_no_support toast is shown.
                if (!TextUtils.isEmpty(pref.getDevId())) {
                    Bundle args = new Bundle();
                    args.putString("userId", pref.getDevId());
                    FragmentTransaction ft =
                            getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment prev =
                            getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    // Removing any earlier CONVERSATION dialog first keeps a single support chat
                    // open. The chat is opened with the support id as its userId argument.
                    ft.addToBackStack("CONVERSATION");
                    ft.hide(this);
                    ConversationFragment fragment = ConversationFragment.newInstance(args);
                    fragment.show(ft, "CONVERSATION");
                } else {
                    TordeRioToast toast = new TordeRioToast(context,
                            daoManager.getStringByKey("msg_no_support", language));
                    toast.show();
                }
                break;
            case 3:
                // Profile from the grid works like the header tap: a deep link when the app is
                // installed, otherwise the web wall.
                ws.sendGaEventNomal("my_profile");
                if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
                    if (user == null) {
                        TordeRioToast toast = new TordeRioToast(context,
                                daoManager.getStringByKey("msg_cant_get_data", language));
                        toast.show();
                    } else {
                        try {
                            String deepLinkUrl;
                            if (!TextUtils.isEmpty(user.getAliasId())) {
                                deepLinkUrl = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
                                        user.getAliasId(), user.getName(),
                                        Util.getApiKey(context), user.getUserId());
                            } else {
                                deepLinkUrl = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
                                        user.getUserId(), user.getName(),
                                        Util.getApiKey(context), user.getUserId());
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(deepLinkUrl));
                            intent.setPackage("com.ralbetec.torderio");
                            startActivity(intent);
                        } catch (NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (user == null) {
                    TordeRioToast toast = new TordeRioToast(context,
                            daoManager.getStringByKey("msg_cant_get_data", language));
                    toast.show();
                } else {
                    if (!TextUtils.isEmpty(user.getAliasId())) {
                        Util.goToAliasWallWeb(context, user.getAliasId());
                    } else {
                        Util.goToUserWallWeb(context, user.getUserId());
                    }
                }
                break;
            case 4:
                ws.sendGaEventNomal("game_detail");
                if (Util.checkAppInstalled(context,
                        "com.ralbetec.torderio")) {
                    // The game link needs the game id and name as well as the user id, so both
                    // fields must have loaded.
                    if (game == null || user == null) {
                        TordeRioToast toast = new TordeRioToast(context,
                                daoManager.getStringByKey("msg_cant_get_data",
                                        language));
                        toast.show();
                    } else {
                        try {
                            String gameUrl = String.format(
                                    "torderio://game?gameId=%1$s&gameName=%2$s&accessToken=%3$s&userId=%4$s",
                                    game.getGameId(),
                                    game.getName(), Util.getApiKey(context),
                                    user.getUserId());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(gameUrl));
                            intent.setPackage("com.ralbetec.torderio");
                            startActivity(intent);
                        } catch (NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The web fallback reads the game id from pref, not from the game field, so it
                    // works even before the game info has loaded.
                    Util.goToGameWallWeb(context, pref.getGameId());
                }
                break;
            case 5:
                // Logout is confirmed first. Only the positive button starts the request. The
                // negative one just closes the prompt.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(daoManager.getStringByKey("confirm_logout", language));
                builder.setPositiveButton(daoManager.getStringByKey("ok", language),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The progress is created here and dismissed by both
                                // logoutListener and logoutErrorListener, so it stays up until the
                                // request answers.
                                progress = new TordeRioProgress(context,
                                        daoManager.getStringByKey("logout",
                                                language));
                                progress.show();
                                ws.logout(TAG, 0, logoutListener,
                                        logoutErrorListener);
                                ws.sendGaEventLogin("logout");
                            }
                        });
                builder.setNegativeButton(
                        daoManager.getStringByKey("cancel", language),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                break;
        }
    }

    /**
     * Uses the cached user.tordeRio file when it can be read and is not empty. Otherwise, including
     * when the read throws, the user info is fetched from the server. Both paths end in
     * parserUserInfo.
     */
    private void getUserInfo() {
        // Starts empty so that a failed read counts the same as an empty file and falls through to
        // the server request.
        String userInfo = "";
        try {
            userInfo = Util.getStringFromFile(context.getPackageName(),
                    "user.tordeRio");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(userInfo)) {
            ws.getUserInfo(TAG, userInfoListener, userInfoErrorListener);
        } else {
            // The cached text goes through the same parser as a server response, so it must have
            // the same shape, with status, errorCode and data at the top level.
            JSONObject result = JSONUtil.createJSONObject(userInfo);
            parserUserInfo(result);
        }
    }

    private void parserUserInfo(JSONObject result) {
        // A missing status reads as false, so a response without it leaves user null and the
        // header blank.
        boolean status = JSONUtil.getBoolean(result, "status", false);
        int errorCode = JSONUtil.getInt(result, "errorCode", 0);
        if (status && errorCode == 0) {
            // Absent keys take the defaults given, so missing data gives a user with empty strings
            // and level and vip of 0.
            JSONObject jsoData = JSONUtil.getJSONObject(result, "data");
            user = new Player();
            user.setUserId(JSONUtil.getString(jsoData, "userId", ""));
            user.setUseAlias(JSONUtil.getString(jsoData, "useAlias", ""));
            user.setDefaultAlias(JSONUtil.getString(jsoData, "defaultAlias", ""));
            user.setName(JSONUtil.getString(jsoData, "fullname", ""));
            user.setAvatar(JSONUtil.getString(jsoData, "avatar", ""));
            user.setLevel(JSONUtil.getInt(jsoData, "level", 0));
            user.setVip(JSONUtil.getInt(jsoData, "vipLevel", 0));
            user.setTotalFollowers(JSONUtil.getInt(jsoData, "totalFollower", 0));

            // The name and id are saved to pref. The create clan link and the invite picker later
            // read the id from there.
            pref.saveDisplayName(user.getName());
            pref.saveUserId(user.getUserId());
            // The header avatar and the two text lines are filled only on a successful parse. On
            // failure they keep whatever they showed before.
            imgHeader.setImageUrl(user.getAvatar(), TordeRioVolley.getImageLoader());
            txtName.setText(user.getName());
            txtLevel.setText(String.format(LEVEL_FORMAT, user.getLevel(),
                    user.getVip()));
        }
    }

    private Response.Listener<JSONObject> userInfoListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            TordeRioLog.i(context, "User info request success");
            TordeRioLog.d(response.toString());
            // Takes the same path as the cached file, so a server reply fills the same fields.
            parserUserInfo(response);
        }
    };
    private Response.ErrorListener userInfoErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only logs, so after a failed user request user stays null and the profile taps show
            // the no-data toast.
            TordeRioLog.i(context, "User info request error");
            TordeRioLog.d("Request error: " + error.getMessage());
        }
    };

    private Response.Listener<JSONObject> gameInfoListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            TordeRioLog.i(context, "Game info request success");
            TordeRioLog.d(response.toString());
            boolean status = JSONUtil.getBoolean(response, "status", false);
            int errorCode = JSONUtil.getInt(response, "errorCode", 0);
            if (status && errorCode == 0) {
                // The game entity is built from the whole response by JSONUtil.parseGameInfo, and
                // the dev entry is then read separately from data.
                game = JSONUtil.parseGameInfo(response);
                JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
                JSONObject jsoDev = JSONUtil.getJSONObject(jsoData, "dev");
                // The saved support id is replaced only when the dev entry has a userId key.
                // Otherwise any earlier value in pref stays.
                if (jsoDev.has("userId")) {
                    pref.saveDevId(JSONUtil.getString(jsoDev, "userId", ""));
                }
            }
        }
    };
    private Response.ErrorListener gameInfoErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only logs, so game stays null and the create clan, game detail and Facebook request
            // paths find no game.
            TordeRioLog.i(context, "Game info request error");
            TordeRioLog.d("Request error: " + error.getMessage());
        }
    };

    private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            TordeRioLog.i(context, "Logout request success");
            TordeRioLog.d(response.toString());
            // The progress is dismissed before the status is checked, so it closes on both success
            // and failure replies.
            progress.dismiss();
            boolean status = JSONUtil.getBoolean(response, "status", false);
            int errorCode = JSONUtil.getInt(response, "errorCode", 0);
            // A reply without a message shows as "Error: Logout error".
            String errorMsg = JSONUtil.getString(response, "message", "Logout error");
            if (status && errorCode == 0) {
                ws.sendGaEventLogin("logout_success");
                TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("logout_success", language));
                toast.show();
                // On success, the saved login and all stored files are cleared before the finish
                // event and the logout broadcast. Whatever reacts to them then sees no user.
                // Because user.tordeRio is deleted, the next start fetches the user info again.
                pref.clearLogin();
                String packageName = context.getPackageName();
                Util.deleteStoreFile(packageName, "track.tordeRio");
                Util.deleteStoreFile(packageName, "session.tordeRio");
                Util.deleteStoreFile(packageName, "user.tordeRio");
                Util.deleteStoreFile(packageName, "subs.torderio");
                Util.deleteStoreFile(packageName, "game.tordeRio");
                EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
                context.sendBroadcast(new Intent("com.torderio.android.logout"));
                // MSG_STOP is broadcast only when the TordeRio app is not installed.
                if (!Util.checkAppInstalled(context,
                        "com.ralbetec.torderio")) {
                    // The stop message goes out through sendMessage with all three arguments null.
                    sendMessage(ChatService.MSG_STOP, null, null, null);
                }
            } else {
                ws.sendGaEventLogin("logout_error");
                TordeRioToast toast = new TordeRioToast(context, "Error: " + errorMsg);
                toast.show();
            }
        }
    };
    private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            TordeRioLog.i(context, "Logout request error");
            TordeRioLog.d("Request error: " + error.getMessage());
            // A transport failure shows a fixed toast, and stored data is left as it was.
            progress.dismiss();
            ws.sendGaEventLogin("logout_error");
            TordeRioToast toast = new TordeRioToast(context, "Logout error!");
            toast.show();
        }
    };

    /**
     * Runs only when the game info has loaded. With game null it returns without showing anything.
     */
    private void sendRequestDialog(Session session) {
        if (game != null) {
            Bundle params = new Bundle();
            // The recipients see the game name in the message, and the request also carries the id
            // and name as JSON in data, for example {"gameId":"7","gameName":"Chess"}.
            params.putString("message", "Invited you to play " + game.getName());

            JSONObject dataObj = new JSONObject();
            try {
                dataObj.put("gameId", game.getGameId());
                dataObj.put("gameName", game.getName());
                params.putString("data", dataObj.toString());

                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context, session, params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                                   FacebookException error) {
                                // A non-null error is reported as cancelled. A completed dialog
                                // counts as sent only when its result holds a "request" id, and
                                // otherwise shows "Request error".
                                if (error != null) {
                                    Toast.makeText(context.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
                                } else {
                                    final String requestId = values.getString("request");
                                    if (requestId != null) {
                                        Toast.makeText(context.getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context.getApplicationContext(), "Request error", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        })
                        .build();
                // The fullscreen flag is set on the dialog window before show, so the dialog opens
                // fullscreen.
                requestsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                requestsDialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void inviteTordeRioFriend() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The picker link carries the user id saved in pref as meId.
        i.setData(Uri.parse("torderio://friends?meId=" + pref.getUserId()));
        i.setPackage("com.ralbetec.torderio");
        Bundle args = new Bundle();
        // These extras tell the TordeRio app that the picker was opened from the SDK and not from a
        // clan.
        args.putBoolean("fromClan", false);
        args.putBoolean("fromSDK", true);
        i.putExtras(args);
        // Started from the fragment with REQUEST_LIST_INVITE_FRIEND, so the chosen ids come back
        // to this fragment's onActivityResult.
        startActivityForResult(i, REQUEST_LIST_INVITE_FRIEND);
    }

    private void showTextInvite(final String userIds) {
        // Asks for an invitation message and sends it, together with the comma-joined ids, only
        // when the send button is pressed.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText editText = new EditText(context);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        builder.setTitle(daoManager.getStringByKey("enter_invitation_message", language));
        builder.setView(editText);
        builder.setPositiveButton(daoManager.getStringByKey("send_invitation", language), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Sends the game id, the comma-separated recipients and the typed text, which may
                // be empty. Each press builds a new pair of response listeners.
                ws.invitePlayGame(game.getGameId(), userIds, editText.getText().toString(), inviteSuccess(), inviteFail());
            }
        });
        builder.setNegativeButton(daoManager.getStringByKey("cancel", language), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shows the invite_success string from daoManager and logs the raw reply under TAG.
     */
    private Response.Listener<JSONObject> inviteSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                Toast.makeText(context, daoManager.getStringByKey("invite_success", language), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Shows request_error for any failure, without reading the error.
     */
    private Response.ErrorListener inviteFail() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, daoManager.getStringByKey("request_error", language), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Broadcasts a message to the TordeRio app with a type and up to three string arguments. Null
     * arguments are allowed.
     */
    private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
        // Receivers read the extras under the keys msgtype, arg1, arg2 and arg3.
        Intent i = new Intent("com.ralbetec.torderio.MESSAGE");
        Bundle b = new Bundle();
        b.putInt("msgtype", msgtype);
        b.putString("arg1", arg1);
        b.putString("arg2", arg2);
        b.putString("arg3", arg3);
        i.putExtras(b);
        context.sendBroadcast(i);
    }

    /**
     * Called for every state change of the session opened by the Facebook invite choice.
     */
    private class FacebookSessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Auto-rotate is restored on every call, including failed or cancelled logins, because
            // the invite flow had turned it on.
            setAutoOrientationEnabled(rotationStatus == 1);
            // Only an opened session goes on. The message dialog is used when it can be presented,
            // and otherwise sendRequestDialog is the fallback, which needs the game info.
            if (session.isOpened()) {
                FacebookDialog.MessageDialogBuilder builder =
                        new FacebookDialog.MessageDialogBuilder(getActivity())
                                .setLink("https://social.example/")
                                .setName("tordeRio")
                                .setCaption("The first truly social network for mobile gamers")
                                .setPicture("https://social.example/images/logo.png")
                                .setDescription("The first truly social network for mobile gamers");
                if (builder.canPresent()) {
                    FacebookDialog dialog = builder.build();
                    dialog.present();
                } else {
                    sendRequestDialog(session);
                }
            }
        }
    }
}
