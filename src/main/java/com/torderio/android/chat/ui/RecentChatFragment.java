/*
 * Lists the user's recent chat topics and keeps them current while chat service messages arrive.
 * Pages come from the web service through getRecentChat, each request sending the cursor token
 * from the previous response; scrolling near the end asks for the next page through onLoadMore.
 * From onResume on, a broadcast receiver handles the chat service's replies: it answers pings and
 * passes received MESSAGE payloads to processReceivedMessage. That method updates, removes or
 * fetches topics in the shared topics list, which the adapter displays. Commands go to the service
 * as broadcasts built by sendMessage. onAttach must run before initVariables, because
 * initVariables uses the host activity.
 */
package com.torderio.android.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralbetec.support.v4.app.RalbetecActivity;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.ui.adapter.RecentChatAdapter;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.interfaces.LoadMoreScrollListener;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecentChatFragment extends BaseFragment
		implements LoadMoreScrollListener.LoadMoreListener {

	private ListView listView;
	private RecentChatAdapter adapter;
	/**
	 * The adapter is given this same list instance, so every change here must be followed by
	 * notifyDataSetChanged.
	 */
	private List<TopicEntity> topics = new ArrayList<TopicEntity>();
	private ProgressBar loading;
	private RalbetecActivity hostActivity;
	private TordeRioWS networkOperator;
	/**
	 * Holds the paging token: empty for the first page, then replaced by the server's cursor after
	 * each successful page.
	 */
	private String cursor = "";
	private MainBroadcastReceiver svcReceiver;
	/**
	 * Keeps onResume from registering a second receiver when the fragment resumes again.
	 */
	private boolean svcReceiverRegistered;
	private final String TAG = RecentChatFragment.class.getSimpleName();
	private TordeRioPreferences preferences;
	private List<String> subscribedTopics = new ArrayList<String>();

	public static RecentChatFragment newInstance() {
		RecentChatFragment pv = new RecentChatFragment();
		return pv;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a RalbetecActivity, otherwise this cast throws.
		hostActivity = (RalbetecActivity) activity;
	}

	@Override
	protected View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout mParent = new RelativeLayout(inflater.getContext());
		mParent.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		Util.setViewId(mParent);
		mParent.setBackgroundColor(ColorParser.parseColor("f3f3f3"));
		// The 24 dp spinner stays centred and the list stays hidden until the first page request
		// succeeds or fails.
		loading = new ProgressBar(mContext, null, android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				Util.convertDPToPixels(mContext, 24), Util.convertDPToPixels(mContext, 24));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lp);
		listView = new ListView(mContext);
		listView.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
		listView.setDividerHeight(1);
		listView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		listView.setCacheColorHint(0);
		adapter = new RecentChatAdapter(mContext, 0, topics);
		listView.setAdapter(adapter);
		listView.setVisibility(View.GONE);
		// The scroll listener calls onLoadMore, which fetches the next page with the current
		// cursor.
		listView.setOnScrollListener(new LoadMoreScrollListener(this));

		mParent.addView(loading);
		mParent.addView(listView);
		return mParent;
	}

	@Override
	protected void initVariables() {
		TordeRioVolley.init(mContext);
		networkOperator = TordeRioWS.getInstance().initialize(hostActivity);
		preferences = TordeRioPreferences.getInstance().init(mContext);
		// Topic names from the cached subscription file are collected into subscribedTopics; a
		// missing or unreadable cache leaves that list empty.
		Subscription subs = getCachedSubscription();
		if (subs != null) {
			List<Subscription.SubscribeTopic> subTopics = subs.topics;
			for (Subscription.SubscribeTopic subTopic : subTopics) {
				subscribedTopics.add(subTopic.topicName);
			}
		}
	}

	/**
	 * Reads the cached subscription file and parses it; returns null when the file content is
	 * empty or when reading or parsing throws any exception.
	 */
	private Subscription getCachedSubscription() {
		Subscription subs = null;
		try {
			String data = Util.getStringFromFile(mContext.getPackageName(), "subs.torderio");
			if (!TextUtils.isEmpty(data)) {
				JSONObject obj = new JSONObject(data);
				subs = JSONUtil.parseSubscriptions(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subs;
	}

	private void getRecentChat() {
		// Requests are tagged with TAG so that onDetach can cancel any still pending.
		networkOperator.getRecentChat(TAG, cursor, getRecentChatSuccess(), getRecentChatError());
	}

	@Override
	protected void initActions() {
		getRecentChat();
	}


	@Override
	public void onResume() {
		super.onResume();
		// On every resume the service is told to stop its foreground mode, before the receiver
		// check.
		sendMessage(ChatService.SERVICE_STOP_FOREGROUND, null, null, null);
		if (!svcReceiverRegistered) {
			Log.d(TAG, "Register receiver");
			svcReceiver = new MainBroadcastReceiver() {
				@Override
				public void gotBroadcast(Context context, Intent intent) {
					Bundle extras = intent.getExtras();
					int msgType = extras.getInt("msgtype");
					switch (msgType) {
					// Incoming code 16 is answered with a ping, and MSG_PING is answered with
					// MQTT_SEND_ONLINE.
					case 16:
						sendMessage(ChatService.MSG_PING, "ping", null, null);
						break;
					case ChatService.MSG_PING:
						sendMessage(ChatService.MQTT_SEND_ONLINE, "keepAlive", null, null);
						break;
					case ChatService.MQTT_CONNECTED:
						Log.d(TAG, "MQTT connected");
						break;
					case ChatService.MQTT_PUBLISH_SENT:
						Log.d(TAG, "MQTT message sent " + extras.getString("arg1") + "," + extras.getString("arg2"));
						break;
					case ChatService.MQTT_PUBLISH_ARRIVED:
						Log.d(TAG, "MQTT message received " + extras.getString("arg1") + "," + extras.getString("arg2"));
						// arg2 carries the JSON payload; only MESSAGE payloads are passed on, as
						// their data object, and malformed JSON is logged and dropped.
						String data = extras.getString("arg2");
						try {
							JSONObject obj = new JSONObject(data);
							String type = obj.getString("type");
							if (TextUtils.equals(type, "MESSAGE")) {
								JSONObject msgObject = obj.getJSONObject("data");
								processReceivedMessage(msgObject);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case ChatService.SERVICE_READY:
						Log.d(TAG, "SERVICE_READY");
						break;
					}
				}
			};
			// sendMessage broadcasts on this same action, so this fragment's own commands reach
			// this receiver too; for example, a MSG_PING sent in reply to code 16 is itself
			// answered with MQTT_SEND_ONLINE.
			mContext.registerReceiver(svcReceiver, new IntentFilter("com.ralbetec.torderio.MESSAGE"));
			svcReceiverRegistered = true;
		}
	}


	private Response.Listener<JSONObject> getRecentChatSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				// The spinner is hidden and the list shown whatever the response says.
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				try {
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");
					if (status && errorCode == 0) {
						JSONObject data = response.getJSONObject("data");
						// The cursor is updated only on a successful response; new topics are
						// appended to the end, with no check for duplicates.
						cursor = data.getString("cursor");
						List<TopicEntity> parsedTopics = JSONUtil.parseRecentChat(response);
						for (TopicEntity parsedTopic : parsedTopics) {
							topics.add(parsedTopic);
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener getRecentChatError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request leaves the cursor unchanged, so the next onLoadMore asks for
				// the same page again.
				error.printStackTrace();
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		};
	}

	@Override
	public void onLoadMore() {
		getRecentChat();
	}

	private void sendMessage(int msgType, String arg1, String arg2, String arg3) {
		// Packs the message type and three optional strings under the keys that the receiver in
		// onResume reads.
		Intent i = new Intent("com.ralbetec.torderio.MESSAGE");
		Bundle b = new Bundle();
		b.putInt("msgtype", msgType);
		b.putString("arg1", arg1);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);
		i.putExtras(b);
		mContext.sendBroadcast(i);
	}

	/**
	 * Linear search that returns the first topic with a matching id, or null when none matches.
	 */
	private TopicEntity getTopicById(String topicId) {
		TopicEntity topic = null;
		int topicLength = topics.size();
		for (int i = 0; i < topicLength; i++) {
			TopicEntity temp = topics.get(i);
			if (TextUtils.equals(temp.getTopicId(), topicId)) {
				topic = temp;
				break;
			}
		}
		return topic;
	}

	/**
	 * Branches on the message type. A kick_user message removes the current user's topic and
	 * unsubscribes it. Any type other than add_user or read updates a listed topic or fetches info
	 * for an unknown one. A JSON error at any step abandons the message.
	 */
	private void processReceivedMessage(JSONObject msgObject) {
		try {
			String type = msgObject.getString("type");
			String topicId = msgObject.getString("topicId");
			TopicEntity existingTopic = getTopicById(topicId);
			// User has been kicked out from the topic
			if (TextUtils.equals(type, "kick_user")) {
				String userId = msgObject.getString("userId");
				// A kick of another user, or of a topic not in the list, changes nothing.
				if (TextUtils.equals(userId, preferences.getUserId())) {
					if (existingTopic != null) {
						topics.remove(existingTopic);
						// Unsubscribing uses the removed topic's pathSub, which is still readable
						// from the removed entity.
						sendMessage(ChatService.MQTT_UNSUBSCRIBE, existingTopic.getPathSub(), null, null);
						adapter.notifyDataSetChanged();
						AlertDialogManager.showBasicDialog(mContext, String.format("kicked from %s", existingTopic.getName()));
					}
				}
			} else if (TextUtils.equals(type, "add_user") ||
					TextUtils.equals(type, "kick_user") ||
					TextUtils.equals(type, "read")) {

			} else {
				// The preview text is computed before branching because both branches need it:
				// directly for a listed topic, or passed into the topic info callback.
				String lastReceivedMessageText = getLastReceivedMessage(mContext, msgObject);
				JSONObject fromObj = msgObject.getJSONObject("from");
				// This means the user is in this topic (RecentChat at the device), just need to reload the list
				if (existingTopic != null) {
					String userId = fromObj.getString("userId");
					if (userId != null) {
						// A message sent by the current user, compared without regard to case,
						// marks the topic read; a message from anyone else marks it unread.
						if (userId.equalsIgnoreCase(preferences.getUserId())) {
							existingTopic.setUnread(false);
						} else {
							existingTopic.setUnread(true);
						}
					}
					existingTopic.setTime(Util.parseFullTime(System.currentTimeMillis()));
					existingTopic.setLastMessage(lastReceivedMessageText);
					// The time is set to now before sorting, so the comparator moves this topic
					// ahead of the older ones.
					Collections.sort(topics, new CustomComparator());
					adapter.notifyDataSetChanged();
				} else {
					// Retrieve the TopicEntity from retrieving info of this topic
					networkOperator.getTopicInfo(TAG, topicId, getTopicInfoSuccess(lastReceivedMessageText), getRecentChatError());
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the topic info returned by the server and adds the topic on top of the list
	 * @param lastReceivedMsg text shown as the topic's last message
	 * @return
	 */
	private Response.Listener<JSONObject> getTopicInfoSuccess(final String lastReceivedMsg) {
		// Group topics are also subscribed through their pathSub, and the new topic always starts
		// unread with the current time.
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						TopicEntity topic = JSONUtil.parseTopicInfo(response);
						JSONObject dataObj = response.getJSONObject("data");
						if (TextUtils.equals(topic.getType(), "group")) {
							sendMessage(ChatService.MQTT_SUBSCRIBE, dataObj.getString("pathSub"), null, null);
						}
						topic.setUnread(true);
						topic.setTime(Util.parseFullTime(System.currentTimeMillis()));
						topic.setLastMessage(lastReceivedMsg);
						topics.add(0, topic);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Builds the preview line from the message type. For example, an image from a sender whose
	 * fullname is F gives "F sent an image". Any other type, or a JSON error, gives the empty
	 * string.
	 */
	private String getLastReceivedMessage(Context context, JSONObject msgObject) {
		String lastMsgText = "";
		try {
			String type = msgObject.getString("type");
			if (TextUtils.equals(type, "text")) {
				lastMsgText = msgObject.getString("text");
			} else if (TextUtils.equals(type, "image")) {
				String displayName = msgObject.getJSONObject("from").getString("fullname");
				lastMsgText = String.format("%s sent an image", displayName);
			} else if (TextUtils.equals(type, "voice")) {
				String displayName = msgObject.getJSONObject("from").getString("fullname");
				lastMsgText = String.format("%s sent a voice message", displayName);
			} else if (TextUtils.equals(type, "sticky")) {
				String displayName = msgObject.getJSONObject("from").getString("fullname");
				lastMsgText = String.format("%s sent a sticker", displayName);
			} else if (TextUtils.equals(type, "add_user")) {
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lastMsgText;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels pending requests tagged with TAG, so their callbacks do not update this
		// fragment's views after it is detached.
		networkOperator.cancelRequests(TAG);
	}

	/**
	 * A custom comparator used to determine which
	 * topic entities should we show first. Which
	 * topic is the most recent active topic should
	 * we update its status first
	 */
	private class CustomComparator implements Comparator<TopicEntity> {

		@Override
		public int compare(TopicEntity lhs, TopicEntity rhs) {
			// The arguments are reversed, so the larger time value sorts first.
			return rhs.getTime().compareTo(lhs.getTime());
		}
	}

}
