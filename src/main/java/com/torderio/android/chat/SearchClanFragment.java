/*
 * Fetches clans through ws.getGameClans and keeps them in arrClan; one ListView swaps between
 * adapterClan and adapterSearch. onActivityCreated builds both lists and sends the first request.
 * clanListener appends each page and stores count and cursor, which onLoadMore needs in order to
 * ask for the next page. onEditorAction rebuilds arrSearch from arrClan. Picking a row hides the
 * parent fragment and shows a ConversationFragment on the back stack.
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
import com.torderio.android.chat.adapter.SearchClanAdapter;
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.interfaces.OnLoadMoreListener.LoadMoreListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clan tab of the search pager: a paged list of the game's clans. A typed search filters the
 * clans loaded so far by name into a second list; empty text shows the whole list again. A row
 * opens the clan's chat, whose topic id is the clan id.
 */
public class SearchClanFragment extends BaseSearchFragment implements
		OnItemClickListener, OnEditorActionListener, LoadMoreListener {

	/**
	 * Page size. onLoadMore asks for another page only while the last one came back full.
	 */
	private static final int LIMIT = 10;
	private static final String TAG = SearchClanFragment.class.getSimpleName();

	/**
	 * This holds the "count" of the last successful response and is compared with LIMIT. It starts
	 * at 0, so no paging happens before the first response.
	 */
	private int count;

	private ListView lv;
	private ProgressBar loading;

	/**
	 * arrClan holds every clan loaded so far. arrSearch is rebuilt from it on each search, so it
	 * holds a subset of arrClan in the same order.
	 */
	private ArrayList<Clan> arrClan;
	private ArrayList<Clan> arrSearch;

	private SearchClanAdapter adapterClan;
	private SearchClanAdapter adapterSearch;

	public static SearchClanFragment newInstance() {
		SearchClanFragment fragment = new SearchClanFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		loading = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				DeviceUtil.convertDpToPixel(context, 24),
				DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		// The spinner shows until the first response arrives. lv stays INVISIBLE meanwhile, so it
		// still keeps its place in the layout.
		loading.setVisibility(View.VISIBLE);

		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		// The header goes in before any adapter is set, so getAdapter is a HeaderViewListAdapter.
		lv.addHeaderView(getHeaderView());
		lv.setVisibility(View.INVISIBLE);
		lv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		lv.setOnItemClickListener(this);
		// The scroll listener gets this fragment as its LoadMoreListener; onLoadMore below decides
		// whether a request is sent.
		lv.setOnScrollListener(new OnLoadMoreListener(this));

		root.addView(loading);
		root.addView(lv);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An empty cursor asks for the first page; each successful response replaces it with the
		// cursor the server returns.
		cursor = "";
		edtSearch.setOnEditorActionListener(this);

		arrClan = new ArrayList<Clan>();
		arrSearch = new ArrayList<Clan>();

		adapterClan = new SearchClanAdapter(context, arrClan);
		adapterSearch = new SearchClanAdapter(context, arrSearch);

		lv.setAdapter(adapterClan);

		ws.getGameClans(TAG, LIMIT, cursor, clanListener, clanErrorListener);
	}

	/**
	 * Appends each page to arrClan. Success needs status true and errorCode 0.
	 */
	private Response.Listener<JSONObject> clanListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "get list chat clan request success");
			TordeRioLog.d(response.toString());
			// Every response hides the spinner, whether it succeeds or fails; for later pages this
			// has no visible effect.
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);

			boolean status = JSONUtil.getBoolean(response, "status", false);
			// A missing status counts as false, so a response without it is treated as a failure.
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);

			if (status && errorCode == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
				// count and cursor are overwritten even for a page with no clans. For example, a
				// page of 0 clans stops paging, because 0 is not LIMIT.
				count = JSONUtil.getInt(jsoData, "count", 0);
				cursor = JSONUtil.getString(jsoData, "cursor", "");
				JSONArray jsaClan = JSONUtil.getJSONArray(jsoData, "clans");

				for (int i = 0, length = jsaClan.length(); i < length; i++) {
					JSONObject jsoClan = JSONUtil.getJSONObject(jsaClan, i);

					Clan item = new Clan();
					item.setClanId(JSONUtil.getString(jsoClan, "clanId", ""));
					item.setName(JSONUtil.getString(jsoClan, "name", ""));
					item.setImage(JSONUtil.getString(jsoClan, "image", ""));
					item.setLevel(JSONUtil.getInt(jsoClan, "level", 0));
					item.setTotalMember(JSONUtil.getInt(jsoClan, "totalMember", 0));
					item.setMemberStatus(JSONUtil.getString(jsoClan, "memberStatus", ""));
					arrClan.add(item);
				}

				// The list is empty only when no page so far has returned clans; otherwise the
				// adapter refreshes to show the appended rows.
				if (arrClan.isEmpty()) {
					setEmptyList(lv, daoManager.getStringByKey("not_joined_any_clan", language));
				} else
					adapterClan.notifyDataSetChanged();

			} else {
				setEmptyList(lv, daoManager.getStringByKey("request_error", language));
			}
		}
	};

	private Response.ErrorListener clanErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "get list chat clan request error");
			error.printStackTrace();
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			setEmptyList(lv, daoManager.getStringByKey("request_error", language));
		}
	};

	/**
	 * position counts the header row; the wrapping adapter maps it to the clan of whichever list is
	 * shown.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Going through the adapter lets HeaderViewListAdapter account for the header row. The
		// header was added without data, so tapping it yields null and is ignored.
		Clan item = (Clan) ((Adapter) parent.getAdapter()).getItem(position);
		if (item == null) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("topicId", item.getClanId());
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		// Any earlier CONVERSATION fragment is removed in the same transaction, so only one is
		// shown at a time.
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack("CONVERSATION");
		// The parent is hidden, not removed, so popping the back stack shows it again.
		ft.hide(getParentFragment());
		ConversationFragment.newInstance(bundle).show(ft, "CONVERSATION");
	}

	@Override
	public void onLoadMore() {
		// Only the full list pages; the filtered list holds what is already loaded.
		if (((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() == adapterClan && count == LIMIT) {
			ws.getGameClans(TAG, LIMIT, cursor, clanListener, clanErrorListener);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			if (!TextUtils.isEmpty(v.getText())) {
				// Matching is a case-insensitive substring test under the default locale, so
				// "dragon" matches "Red Dragons".
				String keyword = v.getText().toString().toLowerCase(Locale.getDefault());
				arrSearch.clear();
				for (Clan clan : arrClan) {
					if (clan.getName().toLowerCase(Locale.getDefault()).contains(keyword)) {
						arrSearch.add(clan);
					}
				}
				// setAdapter wraps the adapter in a HeaderViewListAdapter again because the header
				// exists, which keeps the cast in onLoadMore valid.
				lv.setAdapter(adapterSearch);
			} else {
				lv.setAdapter(adapterClan);
			}
		}
		// Returning false leaves the action unconsumed, so the default editor handling still runs.
		return false;
	}
}
