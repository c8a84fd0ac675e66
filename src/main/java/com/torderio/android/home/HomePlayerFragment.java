/*
 * Builds a full-screen list of game players in code and fills it page by page from the players web
 * request. onViewCreated resets the cursor and the list, then sends the first request.
 * getPlayersListener adds each page's players to arrPlayer, which the adapter shares, and stores
 * the cursor and count that onLoadMore uses to ask for the next page. A spinner shows until the
 * first response arrives, success or error, and then the title and list are shown. Tapping the
 * header posts an invite event, and tapping a player opens that player's page in the external app
 * or on the web.
 */
package com.torderio.android.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.entity.Player;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.home.adapter.HomePlayersAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePlayerFragment extends BaseHomeFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		OnLoadMoreListener.LoadMoreListener {
	public static HomePlayerFragment newInstance() {
		HomePlayerFragment fragment = new HomePlayerFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are built in code rather than inflated. The spinner is centred, while the title
		// and list start hidden, so only the spinner shows until a response arrives.
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// loading
		loading = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				DeviceUtil.convertDpToPixel(context, 24),
				DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		loading.setVisibility(View.VISIBLE);
		// title
		txtTitle = new TextView(context);
		// The title needs an id because the list is placed BELOW it by that id (see lpLv); without
		// one the rule would have no anchor.
		ResourceUtil.setViewId(txtTitle);
		txtTitle.setTextSize(14);
		txtTitle.setTextColor(Color.parseColor(COLOR_TITLE));
		txtTitle.setGravity(Gravity.CENTER_VERTICAL);
		txtTitle.setVisibility(View.INVISIBLE);
		txtTitle.setPadding(DeviceUtil.convertDpToPixel(context, 8), 0, 0, 0);
		// These are plain ViewGroup params with no RelativeLayout rules, so the title sits at the
		// top-left of the root with a fixed 36dp height.
		txtTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 36)));
		// header invite friends
		header = getHeaderView(daoManager.getStringByKey("invite_friends",
				language));
		// onClick compares against this id to recognise taps on the header.
		Util.setViewId(header);
		header.setClickable(true);
		header.setOnClickListener(this);
		// list view
		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		lv.setCacheColorHint(0x00000000);
		// The header is added before the adapter is set in onViewCreated. It takes list position
		// 0, so player rows start at position 1.
		lv.addHeaderView(header);
		lv.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lpLv = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lpLv.addRule(RelativeLayout.BELOW, txtTitle.getId());
		lv.setLayoutParams(lpLv);
		lv.setOnItemClickListener(this);
		// The scroll listener is given this fragment as its LoadMoreListener, which is how
		// onLoadMore is reached.
		lv.setOnScrollListener(new OnLoadMoreListener(this));
		// add view
		root.addView(loading);
		root.addView(txtTitle);
		root.addView(lv);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// An empty cursor makes the request ask for the first page. The adapter holds this same
		// arrPlayer instance, so later additions appear after notifyDataSetChanged without setting
		// a new adapter.
		cursor = "";
		arrPlayer = new ArrayList<Player>();
		adapter = new HomePlayersAdapter(context, arrPlayer);
		lv.setAdapter(adapter);
		// request
		ws.getGamePlayers(TAG, PAGE_SIZE, cursor, getPlayersListener,
				getPlayersErrorListener);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == header.getId()) {
			EventBus.getDefault().post(new TordeRioEvent.InviteUserPlayGame());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// getItemAtPosition is used instead of arrPlayer.get(position) because position counts the
		// header row; for example, position 1 is arrPlayer's first player.
		Player user = (Player) parent.getItemAtPosition(position);
		// If the TordeRio app is installed, open the player's page there through a deep link.
		// Otherwise open the web wall.
		if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
			try {
				// A non-empty aliasId selects the alias link; otherwise the user link is built
				// from userId. The placeholders are positional (%1$s to %4$s), so the argument
				// order decides which value lands in which parameter.
				String userUri = "";
				if (!TextUtils.isEmpty(user.getAliasId())) {
					userUri = String
							.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
									user.getAliasId(), user.getName(),
									Util.getApiKey(context), user.getUserId());
				} else {
					userUri = String
							.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
									user.getUserId(), user.getName(),
									Util.getApiKey(context), user.getUserId());
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(userUri));
				// Restricting the intent to the package stops another app from handling the torderio
				// scheme.
				intent.setPackage("com.ralbetec.torderio");
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			// Uses the same rule as the deep link: the alias wall when aliasId is non-empty, the
			// user wall otherwise.
			if (!TextUtils.isEmpty(user.getAliasId())) {
				Util.goToAliasWallWeb(context, user.getAliasId());
			} else {
				Util.goToUserWallWeb(context, user.getUserId());
			}
		}
	}

	/**
	 * Handles every page, the first one and each load-more. The visibility switches run on every
	 * response, so the spinner is gone after the first. A response counts as success only when
	 * status is true and errorCode is 0. A missing status defaults to false, and such a response
	 * changes nothing but visibility.
	 */
	private Response.Listener<JSONObject> getPlayersListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get players request success");
			TordeRioLog.d(response.toString());
			loading.setVisibility(View.GONE);
			txtTitle.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			if (status && errorCode == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response, DATA);
				// total is kept as a string and used only in the title. count is the number of
				// players in this page, which onLoadMore compares to PAGE_SIZE. cursor replaces
				// the previous one, so the next request continues after this page.
				String total = JSONUtil.getString(jsoData, TOTAL, "0");
				count = JSONUtil.getInt(jsoData, "count", 0);
				cursor = JSONUtil.getString(jsoData, CURSOR, "");
				JSONArray jsaPlayer = JSONUtil.getJSONArray(jsoData, "players");
				int length = jsaPlayer.length();
				// Each missing player field falls back to an empty string, false or 0, so a
				// partial entry still becomes a row.
				for (int i = 0; i < length; i++) {
					JSONObject jsoPlayer = JSONUtil.getJSONObject(jsaPlayer, i);
					Player item = new Player();
					item.setUserId(JSONUtil
							.getString(jsoPlayer, "userId", ""));
					item.setAliasId(JSONUtil
							.getString(jsoPlayer, "aliasId", ""));
					item.setAliasNum(JSONUtil.getString(jsoPlayer, "aliasNum",
							""));
					item.setName(JSONUtil.getString(jsoPlayer, "fullname", ""));
					item.setAvatar(JSONUtil.getString(jsoPlayer, "avatar", ""));
					item.setFollowed(JSONUtil.getBoolean(jsoPlayer, "followed",
							false));
					item.setFollowedMe(JSONUtil.getBoolean(jsoPlayer,
							"followedMe", false));
					item.setTotalFollowers(JSONUtil.getInt(jsoPlayer,
							"totalFollower", 0));
					arrPlayer.add(item);
				}
				// arrPlayer holds every page so far, so the empty message appears only when the
				// first page has no players; an empty later page leaves the list as it is. The
				// early return also skips setting the title and notifyDataSetChanged.
				if (arrPlayer.isEmpty()) {
					TextView txtEmpty = new TextView(getActivity());
					txtEmpty.setText(daoManager.getStringByKey("no_player",
							language));
					txtEmpty.setTextColor(Color.parseColor(COLOR_NOTIFY));
					txtEmpty.setGravity(Gravity.CENTER);
					((ViewGroup) lv.getParent()).addView(txtEmpty,
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
					// txtEmpty is first added to the list's parent so it is part of the layout.
					// setEmptyView then hides the list and shows txtEmpty while the adapter is
					// empty.
					lv.setEmptyView(txtEmpty);
					return;
				}
				// For example, a total of "25" gives "25 " followed by the localized "players"
				// string.
				txtTitle.setText(total + " "
						+ daoManager.getStringByKey("players", language));
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Puts the request_error text in place as the list's empty view. arrPlayer is not cleared, so
	 * if earlier pages are loaded the adapter is not empty and the list keeps showing them instead
	 * of the message.
	 */
	private Response.ErrorListener getPlayersErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get players request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			loading.setVisibility(View.GONE);
			txtTitle.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);
			TextView txtEmpty = new TextView(getActivity());
			txtEmpty.setText(daoManager.getStringByKey("request_error",
					language));
			txtEmpty.setTextColor(Color.parseColor(COLOR_NOTIFY));
			txtEmpty.setGravity(Gravity.CENTER);
			((ViewGroup) lv.getParent()).addView(txtEmpty,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			lv.setEmptyView(txtEmpty);
		}
	};

	@Override
	public void onLoadMore() {
		// A full page (count equal to PAGE_SIZE, 10) is taken as a sign that more may follow. For
		// example, pages of 10, 10 and 4 send three requests; once count is 4, further scrolling
		// requests nothing. count changes only on a successful response.
		if (count == PAGE_SIZE) {
			ws.getGamePlayers(TAG, PAGE_SIZE, cursor, getPlayersListener,
					getPlayersErrorListener);
		}
	}

	/**
	 * This is the same list instance the adapter reads, so it is only ever added to and never
	 * replaced after onViewCreated.
	 */
	private ArrayList<Player> arrPlayer;
	private HomePlayersAdapter adapter;
	private ProgressBar loading;
	private TextView txtTitle;
	private View header;
	private ListView lv;
	private static final String CURSOR = "cursor";

	private static final String TOTAL = "total";
	private static final String STATUS = "status";
	private static final String ERROR_CODE = "errorCode";
	private static final String DATA = "data";

	private static final String COLOR_TITLE = "#c7c7cc";
	private static final String COLOR_NOTIFY = "#8e8e93";
	/**
	 * This is both the requested page size and the threshold onLoadMore uses to detect a full
	 * page.
	 */
	private static final int PAGE_SIZE = 10;
	private static final String TAG = HomePlayerFragment.class.getSimpleName();
}
