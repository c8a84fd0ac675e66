/*
 * Lets the user browse a paged list of chat players or run a player search, showing both in one
 * ListView by swapping its adapter. onCreateView builds a centred spinner over a hidden list, and
 * onActivityCreated then creates two backing lists and adapters and requests the first browse
 * page. Each response listener hides the spinner, shows the list, and either fills its list or
 * shows an empty or error message. Scrolling to the end asks for the next browse page with the
 * stored cursor, the search key swaps in the search adapter and sends a query, and tapping a row
 * opens a conversation dialog. onCreateView must run before onActivityCreated, because the
 * listeners and requests use loading and lv.
 */
package com.torderio.android.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.adapter.SearchPlayerAdapter;
import com.torderio.android.core.entity.Player;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.interfaces.OnLoadMoreListener.LoadMoreListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPlayerFragment extends BaseSearchFragment implements
		OnItemClickListener, OnEditorActionListener, LoadMoreListener {

	/**
	 * Page size for both browse and search requests, and the value count is compared against in
	 * onLoadMore to decide whether more pages may exist.
	 */
	private static final int LIMIT = 10;
	/**
	 * Search always starts at the first result, and no later search page is ever requested.
	 */
	private static final int OFFSET = 0;
	private static final String TAG = SearchClanFragment.class.getSimpleName();

	/**
	 * The "count" value from the last browse response; only when it equals LIMIT does onLoadMore
	 * request another page.
	 */
	private int count;

	private View header;
	private ListView lv;
	private ProgressBar loading;

	/**
	 * Browse rows accumulate here across load-more pages and are never cleared, so each page
	 * appends.
	 */
	private ArrayList<Player> arrPlayer;
	/**
	 * Search rows, cleared at the start of each new search so results never mix.
	 */
	private ArrayList<Player> arrSearch;

	private SearchPlayerAdapter adapterPlayer;
	private SearchPlayerAdapter adapterSearch;

	public static SearchPlayerFragment newInstance() {

		SearchPlayerFragment fragment = new SearchPlayerFragment();
		return fragment;

	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is built in code; the spinner and list share a RelativeLayout so the spinner
		// sits centred over the list area.
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		loading = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				DeviceUtil.convertDpToPixel(context, 24),
				DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		// The spinner starts visible and the list invisible until a response arrives; every
		// listener reverses this.
		loading.setVisibility(View.VISIBLE);

		header = getHeaderView();

		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		// Adding a header makes the ListView wrap its adapter in a HeaderViewListAdapter, which
		// onLoadMore casts to and onItemClick reads rows through.
		lv.addHeaderView(header);
		lv.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lpLv = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lv.setLayoutParams(lpLv);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(new OnLoadMoreListener(this));

		root.addView(loading);
		root.addView(lv);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An empty cursor asks for the first page; each browse response replaces it with the
		// cursor for the next page.
		cursor = "";
		edtSearch.setOnEditorActionListener(this);

		arrPlayer = new ArrayList<Player>();
		arrSearch = new ArrayList<Player>();

		adapterPlayer = new SearchPlayerAdapter(context, arrPlayer);
		adapterSearch = new SearchPlayerAdapter(context, arrSearch);

		// The browse list is shown first; onEditorAction swaps to the search adapter and back.
		lv.setAdapter(adapterPlayer);

		ws.getChatPlayers(TAG, LIMIT, cursor, chatPlayerListener,
				chatPlayerErrorListener);
	}

	private Response.Listener<JSONObject> chatPlayerListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "get list chat player request success");
			TordeRioLog.d(response.toString());
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);

			// Success needs status true and errorCode 0; a missing errorCode defaults to 0, so
			// status alone decides then.
			if (status && errorCode == 0) {

				JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
				// Both values are overwritten on every page: a reported count of 10 lets
				// onLoadMore fetch again, while a count of 7 stops paging.
				count = JSONUtil.getInt(jsoData, "count", 0);
				cursor = JSONUtil.getString(jsoData, "cursor", "");
				JSONArray jsaPlayer = JSONUtil
						.getJSONArray(jsoData, "players");
				int length = jsaPlayer.length();

				for (int i = 0; i < length; i++) {
					JSONObject jsoPlayer = JSONUtil.getJSONObject(jsaPlayer, i);

					Player item = new Player();
					item.setUserId(JSONUtil.getString(jsoPlayer, "userId", ""));
					item.setAliasId(JSONUtil.getString(jsoPlayer, "aliasId", ""));
					item.setAliasNum(JSONUtil
							.getString(jsoPlayer, "aliasNum", ""));
					item.setName(JSONUtil.getString(jsoPlayer, "fullname", ""));
					item.setAvatar(JSONUtil.getString(jsoPlayer, "avatar", ""));
					item.setFollowed(JSONUtil.getBoolean(jsoPlayer, "followed",
							false));
					item.setFollowedMe(JSONUtil.getBoolean(jsoPlayer,
							"followedMe", false));
					item.setTotalFollowers(JSONUtil.getInt(jsoPlayer, "totalFollower", 0));
					arrPlayer.add(item);
				}

				// The empty check covers the whole accumulated list, so the no-player message
				// appears only when no page has returned rows.
				if (arrPlayer.isEmpty()) {
					setEmptyList(lv, daoManager.getStringByKey("no_player_found", language));
				} else
					adapterPlayer.notifyDataSetChanged();

			} else {
				setEmptyList(lv,
						daoManager.getStringByKey("request_error", language));
			}
		}
	};

	private Response.ErrorListener chatPlayerErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "get list chat clan request error");
			error.printStackTrace();
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			setEmptyList(lv,
					daoManager.getStringByKey("request_error", language));
		}
	};

	private Response.Listener<JSONObject> searchPlayerListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "search chat player request success");
			TordeRioLog.d(response.toString());
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);

			if (status && errorCode == 0) {

				// Search responses are read without count or cursor, so a search yields a single
				// page of at most LIMIT rows.
				JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
				JSONArray jsaPlayer = JSONUtil
						.getJSONArray(jsoData, "players");
				int length = jsaPlayer.length();

				for (int i = 0; i < length; i++) {
					JSONObject jsoPlayer = JSONUtil.getJSONObject(jsaPlayer, i);

					Player item = new Player();
					item.setUserId(JSONUtil.getString(jsoPlayer, "userId", ""));
					item.setAliasId(JSONUtil.getString(jsoPlayer, "aliasId", ""));
					item.setAliasNum(JSONUtil
							.getString(jsoPlayer, "aliasNum", ""));
					item.setName(JSONUtil.getString(jsoPlayer, "fullname", ""));
					item.setAvatar(JSONUtil.getString(jsoPlayer, "avatar", ""));
					item.setFollowed(JSONUtil.getBoolean(jsoPlayer, "followed",
							false));
					item.setFollowedMe(JSONUtil.getBoolean(jsoPlayer,
							"followedMe", false));
					// Rows append to arrSearch, which onEditorAction clears before each request.
					arrSearch.add(item);
				}

				if (arrSearch.isEmpty()) {
					setEmptyList(lv, daoManager.getStringByKey("no_player_found", language));
				} else
					adapterSearch.notifyDataSetChanged();

			} else {
				setEmptyList(lv,
						daoManager.getStringByKey("request_error", language));
			}
		}
	};

	private Response.ErrorListener searchPlayerErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "search chat player request error");
			error.printStackTrace();
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			setEmptyList(lv,
					daoManager.getStringByKey("request_error", language));
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Bundle bundle = new Bundle();
		// The parent's adapter is the header wrapper, so position counts the header row; getItem
		// maps it to a player and returns null for the header, which the check below ignores.
		Player item = (Player) ((Adapter) parent.getAdapter())
				.getItem(position);
		if (item == null) {
			return;
		}
		// The alias id is preferred; the user id is sent only when the alias id is empty.
		if(!TextUtils.isEmpty(item.getAliasId())){
			bundle.putString("aliasId", item.getAliasId());
		}else{
			bundle.putString("userId", item.getUserId());
		}
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager()
				.findFragmentByTag("CONVERSATION");
		// Any earlier conversation dialog with the same tag is removed so only one is shown.
		if (prev != null) {
			ft.remove(prev);
		}
		// The search dialog that holds this page is hidden, not removed, so going back restores it
		// with its lists and scroll position intact.
		ft.addToBackStack("CONVERSATION");
		ft.hide(getParentFragment());
		ConversationFragment.newInstance(bundle).show(ft, "CONVERSATION");
	}

	@Override
	public void onLoadMore() {
		// Paging runs only while the browse adapter is shown; search results never load more.
		if (((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() == adapterPlayer) {
			if (count == LIMIT) {
				ws.getChatPlayers(TAG, LIMIT, cursor, chatPlayerListener,
						chatPlayerErrorListener);
			}
		} else {
			@SuppressWarnings("unused")
			Adapter checkAdapter = ((HeaderViewListAdapter) lv.getAdapter())
					.getWrappedAdapter();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			// Empty search text sends no request and returns to the browse list, keeping the rows
			// loaded so far.
			if (!TextUtils.isEmpty(v.getText())) {
				loading.setVisibility(View.VISIBLE);
				lv.setVisibility(View.INVISIBLE);
				// Clearing before the swap keeps old results from showing; the spinner covers the
				// list while the request runs.
				arrSearch.clear();
				lv.setAdapter(adapterSearch);
				ws.searchPlayerOfGame(TAG, v.getText().toString(), LIMIT,
						OFFSET, searchPlayerListener, searchPlayerErrorListener);
				ws.sendGaEventNomal("search_player");
			} else {
				lv.setAdapter(adapterPlayer);
			}
		}

		// Returning false leaves the action unconsumed, so the system's default handling still
		// runs.
		return false;
	}
}
