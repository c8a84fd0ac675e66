/*
 * Shows the user's recent chat topics in a full-screen dialog and keeps that list current from
 * live chat messages. onActivityCreated binds arrTopic to the adapter and requests the first page.
 * Each successful response appends topics and stores the cursor that onLoadMore sends for the next
 * page. While resumed, a broadcast receiver takes messages from the chat service, and
 * processReceivedMessage updates, reorders, removes or fetches topics in the same shared arrTopic.
 * Commands go back to the service as sendMessage broadcasts, and tapping a topic or the compose
 * button opens a child dialog on the back stack while this one is hidden.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.adapter.ChatAdapter;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.interfaces.LoadMoreScrollListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends TordeRioBaseDialog implements View.OnClickListener,
		AdapterView.OnItemClickListener, LoadMoreScrollListener.LoadMoreListener {

	private static final String TAG = ChatFragment.class.getSimpleName();
	private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_LINE = "#e8eaf1";

	private ImageView imgClose;
	private ImageView imgCompose;
	private ProgressBar loading;
	private ListView lv;
	private ChatAdapter adapter;
	/**
	 * Backing list shared with the adapter; changes to it appear only after
	 * adapter.notifyDataSetChanged.
	 */
	private ArrayList<TopicEntity> arrTopic;
	/**
	 * Paging token from the last successful recent-chat response; an empty string asks for the
	 * first page.
	 */
	private String cursor;
	private TordeRioWS operator;
	private MainBroadcastReceiver svcReceiver;
	/**
	 * Guards onResume so the receiver is registered at most once per fragment instance.
	 */
	private boolean svcReceiverRegistered;

	public static ChatFragment newInstance() {
		ChatFragment fragment = new ChatFragment();
		return fragment;
	}

	/**
	 * Builds the layout in code: close and compose buttons on one row, a 1dp divider below the
	 * close button, and under it a white area. In that area a centered spinner stays visible and
	 * the list stays invisible until the first response arrives.
	 */
	@Override
	protected View setContentView() {
		int width = DeviceUtil.convertDpToPixel(context, 48);
		int height = DeviceUtil.convertDpToPixel(context, 36);
		int padding = DeviceUtil.convertDpToPixel(context, 8);
		
		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		imgClose = new ImageView(context);
		// The BELOW rules further down refer to imgClose and line through getId, so their ids have
		// to be set first.
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
		RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(width, height);
		lpClose.setMargins(padding, padding, 0, 0);
		imgClose.setLayoutParams(lpClose);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);

		imgCompose = new ImageView(context);
		ResourceUtil.setViewId(imgCompose);
		ResourceUtil.setImageBitmap(imgCompose, daoManager, "btn_menu_write.png");
		RelativeLayout.LayoutParams lpCompose = new RelativeLayout.LayoutParams(width, height);
		lpCompose.setMargins(0, padding, padding, 0);
		lpCompose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgCompose.setLayoutParams(lpCompose);
		imgCompose.setClickable(true);
		imgCompose.setOnClickListener(this);

		View line = new View(context);
		ResourceUtil.setViewId(line);
		line.setBackgroundColor(Color.parseColor(COLOR_LINE));
		RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
		lpLine.setMargins(0, padding, 0, 0);
		lpLine.addRule(RelativeLayout.BELOW, imgClose.getId());
		line.setLayoutParams(lpLine);
		
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams lpLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lpLayout.addRule(RelativeLayout.BELOW, line.getId());
		layout.setLayoutParams(lpLayout);

		loading = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				DeviceUtil.convertDpToPixel(context, 24), DeviceUtil
						.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		loading.setVisibility(View.VISIBLE);

		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setVisibility(View.INVISIBLE);
		lv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		lv.setOnItemClickListener(this);
		// Passing this fragment as the LoadMoreListener is what routes paging requests to
		// onLoadMore.
		lv.setOnScrollListener(new LoadMoreScrollListener(this));

		layout.addView(loading);
		layout.addView(lv);
		
		root.addView(imgClose);
		root.addView(imgCompose);
		root.addView(line);
		root.addView(layout);
		
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Opening the chat list counts as reading: the stored unread count is zeroed and a
		// RemoveUnreadBadge event is posted on the event bus.
		pref.saveUnreadMessageCount(0);
		EventBus.getDefault().post("RemoveUnreadBadge");
		cursor = "";
		arrTopic = new ArrayList<TopicEntity>();
		// The adapter holds arrTopic itself, so later additions, removals and sorts of that list
		// show once notifyDataSetChanged is called.
		adapter = new ChatAdapter(context, arrTopic);
		lv.setAdapter(adapter);
		ResourceUtil.setImageBitmap(imgHeader, daoManager, "head_chat.png");
		operator = TordeRioWS.getInstance().initialize(context);
		operator.getRecentChat(TAG, cursor, recentChatListener(), recentChatErrorListener());

		ws.sendGaScreenView("chat");
	}

	@Override
	public void onResume() {
		super.onResume();
		// SERVICE_STOP_FOREGROUND is broadcast on every resume, before and regardless of the
		// receiver check.
		sendMessage(ChatService.SERVICE_STOP_FOREGROUND, null, null, null);
		if (!svcReceiverRegistered) {
			Log.d(TAG, "Register receiver");
			// Listens on the same action string that sendMessage broadcasts with, and picks its
			// branch from the msgtype extra.
			svcReceiver = new MainBroadcastReceiver() {
				@Override
				public void gotBroadcast(Context context, Intent intent) {
					Bundle bundle = intent.getExtras();
					switch (bundle.getInt("msgtype")) {
					case ChatService.MQTT_CONNECTED:
						Log.d(TAG, "MQTT connected");
						break;
					case ChatService.MQTT_PUBLISH_ARRIVED:
						Log.d(TAG,
								"MQTT message received "
										+ bundle.getString("arg1") + ","
										+ bundle.getString("arg2"));

						// arg2 holds the JSON envelope. Only envelopes whose type is MESSAGE reach
						// processReceivedMessage, and a payload that fails to parse is logged and
						// dropped.
						String payload = bundle.getString("arg2");
						try {
							JSONObject jsonObject = new JSONObject(payload);
							String result = jsonObject.getString("type");
							if (TextUtils.equals(result, "MESSAGE")) {
								JSONObject data = jsonObject
										.getJSONObject("data");
								processReceivedMessage(data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case ChatService.MQTT_PUBLISH_SENT:
						Log.d(TAG,
								"MQTT message sent " + bundle.getString("arg1")
										+ "," + bundle.getString("arg2"));

						break;
					case ChatService.SERVICE_READY:
						Log.d(TAG, "SERVICE_READY");
						break;
					case 16:
						// answer a ping request from the service
						sendMessage(ChatService.MSG_PING, "ping", null, null);
						break;
					// A MSG_PING from the service is answered with MQTT_SEND_ONLINE carrying
					// keepAlive.
					case ChatService.MSG_PING:
						sendMessage(ChatService.MQTT_SEND_ONLINE, "keepAlive", null, null);
						break;
					default:
						break;
					}
				}
			};
			context.registerReceiver(svcReceiver, new IntentFilter(
					"com.ralbetec.torderio.MESSAGE"));
			svcReceiverRegistered = true;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Closing the dialog also posts FinishTordeRioActivity on the event bus for the hosting
		// activity.
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration done in onResume.
		context.unregisterReceiver(svcReceiver);
	}

	@Override
	public void onClick(View v) {
		if (v == imgClose) {
			dismiss();
		} else if (v == imgCompose) {
			ws.sendGaEventNomal("compose_chat");
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getActivity()
					.getSupportFragmentManager().findFragmentByTag("COMPOSE");
			// Any existing COMPOSE fragment is removed in the same transaction, so only one
			// compose dialog exists. The back-stack entry plus hiding this dialog means going back
			// shows the chat list again.
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack("COMPOSE");
			ft.hide(this);
			SearchChatFragment.newInstance().show(ft, "COMPOSE");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		TopicEntity topic = (TopicEntity) parent.getItemAtPosition(position);
		Bundle bundle = new Bundle();
		bundle.putString("topicId", topic.getTopicId());
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getActivity()
				.getSupportFragmentManager()
				.findFragmentByTag("CONVERSATION");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack("CONVERSATION");
		ft.hide(this);
		// The read flag is changed on the shared TopicEntity, so the row shows as read the next
		// time the list redraws.
		topic.setUnread(false);
		ConversationFragment.newInstance(bundle).show(ft, "CONVERSATION");
	}

	@Override
	public void onLoadMore() {
		// Reuses the cursor saved from the last successful response; before any success it is
		// still empty, which repeats the first-page request.
		operator.getRecentChat(TAG, cursor, recentChatListener(), recentChatErrorListener());
	}

	private Response.Listener<JSONObject> recentChatListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "get recent chat request success");
				TordeRioLog.d(response.toString());
				
				// The spinner is hidden and the list shown for every reply, including one with a
				// failing status.
				loading.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);

				try {
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");

					if (status && errorCode == 0) {
						JSONObject data = response.getJSONObject("data");
						// The cursor is saved from data before parsing, so the next onLoadMore
						// continues after this page.
						cursor = data.getString("cursor");
						// Parsed topics are appended as they come, with no check against topics
						// already listed.
						List<TopicEntity> topicList = JSONUtil.parseRecentChat(response);
						for (TopicEntity topic : topicList) {
							arrTopic.add(topic);
						}

						// Tests the whole list rather than this page, so an empty later page keeps
						// the topics already shown. The empty text is a localized template
						// formatted with the user's display name.
						if (arrTopic.isEmpty()) {
							String msg = daoManager.getStringByKey("recent_chat_empty", language);
							setEmptyList(lv,  String.format(msg, pref.getDisplayName()));
						} else {
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener recentChatErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				TordeRioLog.i(context, "get recent chat request error");
				error.printStackTrace();
				
				loading.setVisibility(View.GONE);
				// On a request failure the list gets the localized request_error text as its empty
				// view.
				setEmptyList(lv, daoManager.getStringByKey("request_error", language));
			}
		};
	}

	/**
	 * Handles topics that received a live message but were not yet listed; lastMessage is the
	 * preview already built by getLastReceivedMessage.
	 */
	private Response.Listener<JSONObject> topicInfoListener(final String lastMessage) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "get topic info request success");
				TordeRioLog.d(response.toString());
				
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");

					if (status && errorCode == 0) {
						TopicEntity topic = JSONUtil
								.parseTopicInfo(response);
						JSONObject json = response.getJSONObject("data");
						if (TextUtils.equals(topic.getType(), "group")) {
							// subscribe to the group channel
							sendMessage(ChatService.MQTT_SUBSCRIBE,
									json.getString("pathSub"), null, null);
						}
						topic.setUnread(true);
						topic.setTime(Util
								.parseFullTime(System
										.currentTimeMillis()));
						topic.setLastMessage(lastMessage);
						// The new topic goes to index 0 without a resort, marked unread and
						// stamped with the current time.
						arrTopic.add(0, topic);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
	}

	private Response.ErrorListener topicInfoErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				TordeRioLog.i(context, "get topic info request error");
				error.printStackTrace();
			}
		};
	}

	/**
	 * Sends a command to the chat service as a broadcast carrying msgtype and up to three string
	 * arguments, any of which may be null. The receiver registered in onResume matches this same
	 * action.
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
	 * Dispatches a live message by its data type. kick_user removes the topic only when the kicked
	 * user is the current user and the topic is listed. add_user and read are ignored, and any
	 * other type is treated as a chat message. A listed topic gets its preview, time and unread
	 * flag updated and the list is resorted; an unlisted one is fetched with getTopicInfo and
	 * inserted by topicInfoListener. A missing key stops the update with a logged JSONException.
	 */
	private void processReceivedMessage(JSONObject data) {
		try {
			String type = data.getString("type");
			String topicId = data.getString("topicId");
			TopicEntity topic = getTopicById(topicId);
			if (TextUtils.equals(type, "kick_user")) {
				String userId = data.getString("userId");
				if (TextUtils.equals(userId, pref.getUserId()) && topic != null) {
					arrTopic.remove(topic);
					// unsubscribe from the group channel
					sendMessage(ChatService.MQTT_UNSUBSCRIBE,
							topic.getPathSub(), null, null);
					adapter.notifyDataSetChanged();
					AlertDialogManager.showBasicDialog(context, String.format("kicked from %s", topic.getName()));
				}
			} else if (TextUtils.equals(type, "add_user")
					|| TextUtils.equals(type, "kick_user")
					|| TextUtils.equals(type, "read")) {
				// Do nothing!
			} else {
				String lastMessageText = getLastReceivedMessage(context, data);
				JSONObject from = data.getJSONObject("from");
				if (topic != null) {
					String userId = from.getString("userId");
					// Messages from the current user, compared ignoring case, leave the topic
					// read; messages from anyone else mark it unread.
					if (userId != null) {
						if (userId.equalsIgnoreCase(pref
								.getUserId())) {
							topic.setUnread(false);
						} else {
							topic.setUnread(true);
						}
					}
					topic.setTime(Util.parseFullTime(System
							.currentTimeMillis()));
					topic.setLastMessage(lastMessageText);
					// Resorts after the time changes so CustomComparator can move the topic by its
					// new time.
					Collections.sort(arrTopic, new CustomComparator());
					adapter.notifyDataSetChanged();
				} else {
					operator.getTopicInfo(TAG, topicId, topicInfoListener(lastMessageText), topicInfoErrorListener());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear scan that returns the first topic with a matching id, or null when none matches. A
	 * null result sends processReceivedMessage to the fetch path, or skips a kick.
	 */
	private TopicEntity getTopicById(String topicId) {
		TopicEntity result = null;
		for (int i = 0, size = arrTopic.size(); i < size; i++) {
			TopicEntity t = arrTopic.get(i);
			if (TextUtils.equals(t.getTopicId(), topicId)) {
				result = t;
				break;
			}
		}
		return result;
	}

	/**
	 * Builds the one-line preview for a topic. Text messages use their text directly, while image,
	 * voice and sticky messages use a localized template filled with the sender's fullname; for
	 * example, a voice message from X gives the chat_send_voice string formatted with X. Every
	 * other type, and any JSON error, yields an empty string.
	 */
	private String getLastReceivedMessage(Context context, JSONObject data) {
		String result = "";
		try {
			String messageType = data.getString("type");
			if (TextUtils.equals(messageType, "text")) {
				result = data.getString("text");
			} else if (TextUtils.equals(messageType, "image")) {
				JSONObject from = data.getJSONObject("from");
				String userName = from.getString("fullname");
				result = String.format(daoManager.getStringByKey("chat_send_image", language), userName);
			} else if (TextUtils.equals(messageType, "voice")) {
				JSONObject from = data.getJSONObject("from");
				String userName = from.getString("fullname");
				result = String.format(daoManager.getStringByKey("chat_send_voice", language), userName);
			} else if (TextUtils.equals(messageType, "sticky")) {
				JSONObject from = data.getJSONObject("from");
				String userName = from.getString("fullname");
				result = String.format(daoManager.getStringByKey("chat_send_sticker", language), userName);
			} else if (TextUtils.equals(messageType, "add_user")) {
				// do nothing
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same steps as BaseSearchFragment.setEmptyList, which this class does not extend: lv must
	 * have a parent, and any previous empty view is replaced.
	 */
	private void setEmptyList(ListView lv, String message) {
		TextView txtEmpty = new TextView(context);
		txtEmpty.setText(message);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		if (lv.getEmptyView() != null)
			((ViewGroup) lv.getParent()).removeView(lv.getEmptyView());
		((ViewGroup) lv.getParent()).addView(txtEmpty, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		lv.setEmptyView(txtEmpty);
	}

	/**
	 * Orders topics by their time strings, largest first, because compare checks rhs against lhs;
	 * for times "B" and "A", "B" sorts first. The order follows plain string comparison of
	 * whatever getTime returns.
	 */
	private class CustomComparator implements Comparator<TopicEntity> {

		@Override
		public int compare(TopicEntity lhs, TopicEntity rhs) {
			// a chat without messages has no time: it goes last
			return (rhs.getTime() == null ? "" : rhs.getTime()).compareTo(lhs.getTime() == null ? "" : lhs.getTime());
		}

	}
}
