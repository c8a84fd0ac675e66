/*
 * Runs one chat conversation as a dialog whose whole view is built in code. It first resolves the
 * topic (from the local database, a topic lookup, or a user or alias chat lookup), then loads the
 * participants, then pages message history from the database and the server, showing the newest
 * rows at the bottom. Outgoing text, sticker, image and voice messages are added to the list at
 * once with status 1, saved, and handed to the chat service as broadcast intents. The same
 * broadcast action brings back connection changes, arrivals, read receipts and publish results,
 * which set rows to status 0 or 2. The fields messageList, lastMessageUserId, afterMessageId and
 * seenMsgIds are shared by the send, receive and history paths and decide where divider rows go
 * and which ids are reported as seen. Sending and incoming messages are gated on
 * isFullyInitialized, which the topic-resolution paths set once topic is known.
 */
package com.torderio.android.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.item.ActionMessageItem;
import com.torderio.android.chat.item.DividerMessageItem;
import com.torderio.android.chat.item.ImageMessageItem;
import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.item.SeenMessageItem;
import com.torderio.android.chat.item.StickerMessageItem;
import com.torderio.android.chat.item.TextMessageItem;
import com.torderio.android.chat.item.VoiceMessageItem;
import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.mqtt.MessageGenerator;
import com.torderio.android.chat.network.UploadTask;
import com.torderio.android.chat.ui.ColorPickerWindow;
import com.torderio.android.chat.ui.FloatCameraFragment;
import com.torderio.android.chat.ui.PhotoPickerFragment;
import com.torderio.android.chat.ui.StickerHolderFragment;
import com.torderio.android.chat.ui.adapter.ConversationAdapter;
import com.torderio.android.chat.widget.ConversationListView;
import com.torderio.android.chat.widget.OnRowAdditionAnimationListener;
import com.torderio.android.chat.widget.ReverseEndlessScrollListener;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.bolts.Capture;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the dialog, the class is its own listener for view clicks, row-addition animation
 * callbacks, reverse endless scrolling (loading older pages), text changes in the input (which
 * switch the send button's mode) and raw touches on the voice button (press-and-hold recording).
 */
public class ConversationFragment extends TordeRioBaseDialog implements
        View.OnClickListener, OnRowAdditionAnimationListener,
        ReverseEndlessScrollListener.ReverseLoadMoreListener, TextWatcher, View.OnTouchListener {
    /**
     * Used both as the log tag and as the request tag passed to every networkOperator call, and it
     * is handed to StickerMessageItem rows as well.
     */
    private static final String TAG = ConversationFragment.class
            .getSimpleName();

    private static final String COLOR_BACKGROUND = "#f4f4f6";
    private static final String COLOR_LINE = "#e8eaf1";

    private RelativeLayout btnColor;
    private RelativeLayout btnSticker;
    private ImageView imgClose;
    private ImageView imgInfo;
    private ImageView imgColor;
    private View line1;
    private RelativeLayout btnKeyboard;
    private ImageView iconSend;
    private RelativeLayout btnPhoto;
    private RelativeLayout btnCamera;
    private RelativeLayout btnVoice;

    private RelativeLayout layoutConnectionStatus;
    private TextView textConnectionStatus;

    /**
     * Wall-clock milliseconds at ACTION_DOWN on the voice button, used only for the one-second
     * minimum hold check; startRecordTime holds the same moment in whole seconds for the recorded
     * length.
     */
    private long timeStartVoice;

    private InputMethodManager inputMethodManager;

    private Activity activity;
    private RelativeLayout btnSend;
    private EditText edtInput;
    private ProgressBar loading;

    private ConversationAdapter adapter;
    private ConversationListView listView;
    /**
     * Rows backing both the adapter and listView.setData: message rows plus DividerMessageItem,
     * ActionMessageItem and at most one SeenMessageItem. It is read inside callInBackground tasks
     * (containsMessage, processSuccessMessage, processFailMessage) and changed on the UI thread.
     */
    private List<MessageItem> messageList = new ArrayList<MessageItem>();
    private ProgressBar progressBarLoadMore;
    private TordeRioWS networkOperator;
    private DaoManager daoManager;
    private ConversationManager conversationManager;
    private String userId;

    /**
     * Passed unchanged to every getChatHistory request.
     */
    private String cursor = "";
    /**
     * Id of the oldest shown message; it is the anchor sent to the server when a load-more finds
     * no more rows in the database.
     */
    private String beforeMessageId = "";
    /**
     * Becomes true on the first onReverseLoadMore and stays true; it switches getCachedChatHistory
     * and the history callback from initial-load behavior to paging behavior.
     */
    private boolean isLoadMore = false;
    /**
     * Id of the newest row added; an incoming read receipt is acted on only when its first id
     * equals this value.
     */
    private String afterMessageId = "";

    /**
     * Sender id at the top boundary while history batches are inserted; a divider is put in
     * whenever a message's sender differs from it.
     */
    private String firstMessageUserId = "";
    /**
     * Sender id (user or alias) of the newest row; a new outgoing or incoming row gets a
     * DividerMessageItem when its sender differs, and the send button's mode and seen publishing
     * compare against it.
     */
    private String lastMessageUserId = "";

    /**
     * Captured once in onCreate; showKeyboard uses it to force the soft keyboard in landscape.
     */
    private int orientation;

    /**
     * Staging list for one history batch while processShowMessages inserts it; cleared at the end
     * of that method.
     */
    private List<Message> messages = new ArrayList<Message>();
    /**
     * Insertion cursor into messageList for the batch being inserted at the top; each divider and
     * row takes one slot and it is reset to 0 afterwards.
     */
    private int addIndex = 0;

    /**
     * Copy of topic.getAliasId() taken when the topic is resolved; history rendering uses it to
     * tell own messages from others, and resend and upload paths use it for the isAlias flag.
     */
    private String aliasId;

    /**
     * The single "seen by" row kept at the bottom of the list; it is removed before any new row is
     * added and re-appended by processSeenMessage.
     */
    private SeenMessageItem seenMessageItem;
    /**
     * Message ids waiting to be reported as seen; publishSeenMessage clears it only when it
     * actually publishes, so ids build up while publishing is skipped.
     */
    private final List<String> seenMsgIds = new ArrayList<String>();

    /**
     * Set once the topic is known; the send button and MQTT_PUBLISH_ARRIVED handling return early
     * until then, since both read topic.
     */
    private volatile boolean isFullyInitialized = false;

    /**
     * Database paging offset for cached history: 0 for the first load, then 20 more per reverse
     * load-more (0, 20, 40, ...).
     */
    private int messageDbOffset = 0;

    /**
     * Partial wake lock acquired only after a recording starts successfully and released by
     * localStopRecording.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Created and registered once by registerChatReceiver; the flag below stops a second
     * registration.
     */
    private MainBroadcastReceiver msgReceiver;
    private boolean isMsgReceiverRegistered = false;

    private TopicEntity topic;
    private String topicId;
    /**
     * Holds the userId argument for a user chat, or the aliasId argument when no userId was given.
     */
    private String oppositeUserId;
    private List<UserEntity> userList;
    /**
     * The other participant picked by checkTopicSubType; the info button builds its deep link from
     * it.
     */
    private UserEntity friend;

    /**
     * Recorded length in whole seconds, from the second-truncated start and stop times.
     */
    private long recordLength = 0;
    private long startRecordTime = 0;
    private long stopRecordTime = 0;
    /**
     * Absolute path of the current recording file; it is used as the voice row's URL until the
     * upload result replaces it, and it is read again by uploadVoiceAsync.
     */
    private String currentRecordFileName = "";

    /**
     * Non-null only between a successful startRecording and localStopRecording; startRecording
     * does nothing while it is set.
     */
    private MediaRecorder mRecorder = null;

    /**
     * Display names of readers shown in the seen row; names are only added here, never removed.
     */
    private List<String> seenList = new ArrayList<String>();
    /**
     * Topic names read from the cached subscription file in onCreate.
     */
    private List<String> subscribedTopics = new ArrayList<String>();

    /**
     * From the arguments; when true, closing or cancelling the dialog reopens the chat list.
     */
    private boolean backToList = false;

    /**
     * ARGB text color of the input; it stays 0 until getTextColor or selectTextColor sets it, and
     * its hex form goes out with text messages.
     */
    private int selectedTextColor;

    /**
     * Paired with onDetach, which unregisters the EventBus subscription; the stored activity is
     * used for row constructors and the content resolver.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        EventBus.getDefault().register(this);
    }

    /**
     * Arguments read later: topicId, backToList, userId, aliasId and isSupport.
     */
    public static ConversationFragment newInstance(Bundle args) {
        ConversationFragment f = new ConversationFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Builds the view tree in code and reads daoManager for images and strings, so onCreate must
     * have run first. Layout: close and info at the top over line1, the tool bar pinned to the
     * bottom, the input row above it, line2 above that, and the content area stretched between
     * line1 and line2; the connection status strip is added last so it draws over the content.
     */
    @Override
    protected View setContentView() {
        int iconSize = DeviceUtil.convertDpToPixel(context, 48);
        int imgIconWidth = DeviceUtil.convertDpToPixel(context, 36);
        int chatToolIconSize = DeviceUtil.convertDpToPixel(context, 28);
        int margin = DeviceUtil.convertDpToPixel(context, 8);

        RelativeLayout rootView = new RelativeLayout(context);
        rootView.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
        rootView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        /* Close */
        imgClose = new ImageView(context);
        ResourceUtil.setViewId(imgClose);
        ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                iconSize, imgIconWidth);
        lp.setMargins(margin, margin, 0, 0);
        imgClose.setLayoutParams(lp);
        imgClose.setClickable(true);
        imgClose.setOnClickListener(this);

        imgInfo = new ImageView(context);
        ResourceUtil.setViewId(imgInfo);
        ResourceUtil.setImageBitmap(imgInfo, daoManager, "btn_menu_info.png");
        lp = new RelativeLayout.LayoutParams(iconSize, imgIconWidth);
        lp.setMargins(0, margin, margin, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        imgInfo.setLayoutParams(lp);
        imgInfo.setClickable(true);
        imgInfo.setOnClickListener(this);

        line1 = new View(context);
        ResourceUtil.setViewId(line1);
        line1.setBackgroundColor(Color.parseColor(COLOR_LINE));
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DeviceUtil.convertDpToPixel(context, 1));
        lp.setMargins(0, margin, 0, 0);
        // Every view used as a RelativeLayout anchor gets an id first through setViewId, since
        // rules such as BELOW need getId().
        lp.addRule(RelativeLayout.BELOW, imgClose.getId());
        line1.setLayoutParams(lp);

        layoutConnectionStatus = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, chatToolIconSize);
        // The status strip sits just under line1, one tool-icon high, and starts visible until the
        // first connection broadcast updates or hides it.
        params.addRule(RelativeLayout.BELOW, line1.getId());
        layoutConnectionStatus.setLayoutParams(params);

        textConnectionStatus = new TextView(context);
        RelativeLayout.LayoutParams textConnectionStatusParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textConnectionStatusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textConnectionStatus.setLayoutParams(textConnectionStatusParams);
        textConnectionStatus.setTextColor(ColorParser.parseColor("ffffff"));
        textConnectionStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        layoutConnectionStatus.addView(textConnectionStatus);

        layoutConnectionStatus.setVisibility(View.VISIBLE);

        LinearLayout layoutChatTool = new LinearLayout(context);
        ResourceUtil.setViewId(layoutChatTool);
        layoutChatTool.setBackgroundColor(Color.WHITE);
        layoutChatTool.setOrientation(LinearLayout.HORIZONTAL);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The tool bar is pinned to the bottom; the input row and line2 are stacked above it
        // through ABOVE rules.
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutChatTool.setLayoutParams(lp);

        /* Keyboard */
        btnKeyboard = new RelativeLayout(context);
        // Zero width with weight 1 makes the tool buttons share the bar width equally, whether
        // four or five of them are added.
        btnKeyboard.setLayoutParams(new LinearLayout.LayoutParams(0,
                imgIconWidth, 1));
        Util.setViewBackground(btnKeyboard, Util.createButtonColorSelector(
                context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        ImageView imgKeyboard = new ImageView(context);
        ResourceUtil.setImageBitmap(imgKeyboard, daoManager,
                "ic_chat_keyboard.png");
        lp = new RelativeLayout.LayoutParams(chatToolIconSize,
                chatToolIconSize);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgKeyboard.setLayoutParams(lp);
        btnKeyboard.setClickable(true);
        btnKeyboard.setOnClickListener(this);
        btnKeyboard.addView(imgKeyboard);

        /* Emoji */
        btnSticker = new RelativeLayout(context);
        btnSticker.setLayoutParams(new LinearLayout.LayoutParams(0,
                imgIconWidth, 1));
        Util.setViewBackground(btnSticker, Util.createButtonColorSelector(
                context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        ImageView imgEmoji = new ImageView(context);
        ResourceUtil.setImageBitmap(imgEmoji, daoManager,
                "com_torderio_ic_sticker.png");
        lp = new RelativeLayout.LayoutParams(chatToolIconSize, chatToolIconSize);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgEmoji.setLayoutParams(lp);
        btnSticker.addView(imgEmoji);
        btnSticker.setClickable(true);
        btnSticker.setOnClickListener(this);

        /* Photo */
        btnPhoto = new RelativeLayout(context);
        btnPhoto.setLayoutParams(new LinearLayout.LayoutParams(0,
                imgIconWidth, 1));
        Util.setViewBackground(btnPhoto, Util.createButtonColorSelector(
                context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        ImageView imgPhoto = new ImageView(context);
        ResourceUtil.setImageBitmap(imgPhoto, daoManager,
                "com_torderio_ic_photo.png");
        lp = new RelativeLayout.LayoutParams(chatToolIconSize, chatToolIconSize);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgPhoto.setLayoutParams(lp);
        btnPhoto.addView(imgPhoto);
        btnPhoto.setClickable(true);
        btnPhoto.setOnClickListener(this);

        /* Camera */
        btnCamera = new RelativeLayout(context);
        btnCamera.setLayoutParams(new LinearLayout.LayoutParams(0,
                imgIconWidth, 1));
        Util.setViewBackground(btnCamera, Util.createButtonColorSelector(
                context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        ImageView imgCamera = new ImageView(context);
        ResourceUtil.setImageBitmap(imgCamera, daoManager,
                "com_torderio_ic_camera.png");
        lp = new RelativeLayout.LayoutParams(chatToolIconSize, chatToolIconSize);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgCamera.setLayoutParams(lp);
        btnCamera.addView(imgCamera);
        btnCamera.setClickable(true);
        btnCamera.setOnClickListener(this);

        /* Voice */
        btnVoice = new RelativeLayout(context);
        btnVoice.setLayoutParams(new LinearLayout.LayoutParams(0,
                imgIconWidth, 1));
        Util.setViewBackground(btnVoice, Util.createButtonColorSelector(
                context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        ImageView imgAudio = new ImageView(context);
        ResourceUtil.setImageBitmap(imgAudio, daoManager,
                "com_torderio_ic_voice.png");
        lp = new RelativeLayout.LayoutParams(chatToolIconSize, chatToolIconSize);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgAudio.setLayoutParams(lp);
        btnVoice.addView(imgAudio);
        btnVoice.setClickable(true);
        // The voice button takes touches instead of clicks because recording runs while it is
        // pressed and stops on release.
        btnVoice.setOnTouchListener(this);

        layoutChatTool.addView(btnKeyboard);
        layoutChatTool.addView(btnSticker);
        layoutChatTool.addView(btnPhoto);
        // The camera button is left out of the bar when USING_FRAMEWORK equals UNITY_FRAMEWORK;
        // the other buttons then split the width.
        if (TordeRioSDK.USING_FRAMEWORK != TordeRioSDK.UNITY_FRAMEWORK) {
            layoutChatTool.addView(btnCamera);
        }
        layoutChatTool.addView(btnVoice);

        LinearLayout layoutChatInput = new LinearLayout(context);
        ResourceUtil.setViewId(layoutChatInput);
        layoutChatInput.setBackgroundColor(Color.WHITE);
        layoutChatInput.setOrientation(LinearLayout.HORIZONTAL);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ABOVE, layoutChatTool.getId());
        layoutChatInput.setLayoutParams(lp);

        /* Text Color */
        btnColor = new RelativeLayout(context);
        btnColor.setLayoutParams(new LinearLayout.LayoutParams(iconSize,
                imgIconWidth));
        Util.setViewBackground(btnColor, Util.createButtonColorSelector(
                context, Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        imgColor = new ImageView(context);
        ResourceUtil.setImageBitmap(imgColor, daoManager,
                "com_torderio_ic_chat_text_black.png");
        lp = new RelativeLayout.LayoutParams(chatToolIconSize, chatToolIconSize);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgColor.setLayoutParams(lp);
        btnColor.addView(imgColor);
        btnColor.setClickable(true);
        btnColor.setOnClickListener(this);

        /* Edt Input */
        edtInput = new EditText(context);
        ResourceUtil.setViewBackground(edtInput, null);
        edtInput.setTextColor(Color.BLACK);
        edtInput.setTextSize(14);
        // Default hint; once the topic is resolved it is replaced with either the write_a_message
        // or the chatting_as string.
        edtInput.setHint(daoManager.getStringByKey("write_a_message", language));
        edtInput.setHintTextColor(Color.parseColor("#d8d8d8"));
        edtInput.setGravity(Gravity.CLIP_VERTICAL);
        edtInput.setLayoutParams(new LinearLayout.LayoutParams(0,
                imgIconWidth, 1));
        edtInput.addTextChangedListener(this);
        // Input stays disabled until showMessages runs on the first history response.
        edtInput.setEnabled(false);

        /* Send */
        btnSend = new RelativeLayout(context);
        btnSend.setLayoutParams(new LinearLayout.LayoutParams(iconSize,
                imgIconWidth));
        Util.setViewId(btnSend);
        Util.setViewBackground(btnSend, Util.createButtonColorSelector(context,
                Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        iconSend = new ImageView(context);
        ResourceUtil.setImageBitmap(iconSend, daoManager, "ic_chat_like.png");
        lp = new RelativeLayout.LayoutParams(chatToolIconSize, chatToolIconSize);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        iconSend.setLayoutParams(lp);
        // The content description doubles as the button's mode flag: "like" sends "(V)", "send"
        // sends the typed text. onClick, afterTextChanged, processReceivedMessage and
        // processShowMessages read or set it.
        btnSend.setContentDescription("like");
        btnSend.addView(iconSend);
        btnSend.setClickable(true);
        btnSend.setOnClickListener(this);

        layoutChatInput.addView(btnColor);
        layoutChatInput.addView(edtInput);
        layoutChatInput.addView(btnSend);

        View line2 = new View(context);
        ResourceUtil.setViewId(line2);
        line2.setBackgroundColor(Color.parseColor(COLOR_LINE));
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DeviceUtil.convertDpToPixel(context, 1));
        lp.addRule(RelativeLayout.ABOVE, layoutChatInput.getId());
        line2.setLayoutParams(lp);

        RelativeLayout layoutContent = new RelativeLayout(context);
        layoutContent.setBackgroundColor(Color.WHITE);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Content fills the space between line1 and line2, so the list never runs under the top
        // bar or the input row.
        lp.addRule(RelativeLayout.BELOW, line1.getId());
        lp.addRule(RelativeLayout.ABOVE, line2.getId());
        layoutContent.setLayoutParams(lp);

        /* Loading */
        loading = new ProgressBar(context, null,
                android.R.attr.progressBarStyleLarge);
        loading.setIndeterminate(true);
        lp = new RelativeLayout.LayoutParams(
                DeviceUtil.convertDpToPixel(context, 24),
                DeviceUtil.convertDpToPixel(context, 24));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        loading.setLayoutParams(lp);
        // Centered spinner shown while the first history loads; getChatHistory and showMessages
        // toggle it.
        loading.setVisibility(View.VISIBLE);

        /* Loading more */
        RelativeLayout loadmoreHeader = new RelativeLayout(context);
        // A list header needs AbsListView.LayoutParams, since ListView lays out header views as
        // list children.
        loadmoreHeader.setLayoutParams(new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        progressBarLoadMore = new ProgressBar(context);
        lp = new RelativeLayout.LayoutParams(
                Util.convertDPToPixels(context, 14),
                Util.convertDPToPixels(context, 14));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.topMargin = Util.convertDPToPixels(context, 2);
        lp.bottomMargin = Util.convertDPToPixels(context, 2);
        progressBarLoadMore.setLayoutParams(lp);

        progressBarLoadMore.setVisibility(View.GONE);
        loadmoreHeader.addView(progressBarLoadMore);

        listView = new ConversationListView(context);
        listView.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setClipToPadding(false);
        // Stacking from the bottom with normal transcript mode keeps the newest rows at the bottom
        // and scrolls to a new row only when the last row is already visible.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        // The header takes list position 0, so every message row sits one position lower than its
        // messageList index.
        listView.addHeaderView(loadmoreHeader);
        listView.setAdapter(adapter);
        listView.setData(messageList);
        listView.setRowAdditionAnimationListener(this);
        // Scrolling near the top triggers onReverseLoadMore to fetch older messages.
        listView.setOnScrollListener(new ReverseEndlessScrollListener(this));

        layoutContent.addView(loading);
        layoutContent.addView(listView);

        rootView.addView(imgClose);
        rootView.addView(imgInfo);
        rootView.addView(line1);
        rootView.addView(layoutChatTool);
        rootView.addView(layoutChatInput);
        rootView.addView(line2);
        rootView.addView(layoutContent);
        // Added last, so it draws above layoutContent where the two overlap.
        rootView.addView(layoutConnectionStatus);

        // Restores the saved text color; it has to come after imgColor is created because it sets
        // that icon.
        getTextColor();
        return rootView;
    }

    /**
     * Resolves the conversation through one of two paths: with a topicId it goes through
     * getTopicInfo, otherwise through a user or alias chat lookup answered by chatInfoListener.
     * Both paths end in getUserList and then history loading.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        topicId = getArguments().getString("topicId");
        backToList = getArguments().getBoolean("backToList");

        if (!TextUtils.isEmpty(topicId)) {
            getTopicInfo(topicId);
        } else {
            // A null userId argument marks an alias chat, whose target id is read from aliasId
            // instead.
            oppositeUserId = getArguments().getString("userId");
            if (oppositeUserId == null) {
                TordeRioLog.d(context, "Alias chat");
                oppositeUserId = getArguments().getString("aliasId");
                networkOperator.getAliasChat(TAG, oppositeUserId,
                        chatInfoListener, chatInfoErrorListener);
            } else {
                TordeRioLog.d(context, "user chat");
                networkOperator.getUserChat(TAG, oppositeUserId,
                        chatInfoListener, chatInfoErrorListener);
            }
        }

        // With isSupport set the info button is hidden, and onDismiss posts a finish event for the
        // host activity.
        if (getArguments().getBoolean("isSupport")) {
            imgInfo.setVisibility(View.INVISIBLE);
        }
        
        ws.sendGaScreenView("conversation");
    }

    /**
     * daoManager is fetched before anything else because setContentView and most later steps read
     * strings and images through it. The broadcast receiver is registered here, so the status
     * branches in it check layoutConnectionStatus for null for the time before the view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        orientation = Util.getScreenOrientation(context);

        daoManager = DaoManager.getInstance(context);

        // A missing or unreadable cache file yields null and the topic list stays empty.
        Subscription subscription = getCachedSubscription();
        if (subscription != null) {
            List<Subscription.SubscribeTopic> topics = subscription.topics;
            for (Subscription.SubscribeTopic topic : topics) {
                Log.d("CVBCNBCVBCV", topic.topicName);
                subscribedTopics.add(topic.topicName);
            }
        }

        networkOperator = TordeRioWS.getInstance().initialize(context);

        adapter = new ConversationAdapter(context, 0, messageList);

        conversationManager = ConversationManager.getInstance(context);

        userId = pref.getUserId();

        // Register chat broadcast receiver
        registerChatReceiver();

        // The phone listener stops any recording as soon as a call starts ringing or goes
        // off-hook.
        mTeleManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        mTeleManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while recording; it is acquired in
        // startRecording and released in localStopRecording.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundRecorder");

        inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        adapter = new ConversationAdapter(context, 0, messageList);
    }

    /**
     * While the topic is on screen it is marked as the active topic, which lets publishSeenMessage
     * send receipts, and any pending notification for it is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!TextUtils.isEmpty(topicId)) {
            pref.setCurrentActiveTopic(topicId);
            // Clear message notification
            if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
                Intent intent = new Intent(
                        "com.torderio.android.currentActiveTopic");
                intent.putExtra("topicId", topicId);
                context.sendBroadcast(intent);
            }

            NotificationManager nManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // A notification id of 0 means no notification is stored for this topic; otherwise its
            // stored rows and message links are deleted and the notification is cancelled by the
            // same id cast to int.
            long notificationId = daoManager.getNotificationId(topicId);
            if (notificationId != 0) {
                daoManager.getNotificationDao().deleteByKey(notificationId);
                daoManager.getNotificationMessageDao().deleteByKeyInTx(
                        daoManager.getMessageIdByNotificationId(notificationId));
                nManager.cancel((int) notificationId);
            }
        }
    }

    /**
     * Clears the active topic so publishSeenMessage returns early while the dialog is paused, and
     * tells the other package through the same broadcast with an empty topic id.
     */
    @Override
    public void onPause() {
        super.onPause();

        pref.setCurrentActiveTopic("");
        if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
            Intent intent = new Intent("com.torderio.android.currentActiveTopic");
            intent.putExtra("topicId", "");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Undoes the registrations made in onCreate (receiver) and onAttach (EventBus).
     */
    @Override
    public void onDetach() {
        super.onDetach();

        context.unregisterReceiver(msgReceiver);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        
        // Support chats end the hosting activity when the dialog goes away.
        if (getArguments().getBoolean("isSupport")) {
            EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        
        // Cancelling the dialog, for example with back, reopens the chat list when the arguments
        // asked for it.
        if (backToList) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ChatFragment.newInstance().show(ft, "CHAT");
        }
    }

    /**
     * Every click first removes any open sticker, photo or camera dialog in one transaction.
     * Branches that show a new dialog hand that transaction to show(), which commits it; the
     * close, info, keyboard and send branches commit it themselves.
     */
    @Override
    public void onClick(View v) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        hidePrevFragment(ft);

        if (v == imgClose) {
            ft.commit();
            
            // The chat list is shown before dismiss() so the return to it happens in the same
            // click.
            if (backToList) {
                ChatFragment.newInstance().show(getFragmentManager(), "CHAT");
            }
            dismiss();
        } else if (v == imgInfo) {
            // The info button opens a deep link in the other package when it is installed,
            // carrying ids, a display name, the access token and the user id; otherwise it opens
            // the web page.
            ft.commit();
            if (!TextUtils.isEmpty(topicId)) {
                // Load topic info
                String clanUri;
                // A "clan" topic links to the clan page; any other topic type links to the friend
                // picked in checkTopicSubType.
                if (topic.getType().equals("clan")) {
                    if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
                        clanUri = String
                                .format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
                                        topic.getTopicId(), topic.getName(),
                                        pref.getAccessToken(), userId);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setPackage("com.ralbetec.torderio");
                        intent.setData(Uri.parse(clanUri));
                        startActivity(intent);
                    } else {
                        Util.goToTordeRioWeb(context);
                    }
                } else { // user to user
                    TordeRioLog.d("is topic, not type clan, type = "
                            + topic.getType());
                    if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
                        clanUri = "";

                        // With no friend found the URI stays empty and the intent is still sent.
                        if (friend != null) {
                            if (friend.getAliasId() != null) {
                                // alias
                                clanUri = String
                                        .format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
                                                friend.getAliasId(),
                                                topic.getName(),
                                                pref.getAccessToken(), userId);
                            } else {
                                // user
                                clanUri = String
                                        .format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
                                                friend.getUserId(),
                                                topic.getName(),
                                                pref.getAccessToken(), userId);
                            }
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setPackage("com.ralbetec.torderio");
                        intent.setData(Uri.parse(clanUri));
                        startActivity(intent);

                    } else {
                        Util.goToTordeRioWeb(context);
                    }
                }
            } else {
                // Load user info
                if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
                    String clanUri = "";

                    // The opposite id equals the userId argument only in a user chat; otherwise it
                    // came from the aliasId argument, so the alias link is built.
                    if (oppositeUserId.equals(getArguments().getString(
                            "userId"))) {
                        // user
                        clanUri = String
                                .format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
                                        friend.getUserId(),
                                        friend.getDisplayName(),
                                        pref.getAccessToken(), userId);
                    } else {
                        // alias
                        clanUri = String
                                .format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
                                        friend.getAliasId(),
                                        friend.getDisplayName(),
                                        pref.getAccessToken(), userId);
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.ralbetec.torderio");
                    intent.setData(Uri.parse(clanUri));
                    startActivity(intent);

                } else {
                    Util.goToTordeRioWeb(context);
                }
            }
        } else if (v == btnKeyboard) {
            ft.commit();
            showKeyboard();
        } else if (v == btnSticker) {
            // The chosen sticker comes back through onEventMainThread(StickerClickEvent).
            StickerHolderFragment fragment = StickerHolderFragment
                    .newInstance(null);
            fragment.show(ft, "sticker");
        } else if (v == btnColor) {
            // The popup is anchored at the color button; a chosen position is applied by
            // onEventMainThread(TextColorSelectEvent).
            ColorPickerWindow colorPickerWindow = new ColorPickerWindow(context);
            colorPickerWindow.showAtLocation(btnColor, Gravity.NO_GRAVITY, 0, 0);
        } else if (v == btnPhoto) {
            // Load photo gallery
            PhotoPickerFragment photoPickerFragment = PhotoPickerFragment
                    .newInstance();
            // A picked photo comes back as SelectPhotoEvent with its media id.
            photoPickerFragment.show(ft, "photoPickerFragment");
        } else if (v == btnCamera) {
            // Launch camera
            FloatCameraFragment floatCameraFragment = FloatCameraFragment
                    .newInstance(pref.isUseFrontCamera());
            // The camera dialog opens with the front or back camera according to the saved
            // preference.
            floatCameraFragment.show(ft, "camera");
        } else if (v == btnSend) {
            ft.commit();

            // Nothing is sent before the topic is resolved, since the message needs topic ids and
            // paths.
            if (!isFullyInitialized) {
                return;
            }

            // In "send" mode empty input is ignored; in "like" mode the press goes on and sends
            // "(V)".
            if (btnSend.getContentDescription().equals("send")
                    && TextUtils.isEmpty(edtInput.getText().toString())) {
                return;
            }

            boolean shouldShowDivider = false;
            boolean isAlias = false;

            TextMessage message = new TextMessage();

            // When the topic has an alias the message goes out under that alias and name;
            // otherwise under the signed-in user's id and display name.
            if (topic.getAliasId() != null
                    && !TextUtils.isEmpty(topic.getAliasId())) {
                message.setFromAliasId(topic.getAliasId());
                message.setFromUserName(topic.getAliasName());
                isAlias = true;
            } else {
                message.setFromUserId(pref.getUserId());
                message.setFromUserName(pref.getDisplayName());
            }

            message.setType("text");

            long currentMillis = System.currentTimeMillis();
            message.setTimestamp(Util.parseFullTime(currentMillis));
            message.setMessageId(MessageGenerator.generateMessageId());
            // Status 1 marks the row as sending; MQTT_PUBLISH_SENT sets it to 0 and
            // MQTT_PUBLISH_FAILED to 2.
            message.setStatus(1);

            // A divider row goes in just before this one when the newest row came from someone
            // else; the comparison uses the user id even when sending as an alias.
            if (!TextUtils.equals(lastMessageUserId, pref.getUserId())) {
                lastMessageUserId = pref.getUserId();
                messageList.add(new DividerMessageItem(context));
                shouldShowDivider = true;
            }

            TextMessageItem textMessageItem;

            if (btnSend.getContentDescription().equals("send")) {
                // Only trailing whitespace is removed: "hi  \n" goes out as "hi", and leading
                // spaces are kept.
                message.setText(edtInput.getText().toString().replaceAll("\\s+$", ""));
                
                // The hex form drops the first two characters, which hold alpha. For example,
                // 0xFF0000CC gives "ff0000cc", which is sent as "0000cc".
                String color = Integer.toHexString(selectedTextColor);
                message.setTextColor(color.substring(2, color.length()));

                textMessageItem = new TextMessageItem(context,
                        message, ColorParser.parseColor("1d67f1"),
                        shouldShowDivider, true, daoManager);

            } else {
                message.setText("(V)");

                textMessageItem = new TextMessageItem(context, message,
                        ColorParser.parseColor("1d67f1"), shouldShowDivider,
                        true, daoManager);
            }

            // The row is shown and saved at once; the publish result later updates its status by
            // message id.
            addMessageToList(textMessageItem, currentMillis, true);

            // The payload goes out as arg2 with the publish path as arg1 and the message id as
            // arg3, which the sent and failed broadcasts echo back.
            sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
                    MessageGenerator.generateTextMessage(message, topic.getTopicId(), isAlias),
                    message.getMessageId());

            // Clearing the input fires afterTextChanged, which puts the button back into the right
            // mode.
            edtInput.setText("");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Milliseconds for the hold check; the next line stores the same moment in seconds for
            // the clip length.
            timeStartVoice = System.currentTimeMillis();
            startRecording();
            startRecordTime = System.currentTimeMillis() / 1000;
            break;
        case MotionEvent.ACTION_UP:
            // The recorder is stopped on every release, including the short presses that are
            // thrown away below.
            localStopRecording();

            long timeElapsed = System.currentTimeMillis() - timeStartVoice;
            // Presses under 1000 ms only show a hint; the short file is not sent.
            if (timeElapsed < 1000) {
                Toast.makeText(context, "Hold to send voice message",
                        Toast.LENGTH_LONG).show();
                return false;
            }

            stopRecordTime = System.currentTimeMillis() / 1000;
            // Lengths come from second-truncated times. For example, a press at 10.9 s and release
            // at 12.1 s gives 12 - 10 = 2 seconds.
            recordLength = stopRecordTime - startRecordTime;

            generatePreSendVoiceMessage();
            break;
        }
        // Returning false lets the view's own touch handling run; because btnVoice is clickable
        // that consumes ACTION_DOWN, which keeps ACTION_UP coming to this listener.
        return false;
    }

    @Override
    public void onRowAdditionAnimationStart() {
    }

    @Override
    public void onRowAdditionAnimationEnd() {
    }

    public void onEventMainThread(Event.TextColorSelectEvent e) {
        selectTextColor(e.getPosition());
    }

    public void onEventMainThread(Event.SelectPhotoEvent e) {
        // Get image file
        loadSelectedPhoto(e.getId());
    }

    /**
     * Builds an outgoing sticker the same way as a text message (identity, timestamp, new id,
     * status 1, divider check), with wire type "sticky", then shows, saves and publishes it.
     */
    public void onEventMainThread(Event.StickerClickEvent e) {
        boolean shouldShowDivider = false;
        boolean isAlias = false;
        StickerMessage message = new StickerMessage(e.getStickerId());

        if (topic.getAliasId() != null
                && !TextUtils.isEmpty(topic.getAliasId())) {
            message.setFromAliasId(topic.getAliasId());
            message.setFromUserName(topic.getAliasName());
            isAlias = true;
        } else {
            message.setFromUserId(pref.getUserId());
            message.setFromUserName(pref.getDisplayName());
        }
        message.setType("sticky");

        long currentMillis = System.currentTimeMillis();
        message.setTimestamp(Util.parseFullTime(currentMillis));
        message.setMessageId(MessageGenerator.generateMessageId());

        message.setStatus(1);

        if (!TextUtils.equals(lastMessageUserId, pref.getUserId())) {
            lastMessageUserId = pref.getUserId();
            messageList.add(new DividerMessageItem(context));
            shouldShowDivider = true;
        }

        StickerMessageItem stickerMessageItem = new StickerMessageItem(context,
                message, TAG, ColorParser.parseColor("1d67f1"),
                shouldShowDivider, true);

        addMessageToList(stickerMessageItem, currentMillis, true);

        sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
                MessageGenerator.generateStickerMessage(message, topic.getTopicId(), isAlias),
                message.getMessageId());
    }

    /**
     * Drops the first row whose message id matches, through the adapter so the list view
     * refreshes; the loop stops at that match.
     */
    private void removeMessageItemInList(String messageId) {
        for (MessageItem messageItem : messageList) {
            if (TextUtils.equals(messageItem.getMessage().getMessageId(),
                    messageId)) {
                adapter.remove(messageItem);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Publishes a failed message again with status 1 and a new timestamp. Text and sticker rows
     * are removed from the list before publishing, image rows stay and are refreshed, and voice
     * rows are republished with the URL they already hold.
     */
    public void onEventMainThread(Event.ResendMessageEvent e) {
        String msgType = e.getMessage().getType();
        boolean isAlias = aliasId != null;

        if (msgType.equalsIgnoreCase("text")) {
            removeMessageItemInList(e.getMessage().getMessageId());

            TextMessage message = (TextMessage) e.getMessage();
            message.setStatus(1);
            message.setTimestamp(Util.parseFullTime(System
                    .currentTimeMillis()));

            sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
                    MessageGenerator.generateTextMessage(message, topic.getTopicId(), isAlias),
                    e.getMessage().getMessageId());
        } else if (msgType.equalsIgnoreCase("image")) {
            final ImageMessage imageMessage = (ImageMessage) e.getMessage();
            imageMessage.setStatus(1);
            imageMessage.setTimestamp(Util.parseFullTime(System
                    .currentTimeMillis()));

            adapter.notifyDataSetChanged();

            // An image still holding a local path has not been uploaded yet, so it is uploaded
            // first and then sent from the upload result; one that already has a server URL is
            // published directly.
            if (imageMessage.getLocalPath() != null
                    && !TextUtils.isEmpty(imageMessage.getLocalPath())) {
                uploadBitmapAsync(imageMessage.getLocalPath(), "image",
                        pref.getAccessToken(), topic.getTopicId())
                        .onSuccess(new Continuation<String, Object>() {

                            @Override
                            public Object then(Task<String> task)
                                    throws Exception {
                                updateImageMessage(task.getResult(),
                                        imageMessage);
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);
            } else if (imageMessage.getUrl() != null
                    && !TextUtils.isEmpty(imageMessage.getUrl())) {
               sendUploadedImageMessage(imageMessage);
            }
        } else if (msgType.equalsIgnoreCase("sticky")) {
            removeMessageItemInList(e.getMessage().getMessageId());

            StickerMessage message = (StickerMessage) e.getMessage();
            message.setStatus(1);
            message.setTimestamp(Util.parseFullTime(System
                    .currentTimeMillis()));

            sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
                    MessageGenerator.generateStickerMessage(message, topic.getTopicId(), isAlias),
                    e.getMessage().getMessageId());
        } else if (msgType.equalsIgnoreCase("voice")) {
            VoiceMessage message = (VoiceMessage) e.getMessage();
            message.setStatus(1);
            message.setTimestamp(Util.parseFullTime(System
                    .currentTimeMillis()));

            sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
                    MessageGenerator.generateVoiceMessage(message, topic.getTopicId(), isAlias),
                    e.getMessage().getMessageId());
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the first row whose id matches, ignoring case, then deletes the stored message and
     * refreshes the list on the UI thread.
     */
    public void onEventMainThread(final Event.DeleteMessageEvent e) {
        Task.call(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                for (MessageItem messageItem : messageList) {
                    if (e.getMessage()
                            .getMessageId()
                            .equalsIgnoreCase(
                                    messageItem.getMessage().getMessageId())) {
                        messageList.remove(messageItem);
                        break;
                    }
                }
                return null;
            }

        }).onSuccess(new Continuation<Object, Object>() {

            @Override
            public Object then(Task<Object> task) throws Exception {
                conversationManager.deleteMessage(e.getMessage()
                        .getMessageId());
                adapter.notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    /**
     * Hides the status strip 3000 ms after a connected or connection-lost notice; connecting and
     * no-connection notices stay until the next change.
     */
    private void hideConnectionStatus() {
        Handler handler = new Handler();
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (layoutConnectionStatus != null) {
                    layoutConnectionStatus.setVisibility(View.GONE);
                }
            }
        };
        handler.removeCallbacks(mRunnable);
        handler.postDelayed(mRunnable, 3000);
    }

    /**
     * Registers one receiver for the chat action, and the flag keeps this to a single
     * registration. Each intent carries an int "msgtype" and up to three strings arg1..arg3 whose
     * meaning depends on the type.
     */
    private void registerChatReceiver() {
        // Register receiver
        if (!isMsgReceiverRegistered) {
            msgReceiver = new MainBroadcastReceiver() {

                @Override
                public void gotBroadcast(Context context, Intent intent) {
                    Bundle b1 = intent.getExtras();
                    int msgType = b1.getInt("msgtype");
                    String topicPathSub;
                    String topicId;
                    switch (msgType) {
                    // Each connection case sets the status text and strip color; connected and
                    // connection-lost also schedule the strip to hide.
                    case ChatService.MQTT_CONNECTED:
                        if (layoutConnectionStatus != null) {
                            textConnectionStatus.setText(daoManager
                                    .getStringByKey("chat_connected", language));
                            layoutConnectionStatus.setVisibility(View.VISIBLE);
                            layoutConnectionStatus
                                    .setBackgroundColor(ColorParser
                                            .parseColor("009900"));

                            // Hide status bar
                            hideConnectionStatus();
                        }
                        break;
                    case ChatService.MSG_MQTT_CONNECTING:
                        if (layoutConnectionStatus != null) {
                            textConnectionStatus.setText(daoManager
                                    .getStringByKey("connecting", language));
                            layoutConnectionStatus.setVisibility(View.VISIBLE);
                            layoutConnectionStatus
                                    .setBackgroundColor(ColorParser
                                            .parseColor("f59105"));
                        }
                        break;
                    case ChatService.MQTT_NO_CONNECTION:
                        if (layoutConnectionStatus != null) {
                            textConnectionStatus.setText(daoManager
                                    .getStringByKey("no_internet_connection",
                                            language));
                            layoutConnectionStatus.setVisibility(View.VISIBLE);
                            layoutConnectionStatus
                                    .setBackgroundColor(ColorParser
                                            .parseColor("d81e3d"));
                        }
                        break;
                    case ChatService.MQTT_CONNECTION_LOST:
                        if (layoutConnectionStatus != null) {
                            textConnectionStatus.setText(daoManager
                                    .getStringByKey("connection_lost", language));
                            layoutConnectionStatus.setVisibility(View.VISIBLE);
                            layoutConnectionStatus
                                    .setBackgroundColor(ColorParser
                                            .parseColor("d81e3d"));

                            // Hide status bar
                            hideConnectionStatus();
                        }
                        break;
                    case ChatService.MQTT_PUBLISH_ARRIVED:
                        // Arrivals before the topic is resolved are dropped, since the checks
                        // below read topic.
                        if (!isFullyInitialized) {
                            return;
                        }

                        // arg2 holds a JSON envelope; only type "MESSAGE" is handled, with the
                        // payload under "data".
                        String message = b1.getString("arg2");
                        try {
                            JSONObject messageJson = new JSONObject(message);
                            String event = messageJson.getString("type");

                            if (TextUtils.equals(event, "MESSAGE")) {
                                JSONObject dataJson = messageJson
                                        .getJSONObject("data");

                                topicId = dataJson.getString("topicId");
                                String type = dataJson.getString("type");

                                // Messages for other topics are ignored here.
                                if (TextUtils.equals(topicId,
                                        topic.getTopicId())) {
                                    // Join, kick and leave notices become action rows shown but
                                    // not saved, since saveMessageToDB is false.
                                    if (type.equalsIgnoreCase("add_user")
                                            || type.equalsIgnoreCase("kick_user")
                                            || type.equalsIgnoreCase("left")) {
                                        TextMessage message2 = new TextMessage();
                                        message2.setText(dataJson
                                                .getString("text"));

                                        if (dataJson.has("timestamp")) {
                                            message2.setTimestamp(dataJson
                                                    .getString("timestamp"));
                                        }

                                        message2.setType(type);

                                        if (dataJson.has("messageId")) {
                                            message2.setMessageId(dataJson
                                                    .getString("messageId"));
                                        }

                                        ActionMessageItem actionMessageItem = new ActionMessageItem(
                                                context, message2);
                                        addMessageToList(actionMessageItem, 0,
                                                false);

                                    } else if (type.equalsIgnoreCase("read")) {
                                        // Only the first id in a receipt is checked, and it must
                                        // equal afterMessageId; receipts for older messages are
                                        // ignored.
                                        JSONArray messageIdArray = dataJson
                                                .getJSONArray("ids");

                                        String messageId = "";
                                        if (messageIdArray.length() > 0) {
                                            messageId = messageIdArray
                                                    .getString(0);
                                        }

                                        if (TextUtils.equals(messageId,
                                                afterMessageId)) {
                                            JSONObject userJson = dataJson
                                                    .getJSONObject("from");

                                            String strUserId = "";
                                            String strAliasId = "";

                                            if (userJson.has("aliasId")) {
                                                strAliasId = userJson
                                                        .getString("aliasId");
                                            }

                                            if (userJson.has("userId")) {
                                                strUserId = userJson
                                                        .getString("userId");
                                            }

                                            String name = userJson
                                                    .getString("fullname");

                                            // The reader is added to the seen row only when it is
                                            // not the signed-in user or alias and not the sender
                                            // of the newest row.
                                            if (topic.getAliasId() == null) {
                                                if (!TextUtils.equals(strUserId,
                                                        userId)
                                                        && !TextUtils
                                                                .equals(strUserId,
                                                                        lastMessageUserId)) {
                                                    processSeenMessage(name);
                                                }
                                            } else {
                                                if (!TextUtils.equals(
                                                        strAliasId,
                                                        topic.getAliasId())
                                                        && !TextUtils
                                                                .equals(strAliasId,
                                                                        lastMessageUserId)) {
                                                    processSeenMessage(name);
                                                }
                                            }
                                        }

                                    } else {
                                        // Every other type is treated as a chat message.
                                        processReceivedMessage(dataJson);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing field drops this broadcast after logging
                            // the stack trace.
                            e.printStackTrace();
                        }
                        break;
                    case ChatService.MQTT_PUBLISH_SENT:
                        // For sent and failed results arg1 is the message id given as arg3 when
                        // publishing.
                        String topicId2 = b1.getString("arg1");
                        TordeRioLog.d(context, "MQTT message sent " + topicId2);
                        processSuccessMessage(b1.getString("arg1"));
                        break;
                    case ChatService.MQTT_PUBLISH_FAILED:
                        processFailMessage(b1);
                        break;
                    // For unsubscribe arg1 is the topic path and arg2 the topic id; leaving the
                    // current topic posts LeaveGroupEvent and closes the dialog.
                    case ChatService.MQTT_UNSUBSCRIBE:
                        topicPathSub = b1.getString("arg1");
                        topicId = b1.getString("arg2");
                        TordeRioLog.d(context, "MQTT unsubscribe " + topicPathSub
                                + ", " + topicId);
                        if (TextUtils.equals(topicId, topic.getTopicId())) {
                            EventBus.getDefault().post(
                                    new Event.LeaveGroupEvent(topic));
                            dismiss();
                        }
                        break;
                    }
                }
            };
            // Registered on the context, which is also used to unregister in onDetach.
            context.registerReceiver(msgReceiver, new IntentFilter(
                    "com.ralbetec.torderio.MESSAGE"));
            isMsgReceiverRegistered = true;
        }
    }

    /**
     * Reads the cached subscription JSON file stored under the package name; an empty file or any
     * exception while reading or parsing gives null.
     */
    private Subscription getCachedSubscription() {
        Subscription result = null;
        try {
            String response = Util.getStringFromFile(context.getPackageName(),
                    "subs.torderio");
            if (!TextUtils.isEmpty(response)) {
                JSONObject jSubscription = new JSONObject(response);
                result = JSONUtil.parseSubscriptions(jSubscription);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Turns one incoming message into a row: queues its id for a seen receipt, inserts a divider
     * when the sender changes, adds the row, and publishes receipts for messages from others.
     * Messages from the signed-in user or topic alias are added but not acknowledged.
     */
    private void processReceivedMessage(JSONObject dataJson) {
        try {
            boolean shouldShowDivider = false;
            boolean isAlias = false;

            String type = dataJson.getString("type");
            JSONObject from = dataJson.getJSONObject("from");
            String messageId = dataJson.getString("messageId");

            seenMsgIds.add(messageId);

            String senderId;
            // The presence of "aliasId" in "from" decides whether the sender is an alias or a
            // user.
            if (from.has("aliasId")) {
                senderId = from.getString("aliasId");
                isAlias = true;
            } else {
                senderId = from.getString("userId");
                isAlias = false;
            }
            String senderName = from.getString("fullname");

            if (!TextUtils.equals(senderId, lastMessageUserId)) {
                lastMessageUserId = senderId;
                messageList.add(new DividerMessageItem(context));

                shouldShowDivider = true;
            }

            // Own messages are recognized by the topic alias for alias senders and by the user id
            // otherwise.
            if (isAlias) {
                if (TextUtils.equals(senderId, topic.getAliasId())) {
                    addMessageReceived(type, messageId, dataJson, senderId,
                            senderName, shouldShowDivider, isAlias, true);
                } else {
                    addMessageReceived(type, messageId, dataJson, senderId,
                            senderName, shouldShowDivider, isAlias, false);

                    publishSeenMessage(seenMsgIds);
                }
            } else {
                if (TextUtils.equals(senderId, userId)) {
                    addMessageReceived(type, messageId, dataJson, senderId,
                            senderName, shouldShowDivider, isAlias, true);
                } else {
                    addMessageReceived(type, messageId, dataJson, senderId,
                            senderName, shouldShowDivider, isAlias, false);

                    publishSeenMessage(seenMsgIds);
                }
            }

            // When the input is empty the send button follows the newest sender: "send" if it was
            // the signed-in user or alias, otherwise "like".
            if (TextUtils.isEmpty(edtInput.getText().toString())) {
                if(topic.getAliasId() != null) {
                    if (lastMessageUserId.equals(topic.getAliasId())) {
                        iconSend.setImageBitmap(Util
                                .decodeBitmapFromBase64(daoManager
                                        .getImageByName("com_torderio_ic_send.png")));
                        btnSend.setContentDescription("send");
                    } else {
                        iconSend.setImageBitmap(Util
                                .decodeBitmapFromBase64(daoManager
                                        .getImageByName("ic_chat_like.png")));
                        btnSend.setContentDescription("like");
                    }
                } else {
                    if (lastMessageUserId.equals(pref.getUserId())) {
                        iconSend.setImageBitmap(Util
                                .decodeBitmapFromBase64(daoManager
                                        .getImageByName("com_torderio_ic_send.png")));
                        btnSend.setContentDescription("send");
                    } else {
                        iconSend.setImageBitmap(Util
                                .decodeBitmapFromBase64(daoManager
                                        .getImageByName("ic_chat_like.png")));
                        btnSend.setContentDescription("like");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row for an incoming text, sticker, image or voice message, with the local current
     * time as its timestamp and status 0; other types add nothing. isOwnMessage only decides
     * whether the topic's read flag is updated, since every row here is built with the others'
     * color and the not-own flag.
     */
    private void addMessageReceived(String type, String messageId,
            JSONObject dataJson, String senderId, String senderName,
            boolean shouldShowDivider, boolean isAlias, boolean isOwnMessage)
            throws JSONException {
        if (!isOwnMessage) {
            conversationManager.updateTopicRead(topic.getTopicId(),
                    false);
        }

        if (TextUtils.equals(type, "text")) {
            TextMessage message = new TextMessage();
            message.setMessageId(messageId);
            // A missing required field throws JSONException, which ends processing in
            // processReceivedMessage's catch.
            message.setText(dataJson.getString("text"));
            
            // Text without a color is shown with "000000".
            if(dataJson.has("textColor")) {
                message.setTextColor(dataJson.getString("textColor"));
            } else {
                message.setTextColor("000000");
            }

            message.setFromUserId(senderId);
            message.setFromUserName(senderName);
            message.setType("text");

            long currentMillis = System.currentTimeMillis();
            message.setTimestamp(Util.parseFullTime(currentMillis));

            message.setStatus(0);

            TextMessageItem textMessageItem = new TextMessageItem(context,
                    message, ColorParser.parseColor("8E8E93"),
                    shouldShowDivider, false, daoManager);

            addMessageToList(textMessageItem, currentMillis, false);
        } else if (TextUtils.equals(type, "sticky")) {
            StickerMessage message = new StickerMessage();
            message.setMessageId(messageId);
            message.setFromUserId(senderId);
            message.setFromUserName(senderName);
            message.setStickerId(dataJson.getString("emojiId"));
            message.setType("sticky");

            long currentMillis = System.currentTimeMillis();
            message.setTimestamp(Util.parseFullTime(currentMillis));

            message.setStatus(0);

            StickerMessageItem stickerMessageItem = new StickerMessageItem(
                    context, message, TAG, ColorParser.parseColor("8E8E93"),
                    shouldShowDivider, false);

            addMessageToList(stickerMessageItem, currentMillis, false);
        } else if (TextUtils.equals(type, "image")) {
            ImageMessage message = new ImageMessage();
            message.setMessageId(messageId);
            message.setFromUserId(senderId);
            message.setFromUserName(senderName);
            message.setAttachmentId(dataJson.getString("attachmentId"));
            message.setHeight(dataJson.getInt("height"));
            message.setThumb(dataJson.getString("thumb"));
            message.setUrl(dataJson.getString("url"));
            message.setWidth(dataJson.getInt("width"));
            message.setType("image");

            long currentMillis = System.currentTimeMillis();
            message.setTimestamp(Util.parseFullTime(currentMillis));

            message.setStatus(0);

            ImageMessageItem imageMessageItem = new ImageMessageItem(activity,
                    message, ColorParser.parseColor("8E8E93"),
                    shouldShowDivider, false);

            addMessageToList(imageMessageItem, currentMillis, false);
        } else if (TextUtils.equals(type, "voice")) {
            VoiceMessage message = new VoiceMessage();
            message.setMessageId(messageId);
            message.setFromUserId(senderId);
            message.setFromUserName(senderName);
            message.setAttachmentId(dataJson.getString("attachmentId"));
            message.setUrl(dataJson.getString("url"));
            message.setLength(dataJson.getLong("length"));
            message.setType("voice");

            long currentMillis = System.currentTimeMillis();
            message.setTimestamp(Util.parseFullTime(currentMillis));

            message.setStatus(0);

            VoiceMessageItem voiceMessageItem = new VoiceMessageItem(activity,
                    message, ColorParser.parseColor("8E8E93"),
                    shouldShowDivider, false);

            addMessageToList(voiceMessageItem, currentMillis, false);
        }
    }

    /**
     * Checks by message id, scanning from the newest row backwards, so an incoming copy of a row
     * already added locally is found quickly.
     */
    private boolean containsMessage(MessageItem messageItem) {
        Message message = messageItem.getMessage();
        boolean result = false;
        int length = messageList.size();
        for (int i = length - 1; i >= 0; i--) {
            MessageItem item = messageList.get(i);
            if (message.getMessageId().equals(item.getMessage().getMessageId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Runs the duplicate check in the background and the list change on the UI thread. A new row
     * becomes afterMessageId, the seen row is taken out so it does not stay above the new message,
     * and the row is saved only when saveMessageToDB is true.
     */
    private void addMessageToList(final MessageItem messageItem,
            final long currentMillis, final boolean saveMessageToDB) {
        Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return containsMessage(messageItem);
            }
        }).onSuccess(new Continuation<Boolean, Void>() {
            @Override
            public Void then(Task<Boolean> task) throws Exception {
                if (task.getResult()) {
                    Log.d(TAG, "Message already added");
                } else {
                    afterMessageId = messageItem.getMessage().getMessageId();

                    // Remove seen message item
                    if (seenMessageItem != null) {
                        messageList.remove(seenMessageItem);
                    }

                    listView.addRow(messageItem);

                    if (saveMessageToDB) {
                        conversationManager.addMessageToDB(
                                messageItem.getMessage(), 1,
                                topic.getTopicId());
                    }
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Broadcasts a request with msgtype and arg1..arg3 in the extras under the same action the
     * receiver listens on.
     */
    private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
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
     * Rebuilds the seen row: the old one is removed, the reader name is added once, and a new row
     * with the joined names is appended at the end. For example, receipts from A then B leave
     * seenList [A, B].
     */
    private void processSeenMessage(String name) {
        if (seenMessageItem != null) {
            messageList.remove(seenMessageItem);
        }

        if (!seenList.contains(name)) {
            seenList.add(name);
        }

        seenMessageItem = new SeenMessageItem(context,
                ConversationManager.getSeenMessage(context, seenList));
        messageList.add(messageList.size(), seenMessageItem);

        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the first row with the sent id, ignoring case, in the background, sets status 0 with a
     * fresh timestamp in memory and in the database, then refreshes the list on the UI thread.
     */
    private void processSuccessMessage(final String messageId) {
        Task.callInBackground(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                for (MessageItem messageItem : messageList) {
                    Message message = messageItem.getMessage();
                    if (messageId.equalsIgnoreCase(message.getMessageId())) {
                        message.setStatus(0);

                        // Time stamp
                        message.setTimestamp(Util.parseFullTime(System
                                .currentTimeMillis()));

                        conversationManager.updateMessage(messageId, 0);
                        break;
                    }
                }

                return null;
            }

        }).onSuccess(new Continuation<Object, Object>() {

            @Override
            public Object then(Task<Object> task) throws Exception {
                adapter.notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    /**
     * Same lookup as processSuccessMessage, but sets status 2 so the row can be resent or deleted;
     * the timestamp stays unchanged.
     */
    private void processFailMessage(Bundle bundle) {
        final String messageId = bundle.getString("arg1");

        Task.callInBackground(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
                for (MessageItem messageItem : messageList) {
                    Message message = messageItem.getMessage();
                    if (messageId.equalsIgnoreCase(message.getMessageId())) {
                        message.setStatus(2);
                        conversationManager.updateMessage(messageId, 2);
                        break;
                    }
                }

                return null;
            }

        }).onSuccess(new Continuation<Object, Object>() {

            @Override
            public Object then(Task<Object> task) throws Exception {
                adapter.notifyDataSetChanged();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void showKeyboard() {
        edtInput.setVisibility(View.VISIBLE);
        edtInput.setFocusableInTouchMode(true);
        edtInput.requestFocus();

        // Landscape forces the keyboard open with a toggle plus SHOW_FORCED; portrait asks with
        // SHOW_IMPLICIT.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
            inputMethodManager.showSoftInput(edtInput,
                    InputMethodManager.SHOW_FORCED);
        } else {
            inputMethodManager.showSoftInput(edtInput,
                    InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Uses participants stored for the topic and asks the server for up to perpage users only when
     * none are stored; both paths continue in checkTopicSubType.
     */
    private void getUserList(String topicId, int perpage) {
        userList = conversationManager.getTopicUserList(topicId);
        if (userList.size() == 0) {
            networkOperator.getListUserInChat(TAG, topicId, "", perpage,
                    getUsersSuccess(topicId), requestError());
        } else {
            checkTopicSubType();
        }
    }

    /**
     * For alias_alias and user_alias topics, finds the signed-in user's row and adopts its alias
     * as the topic identity, stores it and updates the hint. It then picks the friend and starts
     * history loading.
     */
    private void checkTopicSubType() {
        // Check if the topic is alias to alias
        if ((!TextUtils.isEmpty(topic.getSubType())
                || topic.getSubType() != null)
                && (topic.getSubType().equalsIgnoreCase("alias_alias")
                || topic.getSubType().equalsIgnoreCase("user_alias"))) {
            for (UserEntity u : userList) {
                if (u.getUserId() != null
                        && u.getUserId().equals(pref.getUserId())) {
                    topic.setAliasId(u.getAliasId());
                    topic.setAliasAvatar(u.getAvatar());
                    topic.setAliasName(u.getDisplayName());

                    Alias alias = new Alias();
                    alias.setAliasId(u.getAliasId());
                    alias.setAvatar(u.getAvatar());
                    alias.setAliasName(u.getDisplayName());
                    conversationManager.updateTopicAlias(topic.getTopicId(),
                            alias);
                    edtInput.setHint(String
                            .format(daoManager.getStringByKey("chatting_as",
                                    language), alias.getAliasName()));
                }
            }
        }

        // Every participant other than the signed-in side overwrites friend, so the last one in
        // list order wins. Alias rows are compared with the topic alias and user rows with the
        // user id.
        for (UserEntity u : userList) {
            if (u.getAliasId() != null) {
                if (!u.getAliasId().equals(topic.getAliasId())) {
                    friend = u;
                }
            } else {
                if (!u.getUserId().equals(pref.getUserId())) {
                    friend = u;
                }
            }
        }

        // Starts from the current offset, which is 0 on the first pass.
        getCachedChatHistory(messageDbOffset);
    }

    /**
     * Stores the fetched participants for the topic so the next open reads them from the database,
     * then continues like the cached path.
     */
    private Response.Listener<JSONObject> getUsersSuccess(final String topicId) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                TordeRioLog.i(context, "get list user chat success");
                TordeRioLog.d(response.toString());
                userList = JSONUtil.parseChatUserList(response);

                conversationManager.saveTopicUserList(topicId, userList);

                checkTopicSubType();
            }
        };
    }

    /**
     * Reads one page of stored messages in the background and decides on the UI thread what to
     * fetch next.
     */
    private void getCachedChatHistory(final int offset) {
        Task.callInBackground(new Callable<List<Message>>() {

            @Override
            public List<Message> call() throws Exception {
                List<Message> messages = conversationManager
                        .getCachedChatHistory(topic.getTopicId(),
                                offset);
                return messages;
            }
        }).onSuccess(new Continuation<List<Message>, Object>() {

            @Override
            public Object then(Task<List<Message>> task) throws Exception {

                List<Message> messageList = task.getResult();

                // With stored rows these are shown first and the oldest becomes the paging anchor.
                // The server is then asked for the latest page: on the first load the answer
                // replaces delivered rows, and during load-more it is added without clearing.
                if (messageList.size() > 0) {
                    // Load messages from DB
                    TordeRioLog.d(context, "load more from db");

                    processShowMessages(messageList);

                    beforeMessageId = getBeforeMessageId(messageList);

                    if (isLoadMore) {
                        getChatHistory("", false, false);
                    } else {
                        getChatHistory("", false, true);
                    }

                    // The newest stored message id is reported as seen right away.
                    afterMessageId = conversationManager
                            .getAfterMessageId(topic.getTopicId());

                    if (!TextUtils.isEmpty(afterMessageId)) {
                        seenMsgIds.add(afterMessageId);
                        publishSeenMessage(seenMsgIds);
                    }
                } else {
                    // With no stored rows, load-more asks the server for messages before
                    // beforeMessageId, and the first load asks for the latest page with the
                    // spinner shown.
                    if (isLoadMore) {
                        // Load more from server
                        TordeRioLog.d(context, "load more from network");

                        getChatHistory(beforeMessageId, false, false);
                    } else {
                        // Load messages from server
                        TordeRioLog.d(context, "load from network");

                        getChatHistory("", true, false);
                    }
                }

                return null;
            }

        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Sends a read receipt for the queued ids only while a topic is marked active, that is between
     * onResume and onPause, and only when the newest row was not sent by the signed-in user id.
     * The queue is cleared only after a receipt goes out.
     */
    private void publishSeenMessage(List<String> seenMessageIds) {
        if (TextUtils.isEmpty(pref.getCurrentActiveTopic())) {
            return;
        }

        if(!TextUtils.equals(lastMessageUserId, pref.getUserId())) {
            TextMessage seenMessage = new TextMessage();

            boolean isAlias = false;

            if (topic.getAliasId() != null
                    && !TextUtils.isEmpty(topic.getAliasId())) {
                seenMessage.setFromAliasId(topic.getAliasId());
                seenMessage.setFromUserName(topic.getAliasName());
                isAlias = true;
            } else {
                seenMessage.setFromUserId(pref.getUserId());
                seenMessage.setFromUserName(pref.getDisplayName());
            }

            // Each receipt gets its own new message id, which the publish result broadcasts echo
            // back.
            seenMessage.setMessageId(MessageGenerator.generateMessageId());

            String messageToSend = MessageGenerator.generateSeenMessage(
                    seenMessage, topic.getTopicId(), seenMessageIds,
                    isAlias);

            sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), messageToSend,
                    seenMessage.getMessageId());

            seenMsgIds.clear();
        }
    }

    /**
     * Orders messages by their timestamp converted to Unix time, oldest first.
     */
    private class MessageTimeComparator implements Comparator<Message> {
        @Override
        public int compare(Message obj1, Message obj2) {
            long time1 = Util.getFullUnixTime(obj1.getTimestamp());
            long time2 = Util.getFullUnixTime(obj2.getTimestamp());
            return time1 > time2 ? 1 : (time1 < time2 ? -1 : 0);
        }
    }

    /**
     * Returns the id of the oldest message; Collections.min throws on an empty list, and the
     * caller checks for rows first.
     */
    private String getBeforeMessageId(List<Message> messageList) {
        Message min = Collections.min(messageList,
                new MessageTimeComparator());
        return min.getMessageId();
    }

    private void getChatHistory(String beforeId, final boolean showLoading,
            boolean isClearList) {
        // The spinner is shown only for the first network load; paging uses the header progress
        // bar instead.
        if (showLoading) {
            loading.setVisibility(View.VISIBLE);
        } else {
            loading.setVisibility(View.GONE);
        }

        networkOperator.getChatHistory(TAG, topic.getTopicId(), cursor,
                beforeId, "", 1, getChatHistorySuccess(isClearList),
                requestError());
    }

    /**
     * Handles a history page: hides the header progress bar during load-more, optionally clears
     * delivered rows, then shows the page.
     */
    private Response.Listener<JSONObject> getChatHistorySuccess(
            final boolean isClearList) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                TordeRioLog.i(context, "get chat history success");
                TordeRioLog.d(context, response.toString());

                if (isLoadMore) {
                    progressBarLoadMore.setVisibility(View.GONE);
                }

                if (isClearList) {
                    // Rows not sent yet are not in the history; they stay, to be resent or deleted.
                    for (int i = messageList.size() - 1; i >= 0; i--) {
                        if (messageList.get(i).getMessage().getStatus() == 0) {
                            messageList.remove(i);
                        }
                    }
                    // Resetting the boundary sender makes the first row of the new page get a
                    // divider.
                    firstMessageUserId = "";
                }

                showMessages(response);
            }
        };
    }

    private Response.ErrorListener requestError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TordeRioLog.i(context, "request error");
                error.printStackTrace();
            }
        };
    }

    /**
     * Enables the input on any history response, before its status is checked. A successful page
     * is saved in the background without waiting, reported as seen up to its last message, and
     * shown.
     */
    private void showMessages(JSONObject response) {
        loading.setVisibility(View.GONE);

        // Enable chat
        edtInput.setEnabled(true);

        if (response != null) {
            try {
                boolean status = response.getBoolean("status");
                int errorCode = response.getInt("errorCode");

                if (status && errorCode == 0) {
                    // Save message to database
                    final List<Message> messages = JSONUtil
                            .parseMessages(response);

                    Task.callInBackground(new Callable<Object>() {

                        @Override
                        public Object call() throws Exception {
                            conversationManager.addMessagesToDB(messages,
                                    topic);
                            return null;
                        }
                    });

                    if (messages.size() > 0) {
                        // The last element of the parsed list is taken as the newest message.
                        afterMessageId = messages.get(messages.size() - 1)
                                .getMessageId();
                        seenMsgIds.add(afterMessageId);
                        publishSeenMessage(seenMsgIds);

                        // Display messages
                        processShowMessages(messages);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a batch at the top of the list with dividers between sender changes, keeps the
     * scroll position, and sets the send button's mode. The first lines read the last element, so
     * the list must not be empty; both callers check this.
     */
    private void processShowMessages(List<Message> messages) {
        boolean shouldShowDivider = false;

        // Only the first batch sets the newest sender; older pages leave it alone.
        if (TextUtils.isEmpty(lastMessageUserId)) {
            if (messages.get(messages.size() - 1).getFromAliasId() != null) {
                lastMessageUserId = messages.get(messages.size() - 1)
                        .getFromAliasId();
            } else {
                lastMessageUserId = messages.get(messages.size() - 1)
                        .getFromUserId();
            }
        }

        // Takes the last visible position and the first child's top before the insert so the view
        // can be put back near where it was.
        int firstVisibleItem = listView.getLastVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        if (messages.size() != 0) {
            for (Message message : messages) {
                this.messages.add(message);
            }

            // Rows go in at addIndex starting from 0, so the batch lands above the rows already
            // shown and in its own order. For example, A by u1 then B by u2 with an empty boundary
            // sender gives divider 0, A 1, divider 2, B 3.
            for (int i = 0, length = this.messages.size(); i < length; i++) {
                Message message = this.messages.get(i);

                String type = message.getType();
                shouldShowDivider = false;

                String currentUserId = "";

                if (message.getFromAliasId() != null) {
                    currentUserId = message.getFromAliasId();
                    if (!TextUtils.equals(currentUserId, firstMessageUserId)) {
                        firstMessageUserId = currentUserId;
                        messageList.add(addIndex++, new DividerMessageItem(
                                context));

                        shouldShowDivider = true;
                    }
                } else {
                    currentUserId = message.getFromUserId();
                    if (!TextUtils.equals(currentUserId, firstMessageUserId)) {
                        firstMessageUserId = currentUserId;
                        messageList.add(addIndex++, new DividerMessageItem(
                                context));

                        shouldShowDivider = true;
                    }
                }

                if (TextUtils.equals(type, "text")) {
                    TextMessageItem textMessageItem;

                    // Own rows are told apart by user id when aliasId is null and by alias id
                    // otherwise, and get the own color and flag.
                    if (aliasId == null) {
                        if (TextUtils.equals(userId, message.getFromUserId())) {
                            textMessageItem = new TextMessageItem(context,
                                    (TextMessage) message,
                                    ColorParser.parseColor("1d67f1"),
                                    shouldShowDivider, true, daoManager);
                        } else {
                            textMessageItem = new TextMessageItem(context,
                                    (TextMessage) message,
                                    ColorParser.parseColor("8E8E93"),
                                    shouldShowDivider, false, daoManager);
                        }
                    } else { // is alias
                        Log.d(TAG, aliasId + " == " + message.getFromAliasId());
                        if (TextUtils
                                .equals(aliasId, message.getFromAliasId())) {
                            textMessageItem = new TextMessageItem(context,
                                    (TextMessage) message,
                                    ColorParser.parseColor("1d67f1"),
                                    shouldShowDivider, true, daoManager);
                        } else {
                            textMessageItem = new TextMessageItem(context,
                                    (TextMessage) message,
                                    ColorParser.parseColor("8E8E93"),
                                    shouldShowDivider, false, daoManager);
                        }
                    }
                    addMessage(addIndex++, textMessageItem);

                } else if (TextUtils.equals(type, "add_user")
                        || TextUtils.equals(type, "kick_user")) {
                    // History action rows cover add_user and kick_user; other types that reach
                    // this loop without a branch add nothing but may still have added a divider.
                    ActionMessageItem actionMessageItem = new ActionMessageItem(
                            context, (TextMessage) message);
                    addMessage(addIndex++, actionMessageItem);

                } else if (TextUtils.equals(type, "sticky")) {
                    StickerMessageItem stickerMessageItem;

                    if (aliasId == null) {
                        if (TextUtils.equals(userId, message.getFromUserId())) {
                            stickerMessageItem = new StickerMessageItem(
                                    activity, (StickerMessage) message, TAG,
                                    ColorParser.parseColor("1d67f1"),
                                    shouldShowDivider, true);
                        } else {
                            stickerMessageItem = new StickerMessageItem(
                                    activity, (StickerMessage) message, TAG,
                                    ColorParser.parseColor("8E8E93"),
                                    shouldShowDivider, false);
                        }
                    } else {
                        if (TextUtils
                                .equals(aliasId, message.getFromAliasId())) {
                            stickerMessageItem = new StickerMessageItem(
                                    activity, (StickerMessage) message, TAG,
                                    ColorParser.parseColor("1d67f1"),
                                    shouldShowDivider, true);
                        } else {
                            stickerMessageItem = new StickerMessageItem(
                                    activity, (StickerMessage) message, TAG,
                                    ColorParser.parseColor("8E8E93"),
                                    shouldShowDivider, false);
                        }
                    }

                    addMessage(addIndex++, stickerMessageItem);
                } else if (TextUtils.equals(type, "image")) {
                    ImageMessageItem imageMessageItem;

                    if (aliasId == null) {
                        if (TextUtils.equals(userId, message.getFromUserId())) {
                            imageMessageItem = new ImageMessageItem(activity,
                                    (ImageMessage) message,
                                    ColorParser.parseColor("1d67f1"),
                                    shouldShowDivider, true);
                        } else {
                            imageMessageItem = new ImageMessageItem(activity,
                                    (ImageMessage) message,
                                    ColorParser.parseColor("8E8E93"),
                                    shouldShowDivider, false);
                        }
                    } else {
                        if (TextUtils
                                .equals(aliasId, message.getFromAliasId())) {
                            imageMessageItem = new ImageMessageItem(activity,
                                    (ImageMessage) message,
                                    ColorParser.parseColor("1d67f1"),
                                    shouldShowDivider, true);
                        } else {
                            imageMessageItem = new ImageMessageItem(activity,
                                    (ImageMessage) message,
                                    ColorParser.parseColor("8E8E93"),
                                    shouldShowDivider, false);
                        }
                    }

                    addMessage(addIndex++, imageMessageItem);
                } else if (TextUtils.equals(type, "voice")) {
                    VoiceMessageItem voiceMessageItem;

                    if (aliasId == null) {
                        if (TextUtils.equals(userId, message.getFromUserId())) {
                            voiceMessageItem = new VoiceMessageItem(activity,
                                    (VoiceMessage) message,
                                    ColorParser.parseColor("1d67f1"),
                                    shouldShowDivider, true);
                        } else {
                            voiceMessageItem = new VoiceMessageItem(activity,
                                    (VoiceMessage) message,
                                    ColorParser.parseColor("8E8E93"),
                                    shouldShowDivider, false);
                        }
                    } else {
                        if (TextUtils
                                .equals(aliasId, message.getFromAliasId())) {
                            voiceMessageItem = new VoiceMessageItem(activity,
                                    (VoiceMessage) message,
                                    ColorParser.parseColor("1d67f1"),
                                    shouldShowDivider, true);
                        } else {
                            voiceMessageItem = new VoiceMessageItem(activity,
                                    (VoiceMessage) message,
                                    ColorParser.parseColor("8E8E93"),
                                    shouldShowDivider, false);
                        }
                    }

                    addMessage(addIndex++, voiceMessageItem);
                }
            }

            // The first element of the batch becomes the next paging anchor.
            beforeMessageId = this.messages.get(0).getMessageId();

            adapter.notifyDataSetChanged();

            // Moves the selection down by the batch size at the same pixel offset. For example,
            // last visible 5 and a 20-message batch select position 25 at the saved top.
            firstVisibleItem = firstVisibleItem + this.messages.size();
            listView.setSelectionFromTop(firstVisibleItem, top);

            // Empties the staging list and resets the cursor for the next batch.
            this.messages.clear();
            addIndex = 0;

            // Carries the first batch message's user id into the divider check of the next, older
            // batch.
            firstMessageUserId = messages.get(0).getFromUserId();

            // Sets the send button's mode after history: "send" when the newest row was from the
            // signed-in user or alias, otherwise "like".
            if (topic.getAliasId() != null) {
                if (lastMessageUserId.equals(topic.getAliasId())) {
                    iconSend.setImageBitmap(Util
                            .decodeBitmapFromBase64(daoManager
                                    .getImageByName("com_torderio_ic_send.png")));
                    btnSend.setContentDescription("send");
                } else {
                    iconSend.setImageBitmap(Util
                            .decodeBitmapFromBase64(daoManager
                                    .getImageByName("ic_chat_like.png")));
                    btnSend.setContentDescription("like");
                }
            } else {
                if (lastMessageUserId.equals(pref.getUserId())) {
                    iconSend.setImageBitmap(Util
                            .decodeBitmapFromBase64(daoManager
                                    .getImageByName("com_torderio_ic_send.png")));
                    btnSend.setContentDescription("send");
                } else {
                    iconSend.setImageBitmap(Util
                            .decodeBitmapFromBase64(daoManager
                                    .getImageByName("ic_chat_like.png")));
                    btnSend.setContentDescription("like");
                }
            }
        } else {
            if (isLoadMore) {
                listView.setOnScrollListener(null);
            }
        }
    }

    /**
     * Skips an item already present according to List.contains, which uses the items' equals.
     */
    private void addMessage(int index, MessageItem messageItem) {
        if (!messageList.contains(messageItem)) {
            messageList.add(index, messageItem);
        }
    }

    private TelephonyManager mTeleManager;
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Any call state other than idle, ringing or off-hook, stops the recording so the
            // microphone is freed.
            if (state != TelephonyManager.CALL_STATE_IDLE) {
                localStopRecording();
            }
        };
    };

    /**
     * Handles the user or alias chat lookup. On success it takes the returned topic, marks it
     * read, sets the hint, opens the gate for sending, stores the topic and keeps its database id,
     * then loads up to 200 participants. Otherwise it shows the server's message.
     */
    private Response.Listener<JSONObject> chatInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            TordeRioLog.i(context, "get chat info success");
            TordeRioLog.d(context, response.toString());
            try {
                boolean status = response.getBoolean("status");
                int errorCode = response.getInt("errorCode");

                if (status && errorCode == 0) {
                    topic = JSONUtil.parseTopicInfo(response);
                    topic.setUnread(false);
                    conversationManager.updateTopicRead(topic.getTopicId(),
                            false);

                    aliasId = topic.getAliasId();

                    if (aliasId != null) {
                        edtInput.setHint(String.format(
                                daoManager.getStringByKey("chatting_as",
                                        language), topic.getAliasName()));
                    } else {
                        edtInput.setHint(String.format(
                                daoManager.getStringByKey("write_a_message",
                                        language), topic.getAliasName()));
                    }

                    isFullyInitialized = true;

                    imgHeader.setImageUrl(topic.getImage(),
                            TordeRioVolley.getImageLoader());

                    pref.setCurrentActiveTopic(topic.getTopicId());

                    topic.setId(conversationManager.addTopicToDB(topic).getId());

                    getUserList(topic.getTopicId(), 200);
                } else {
                    Toast.makeText(context, response.getString("message"),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private Response.ErrorListener chatInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            TordeRioLog.i(context, "get chat info error");
            error.printStackTrace();
        }
    };

    /**
     * Does nothing without an active recorder. stop() throws RuntimeException when no audio data
     * was recorded, for example on a very short press, so that is swallowed before releasing the
     * recorder and the wake lock.
     */
    private void localStopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException ex) {
            }
            mRecorder.release();
            mRecorder = null;
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * A recorder error is logged and ends the recording the same way a release does.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            TordeRioLog.d(context, "Error: " + what + ", " + extra);
            localStopRecording();
        }
    };

    /**
     * Keeps the send button's mode in step with the text. When the newest row came from the
     * signed-in side it stays "send". Otherwise text that trims to empty, for example "  ", means
     * "like", and anything else means "send".
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(topic.getAliasId() != null) {
            if (lastMessageUserId.equals(topic.getAliasId())) {
                iconSend.setImageBitmap(Util
                        .decodeBitmapFromBase64(daoManager
                                .getImageByName("com_torderio_ic_send.png")));
                btnSend.setContentDescription("send");
            } else {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    iconSend.setImageBitmap(Util
                            .decodeBitmapFromBase64(daoManager
                                    .getImageByName("ic_chat_like.png")));
                    btnSend.setContentDescription("like");
                } else {
                    iconSend.setImageBitmap(Util
                            .decodeBitmapFromBase64(daoManager
                                    .getImageByName("com_torderio_ic_send.png")));
                    btnSend.setContentDescription("send");
                }
            }
        } else { 
            if (lastMessageUserId.equals(pref.getUserId())) {
                iconSend.setImageBitmap(Util
                        .decodeBitmapFromBase64(daoManager
                                .getImageByName("com_torderio_ic_send.png")));
                btnSend.setContentDescription("send");
            } else {
                if (TextUtils.isEmpty(s.toString().trim())) {
                    iconSend.setImageBitmap(Util
                            .decodeBitmapFromBase64(daoManager
                                    .getImageByName("ic_chat_like.png")));
                    btnSend.setContentDescription("like");
                } else {
                    iconSend.setImageBitmap(Util
                            .decodeBitmapFromBase64(daoManager
                                    .getImageByName("com_torderio_ic_send.png")));
                    btnSend.setContentDescription("send");
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Marks the load as paging, shows the header progress bar and reads the next 20 stored rows.
     */
    @Override
    public void onReverseLoadMore() {
        isLoadMore = true;

        progressBarLoadMore.setVisibility(View.VISIBLE);

        messageDbOffset += 20;
        getCachedChatHistory(messageDbOffset);
    }

    /**
     * A topic already stored locally is used at once and opens the gate; otherwise it is requested
     * and handled by getTopicInfoSuccess.
     */
    private void getTopicInfo(String topicId) {
        TordeRioLog.d("get topic info");
        
        topic = conversationManager.getTopicById(topicId);
        if (topic == null) {
            networkOperator.getTopicInfo(TAG, topicId, getTopicInfoSuccess(),
                    requestError());
        } else {
            isFullyInitialized = true;

            aliasId = topic.getAliasId();

            // The write_a_message hint is used when aliasId is null; an empty alias id takes the
            // chatting_as branch.
            if (aliasId == null && TextUtils.isEmpty(aliasId)) {
                edtInput.setHint(String
                        .format(daoManager.getStringByKey("write_a_message",
                                language), topic.getAliasName()));
            } else {
                edtInput.setHint(String.format(
                        daoManager.getStringByKey("chatting_as", language),
                        topic.getAliasName()));
            }

            pref.setCurrentActiveTopic(topicId);

            imgHeader.setImageUrl(topic.getImage(), TordeRioVolley.getImageLoader());

            getUserList(topicId, 200);

            conversationManager.updateTopicRead(topic.getTopicId(),
                    false);
        }
    }

    /**
     * Network counterpart of the cached branch of getTopicInfo: it sets the same fields, stores
     * the topic and keeps its database id, then loads participants for the topicId field.
     * Responses with an error status are ignored.
     */
    private Response.Listener<JSONObject> getTopicInfoSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                TordeRioLog.i(context, "get topic info success");
                TordeRioLog.d(context, response.toString());
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        topic = JSONUtil.parseTopicInfo(response);

                        aliasId = topic.getAliasId();

                        if (aliasId == null && TextUtils.isEmpty(aliasId)) {
                            edtInput.setHint(String.format(daoManager
                                    .getStringByKey("write_a_message", language),
                                    topic.getAliasName()));
                        } else {
                            edtInput.setHint(String.format(
                                    daoManager.getStringByKey("chatting_as",
                                            language), topic.getAliasName()));
                        }

                        conversationManager.updateTopicRead(
                                topic.getTopicId(), false);

                        isFullyInitialized = true;

                        topic.setId(conversationManager.addTopicToDB(topic).getId());

                        pref.setCurrentActiveTopic(topic.getTopicId());

                        imgHeader.setImageUrl(topic.getImage(),
                                TordeRioVolley.getImageLoader());

                        getUserList(topicId, 200);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Positions 0 to 5 each set a color, swap the button icon and save a color name that
     * getTextColor reads back; any other position changes nothing but still reapplies the current
     * color to the input.
     */
    private void selectTextColor(int position) {
        switch (position) {
        case 0:
            selectedTextColor = ColorParser.parseColor("000000");
            imgColor.setImageBitmap(Util
                    .decodeBitmapFromBase64(daoManager
                            .getImageByName("com_torderio_ic_chat_text_black.png")));
            pref.saveTextColor("black");
            break;
        case 1:
            selectedTextColor = ColorParser.parseColor("0000cc");
            imgColor.setImageBitmap(Util
                    .decodeBitmapFromBase64(daoManager
                            .getImageByName("com_torderio_ic_chat_text_blue.png")));
            pref.saveTextColor("blue");
            break;
        case 2:
            selectedTextColor = ColorParser.parseColor("009900");
            imgColor.setImageBitmap(Util
                    .decodeBitmapFromBase64(daoManager
                            .getImageByName("com_torderio_ic_chat_text_green.png")));
            pref.saveTextColor("green");
            break;
        case 3:
            selectedTextColor = ColorParser.parseColor("d81e3d");
            imgColor.setImageBitmap(Util
                    .decodeBitmapFromBase64(daoManager
                            .getImageByName("com_torderio_ic_chat_text_red.png")));
            pref.saveTextColor("red");
            break;
        case 4:
            selectedTextColor = ColorParser.parseColor("f59105");
            imgColor.setImageBitmap(Util
                    .decodeBitmapFromBase64(daoManager
                            .getImageByName("com_torderio_ic_chat_text_yellow.png")));
            pref.saveTextColor("yellow");
            break;
        case 5:
            selectedTextColor = ColorParser.parseColor("9900cc");
            imgColor.setImageBitmap(Util
                    .decodeBitmapFromBase64(daoManager
                            .getImageByName("com_torderio_ic_chat_text_purple.png")));
            pref.saveTextColor("purple");
            break;
        }
        edtInput.setTextColor(selectedTextColor);
    }

    /**
     * Restores the saved color name; an unknown name leaves selectedTextColor at its current value
     * and keeps the icon set in setContentView.
     */
    private void getTextColor() {
        String textColor = pref.getTextColor();

        if (textColor.equalsIgnoreCase("black")) {
            selectedTextColor = ColorParser.parseColor("000000");
            ResourceUtil.setImageBitmap(imgColor, daoManager,
                    "com_torderio_ic_chat_text_black.png");
        } else if (textColor.equalsIgnoreCase("blue")) {
            selectedTextColor = ColorParser.parseColor("0000cc");
            ResourceUtil.setImageBitmap(imgColor, daoManager,
                    "com_torderio_ic_chat_text_blue.png");
        } else if (textColor.equalsIgnoreCase("green")) {
            selectedTextColor = ColorParser.parseColor("009900");
            ResourceUtil.setImageBitmap(imgColor, daoManager,
                    "com_torderio_ic_chat_text_green.png");
        } else if (textColor.equalsIgnoreCase("red")) {
            selectedTextColor = ColorParser.parseColor("d81e3d");
            ResourceUtil.setImageBitmap(imgColor, daoManager,
                    "com_torderio_ic_chat_text_red.png");
        } else if (textColor.equalsIgnoreCase("yellow")) {
            selectedTextColor = ColorParser.parseColor("f59105");
            ResourceUtil.setImageBitmap(imgColor, daoManager,
                    "com_torderio_ic_chat_text_yellow.png");
        } else if (textColor.equalsIgnoreCase("purple")) {
            selectedTextColor = ColorParser.parseColor("9900cc");
            ResourceUtil.setImageBitmap(imgColor, daoManager,
                    "com_torderio_ic_chat_text_purple.png");
        }
    }

    /**
     * Adds the finished recording as a pending row at once, with the local file path as its URL
     * and status 1, and saves it. It then uploads the file in the background and finishes the
     * message on the UI thread.
     */
    private void generatePreSendVoiceMessage() {

        final VoiceMessage message = new VoiceMessage();
        boolean isAlias = false;

        if (topic.getAliasId() != null
                && !TextUtils.isEmpty(topic.getAliasId())) {
            message.setFromAliasId(topic.getAliasId());
            message.setFromUserName(topic.getAliasName());
            isAlias = true;
        } else {
            message.setFromUserId(pref.getUserId());
            message.setFromUserName(pref.getDisplayName());
        }
        message.setType("voice");

        long currentMillis = System.currentTimeMillis();
        message.setTimestamp(Util.parseFullTime(currentMillis));
        // Length in whole seconds, as computed in onTouch.
        message.setLength(recordLength);
        message.setUrl(currentRecordFileName);
        message.setMessageId(MessageGenerator.generateMessageId());

        message.setStatus(1);

        boolean shouldShowDivider = false;

        if (!TextUtils.equals(lastMessageUserId, pref.getUserId())) {
            lastMessageUserId = pref.getUserId();
            messageList.add(new DividerMessageItem(context));
            shouldShowDivider = true;
        }

        VoiceMessageItem voiceMessageItem = new VoiceMessageItem(activity,
                message, ColorParser.parseColor("1d67f1"), shouldShowDivider,
                true);
        addMessageToList(voiceMessageItem, currentMillis, true);

        uploadVoiceAsync().onSuccess(new Continuation<String, Void>() {

            @Override
            public Void then(Task<String> task) throws Exception {
                String result = task.getResult();
                updateVoiceMessage(result, message);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Starts a new recording only when none is running. The MediaRecorder setters go in the order
     * the platform requires: source, then format, then encoder and file, then prepare, then start.
     */
    @SuppressLint("Wakelock")
    private void startRecording() {
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setAudioSamplingRate(16000);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            currentRecordFileName = getRecordedFileName(context
                    .getPackageName());
            mRecorder.setOutputFile(currentRecordFileName);
            mRecorder.setOnErrorListener(errorListener);
            try {
                // On a failed prepare or start the recorder is reset, released and set to null, so
                // the next press tries again and no wake lock is taken.
                mRecorder.prepare();
            } catch (IOException e) {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                return;
            }

            try {
                mRecorder.start();
            } catch (RuntimeException exception) {
                AudioManager audioMngr = (AudioManager) context
                        .getSystemService(Context.AUDIO_SERVICE);
                boolean isInCall = (audioMngr.getMode() == AudioManager.MODE_IN_CALL);

                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
                return;
            }
            // The wake lock is taken only after start succeeded; localStopRecording releases it.
            mWakeLock.acquire();
        }
    }

    /**
     * Builds a random .3gp name inside the app folder from StorageUtil.APP_FOLDER formatted with
     * the package name.
     */
    private String getRecordedFileName(String appName) {
        File file = new File(String.format(StorageUtil.APP_FOLDER, appName));
        return file.getAbsolutePath() + File.separator + Util.generateRandomString() + ".3gp";
    }

    /**
     * On an upload with a true status and error code 0, the server URL and attachment id replace
     * the local ones and the voice message is published. A null or empty result, or an error
     * status, marks the stored message 2 and refreshes the list; the in-memory status is not
     * changed here.
     */
    private void updateVoiceMessage(String result, VoiceMessage message) {
        if (result != null && !TextUtils.isEmpty(result)) {
            try {
                JSONObject resultJSON = new JSONObject(result);
                boolean status = resultJSON.getBoolean("status");
                int errorCode = resultJSON.getInt("errorCode");

                if (status && errorCode == 0) {
                    JSONObject dataJSON = resultJSON.getJSONObject("data");

                    message.setUrl(dataJSON.getString("url"));
                    message.setAttachmentId(dataJSON.getString("attachmentId"));

                    conversationManager.updateVoiceMessage(message);

                    boolean isAlias = aliasId != null;

                    sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
                            MessageGenerator.generateVoiceMessage(message,
                                    topic.getTopicId(), isAlias), message.getMessageId());
                } else {
                    conversationManager.updateMessage(message.getMessageId(), 2);

                    adapter.notifyDataSetChanged();

                    Toast.makeText(
                            context,
                            resultJSON.getString("message") + " "
                                    + resultJSON.getString("info"),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            conversationManager.updateMessage(message.getMessageId(), 2);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * currentRecordFileName is read when the background task runs, not when it is scheduled.
     */
    private Task<String> uploadVoiceAsync() {
        return Task.callInBackground(new Callable<String>() {

            @Override
            public String call() throws Exception {
                String voiceSendResult = UploadTask.uploadAttachment(
                        currentRecordFileName, "voice", pref.getAccessToken(),
                        topic.getTopicId());
                return voiceSendResult;
            }

        });
    }

    /**
     * Builds the MediaStore URI of the picked photo from its id and starts the decode, preview and
     * upload chain.
     */
    private void loadSelectedPhoto(long photoId) {
        final Uri contentUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId);

        final ContentResolver contentResolver = activity
                .getContentResolver();

        loadBitmapAsync(contentResolver, contentUri);
    }

    /**
     * Chains the image send: read bounds in the background, add a placeholder row on the UI
     * thread, decode the bitmap in the background, show it locally, upload, then publish. The
     * Capture carries the same ImageMessage through the steps, and each onSuccess step runs only
     * if the step before it succeeded.
     */
    private Task<Void> loadBitmapAsync(final ContentResolver contentResolver,
            final Uri contentUri) {
        final Capture<ImageMessage> imageMessageCapture = new Capture<ImageMessage>();

        return justDecodeBoundAsync(contentResolver, contentUri)
                .onSuccess(new Continuation<BitmapFactory.Options, Object>() {

                    @Override
                    public Object then(Task<BitmapFactory.Options> task)
                            throws Exception {
                        BitmapFactory.Options bitmapOpts = task.getResult();

                        // The placeholder row uses the bounds to size itself before the pixels are
                        // decoded.
                        ImageMessage imageMessage = generatePreSendImageMessage(bitmapOpts);
                        imageMessageCapture.set(imageMessage);

                        return null;
                    }

                }, Task.UI_THREAD_EXECUTOR)
                .continueWithTask(new Continuation<Object, Task<Bitmap>>() {

                    @Override
                    public Task<Bitmap> then(Task<Object> task) throws Exception {
                        // continueWithTask runs whatever the previous step's outcome and starts
                        // the full decode.
                        return decodeBitmapAsync(contentResolver, contentUri);
                    }

                }).onSuccess(new Continuation<Bitmap, Object>() {

                    @Override
                    public Object then(Task<Bitmap> task) throws Exception {
                        Bitmap localBitmap = task.getResult();
                        ImageMessage imageMessage = imageMessageCapture.get();

                        // The local bitmap lets the row show the photo before upload, and the
                        // local path is what a resend uploads.
                        imageMessage.setLocalBitmap(localBitmap);
                        imageMessage.setLocalPath(Util.getPickedImagePath(
                                context, contentUri));

                        imageMessageCapture.set(imageMessage);

                        conversationManager.updateImageMessage(imageMessage);
                        adapter.notifyDataSetChanged();
                        return null;
                    }

                }, Task.UI_THREAD_EXECUTOR)
                .continueWithTask(new Continuation<Object, Task<String>>() {

                    @Override
                    public Task<String> then(Task<Object> task)
                            throws Exception {
                        // The file path is looked up again from the content URI for the upload.
                        return uploadBitmapAsync(Util.getPickedImagePath(
                                context, contentUri), "image",
                                pref.getAccessToken(), topic.getTopicId());
                    }

                }).onSuccess(new Continuation<String, Void>() {

                    @Override
                    public Void then(Task<String> task) throws Exception {
                        String result = task.getResult();
                        updateImageMessage(result, imageMessageCapture.get());
                        return null;
                    }

                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Creates and shows the pending image row, sized by the sample factor the decode will use. For
     * example, if the helper returns 4, a 1800x1200 photo is recorded as 450x300.
     */
    private ImageMessage generatePreSendImageMessage(
            BitmapFactory.Options bitmapOpts) {
        boolean shouldShowDivider = false;

        ImageMessage message = new ImageMessage();
        boolean isAlias = false;

        if (topic.getAliasId() != null
                && !TextUtils.isEmpty(topic.getAliasId())) {
            message.setFromAliasId(topic.getAliasId());
            message.setFromUserName(topic.getAliasName());
            isAlias = true;
        } else {
            message.setFromUserId(pref.getUserId());
            message.setFromUserName(pref.getDisplayName());
        }
        message.setType("image");

        long currentMillis = System.currentTimeMillis();
        message.setTimestamp(Util.parseFullTime(currentMillis));

        // Set image width and height
        int sampleSize = Util.calculateInSampleSize(bitmapOpts, 450, 450);

        message.setWidth(bitmapOpts.outWidth / sampleSize);
        message.setHeight(bitmapOpts.outHeight / sampleSize);

        message.setMessageId(MessageGenerator.generateMessageId());

        message.setStatus(1);

        if (!TextUtils.equals(lastMessageUserId, pref.getUserId())) {
            lastMessageUserId = pref.getUserId();
            messageList.add(new DividerMessageItem(context));

            shouldShowDivider = true;
        }

        ImageMessageItem imageMessage = new ImageMessageItem(activity,
                message, ColorParser.parseColor("1d67f1"), shouldShowDivider,
                true);

        addMessageToList(imageMessage, currentMillis, true);

        return message;
    }

    private Task<BitmapFactory.Options> justDecodeBoundAsync(
            final ContentResolver contentResolver, final Uri contentUri) {
        return Task
                .callInBackground(new Callable<BitmapFactory.Options>() {

                    @Override
                    public BitmapFactory.Options call() throws Exception {
                        return justDecodeBoundBitmap(contentResolver, contentUri);
                    }

                });
    }

    private Task<Bitmap> decodeBitmapAsync(final ContentResolver contentResolver,
            final Uri contentUri) {
        return Task.callInBackground(new Callable<Bitmap>() {

            @Override
            public Bitmap call() throws Exception {
                Bitmap bitmap = decodeBitmap(contentResolver,
                        contentUri);
                return bitmap;
            }

        });
    }

    /**
     * Runs the attachment upload off the UI thread; the task result is the raw response string.
     */
    private Task<String> uploadBitmapAsync(final String filePath,
            final String type, final String accessToken, final String topicId) {
        return Task.callInBackground(new Callable<String>() {

            @Override
            public String call() throws Exception {
                String uploadResult = UploadTask.uploadAttachment(filePath,
                        type, accessToken, topicId);

                return uploadResult;
            }

        });
    }

    /**
     * A successful upload swaps the local image for the server attachment, URL, thumbnail and
     * size, saves it and publishes it with status 1 until the sent broadcast sets 0. A null or
     * empty result, or an error status, marks the stored message 2.
     */
    private void updateImageMessage(String result, ImageMessage imageMessage) {
        if (result != null && !TextUtils.isEmpty(result)) {
            try {
                JSONObject resultJSON = new JSONObject(result);
                boolean status = resultJSON.getBoolean("status");
                int errorCode = resultJSON.getInt("errorCode");

                if (status && errorCode == 0) {
                    JSONObject dataJSON = resultJSON.getJSONObject("data");
                    // Set message image as online
                    imageMessage.setLocalBitmap(null);
                    imageMessage.setLocalPath("");
                    imageMessage.setAttachmentId(dataJSON
                            .getString("attachmentId"));
                    imageMessage.setThumb(dataJSON.getString("thumb"));
                    imageMessage.setUrl(dataJSON.getString("url"));
                    imageMessage.setWidth(dataJSON.getInt("width"));
                    imageMessage.setHeight(dataJSON.getInt("height"));

                    imageMessage.setStatus(1);

                    conversationManager.updateImageMessage(imageMessage);

                    boolean isAlias = aliasId != null;

                    sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
                            MessageGenerator.generateImageMessage(imageMessage,
                                    topic.getTopicId(), isAlias), imageMessage.getMessageId());
                } else {
                    conversationManager.updateMessage(imageMessage.getMessageId(), 2);

                    adapter.notifyDataSetChanged();

                    Toast.makeText(
                            context,
                            resultJSON.getString("message") + " "
                                    + resultJSON.getString("info"),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            conversationManager.updateMessage(imageMessage.getMessageId(), 2);

            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * For a resend of an image that already has a server URL: clears the local copy, marks it
     * sending, saves and publishes without uploading.
     */
    private void sendUploadedImageMessage(final ImageMessage imageMessage) {
        imageMessage.setLocalBitmap(null);
        imageMessage.setLocalPath("");
        imageMessage.setStatus(1);

        conversationManager.updateImageMessage(imageMessage);

        boolean isAlias = aliasId != null;

        sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
                MessageGenerator.generateImageMessage(imageMessage,
                        topic.getTopicId(), isAlias), imageMessage.getMessageId());
    }

    /**
     * Decodes only the size into the options, without pixels; it returns null if the stream cannot
     * be opened, and the stream is closed in all cases.
     */
    private BitmapFactory.Options justDecodeBoundBitmap(
            ContentResolver contentResolver, Uri contentUri) {
        BitmapFactory.Options bitmapOpts = null;

        try {
            InputStream inputStream = contentResolver.openInputStream(contentUri);

            try {
                bitmapOpts = new BitmapFactory.Options();
                bitmapOpts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, bitmapOpts);
            }
            finally {
                inputStream.close();
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return bitmapOpts;
    }

    /**
     * Decodes the photo at a reduced size in two passes, rotates it from the URI's orientation and
     * writes it to the app folder under its media store file name. It returns null after an
     * IOException.
     */
    private Bitmap decodeBitmap(ContentResolver contentResolver, Uri contentUri) {
        Bitmap bitmap = null;

        try {
            InputStream inputStream = contentResolver
                    .openInputStream(contentUri);

            try {
                BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
                bitmapOpts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, bitmapOpts);

                // The bounds pass consumes the stream, so it is closed and a fresh one is opened
                // for the pixel pass; the finally block closes that second stream.
                inputStream.close();
                inputStream = contentResolver.openInputStream(contentUri);

                // Prepare Bitmap
                bitmapOpts.inSampleSize = Util.calculateInSampleSize(bitmapOpts, 450, 450);

                bitmapOpts.inJustDecodeBounds = false;
                bitmapOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;

                bitmap = BitmapFactory.decodeStream(inputStream, null,
                        bitmapOpts);

                bitmap = Util.rotateBitmap(context, bitmap, contentUri);

                // Save bitmap to file
                Util.writeBitmapToFile(context.getPackageName(), bitmap,
                        Util.getFileNameFromMediaStore(context, contentUri));
            }
            finally {
                inputStream.close();
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Removes any open sticker, photo or camera dialog from the given transaction so only one
     * picker is shown. The tags match those passed to show() in onClick.
     */
    private void hidePrevFragment(FragmentTransaction ft) {
        Fragment stickerFragment = getFragmentManager().findFragmentByTag(
                "sticker");
        if (stickerFragment != null) {
            ft.remove(stickerFragment);
        }
        Fragment photoFragment = getFragmentManager().findFragmentByTag(
                "photoPickerFragment");
        if (photoFragment != null) {
            ft.remove(photoFragment);
        }
        Fragment cameraFragment = getFragmentManager().findFragmentByTag(
                "camera");
        if (cameraFragment != null) {
            ft.remove(cameraFragment);
        }
    }
}
