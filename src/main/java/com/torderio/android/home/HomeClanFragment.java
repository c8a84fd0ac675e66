package com.torderio.android.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.home.adapter.HomeClansAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists clans page by page under a "create new clan" header row. Opening a clan uses the installed
 * app when present, otherwise the web page.
 */
public class HomeClanFragment extends BaseHomeFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, OnLoadMoreListener.LoadMoreListener {
	private static final String TAG = HomeClanFragment.class.getSimpleName();

	private static final String STATUS = "status";
	private static final String DATA = "data";
	private static final String ERROR_CODE = "errorCode";
	private static final String TOTAL = "total";
	private static final String CURSOR = "cursor";
	/**
	 * A page that comes back with fewer items than this is treated as the last one; see
	 * onLoadMore.
	 */
	private static final int PAGE_SIZE = 10;
	private static final String COLOR_TITLE = "#c7c7cc";

	private ArrayList<Clan> arrClans;

	private TextView txtTitle;
	private ProgressBar loading;
	private ListView lv;
	private HomeClansAdapter adapter;
	private View header;

	public static HomeClanFragment newInstance() {
		HomeClanFragment fragment = new HomeClanFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		loading = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				DeviceUtil.convertDpToPixel(context, 24),
				DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		loading.setVisibility(View.VISIBLE);

		txtTitle = new TextView(context);
		ResourceUtil.setViewId(txtTitle);
		txtTitle.setTextSize(14);
		txtTitle.setTextColor(Color.parseColor(COLOR_TITLE));
		txtTitle.setGravity(Gravity.CENTER_VERTICAL);
		// The title and list stay hidden, with the spinner showing, until the first response or
		// error arrives.
		txtTitle.setVisibility(View.INVISIBLE);
		txtTitle.setPadding(DeviceUtil.convertDpToPixel(context, 8), 0, 0, 0);
		txtTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(context, 36)));

		header = getHeaderView(daoManager.getStringByKey("create_new_clan", language));
		header.setClickable(true);
		header.setOnClickListener(this);

		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.addHeaderView(header);
		lv.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams lpLv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// The list is anchored below the title, so the title's 36dp row is reserved even while it
		// is invisible.
		lpLv.addRule(RelativeLayout.BELOW, txtTitle.getId());
		lv.setLayoutParams(lpLv);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(new OnLoadMoreListener(this));

		root.addView(loading);
		root.addView(txtTitle);
		root.addView(lv);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The list and adapter are rebuilt each time the view is created, then the first page is
		// requested again.
		cursor = "";
		arrClans = new ArrayList<Clan>();
		adapter = new HomeClansAdapter(context, arrClans);
		lv.setAdapter(adapter);

		ws.getGameClans(TAG, PAGE_SIZE, cursor, getClanListener, getClanErrorListener);
	}

	@Override
	public void onClick(View v) {
		// The header has its own click listener and consumes its taps, so onItemClick sees only
		// clan rows.
		if(v == header)
			EventBus.getDefault().post(new TordeRioEvent.CreateNewClan());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// getItemAtPosition allows for the header row, so position maps to the right clan.
		Clan clan = (Clan) parent.getItemAtPosition(position);
		if (Util.checkAppInstalled(context, "com.ralbetec.torderio")) {
			try {
				// Each value is URI-encoded so that names containing & or = cannot break the query
				// string.
				String clanUri = String.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s",
						Uri.encode(clan.getClanId()), Uri.encode(clan.getName()),
						Uri.encode(String.valueOf(Util.getApiKey(context))),
						Uri.encode(String.valueOf(pref.getUserId())));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(clanUri));
				intent.setPackage("com.ralbetec.torderio");
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			Util.goToClanWallWeb(context, clan.getClanId());
		}
	}

	/*
	 * Get clan list
	 */

	private Response.Listener<JSONObject> getClanListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get clans request success");
			TordeRioLog.d(response.toString());

			// Any response reveals the list, including one whose status reports failure.
			loading.setVisibility(View.GONE);
			txtTitle.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);

			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);

			// A page is applied only when status is true and errorCode is 0; otherwise the list is
			// left unchanged.
			if (status && errorCode == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response, DATA);
				String total = JSONUtil.getString(jsoData, TOTAL, "0");
				// count is the size of this page; onLoadMore asks for more only while it equals
				// PAGE_SIZE.
				count = JSONUtil.getInt(jsoData, "count", 0);
				// Cursor for the next page, empty when the response omits it.
				cursor = JSONUtil.getString(jsoData, CURSOR, "");
				JSONArray jsaClan = JSONUtil.getJSONArray(jsoData, "clans");

				Clan item;
				for (int i = 0, length = jsaClan.length(); i < length; i++) {
					JSONObject jsoPlayer = JSONUtil.getJSONObject(jsaClan, i);
					item = new Clan();

					item.setLevel(JSONUtil.getInt(jsoPlayer, "level", 0));
					item.setTotalMember(JSONUtil.getInt(jsoPlayer, "totalMember", 0));
					item.setTotalPost(JSONUtil.getInt(jsoPlayer, "totalPost", 0));
					item.setTotalComment(JSONUtil.getInt(jsoPlayer, "totalComment", 0));
					item.setTotalTip(JSONUtil.getInt(jsoPlayer, "totalTip", 0));
					item.setClanId(JSONUtil.getString(jsoPlayer, "clanId", ""));
					item.setName(JSONUtil.getString(jsoPlayer, "name", ""));
					item.setImage(JSONUtil.getString(jsoPlayer, "image", ""));
					item.setCover(JSONUtil.getString(jsoPlayer, "cover", ""));
					item.setStatus(JSONUtil.getString(jsoPlayer, "status", ""));
					item.setMemberStatus(JSONUtil.getString(jsoPlayer, "memberStatus", ""));
					item.setRole(JSONUtil.getString(jsoPlayer, "role", ""));
					item.setTimeCreate(JSONUtil.getString(jsoPlayer, "timestamp", ""));

					// Appends, so each loaded page adds to the clans already shown.
					arrClans.add(item);
				}

				// Checks the whole accumulated list, so an empty later page keeps earlier clans on
				// screen.
				if (arrClans.isEmpty()) {
					setEmptyList(lv, daoManager.getStringByKey("not_joined_any_clan", language));
				} else {
					// Shows the server's total rather than the number loaded, e.g. "25 clans"
					// after only 10 rows.
					txtTitle.setText(total + " " + daoManager.getStringByKey("clans", language));
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	private Response.ErrorListener getClanErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get clans request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			loading.setVisibility(View.GONE);
			txtTitle.setVisibility(View.VISIBLE);
			lv.setVisibility(View.VISIBLE);

			// Replaces the empty view with an error message; rows that were already loaded stay
			// visible.
			setEmptyList(lv, daoManager.getStringByKey("request_error", language));
		}
	};

	@Override
	public void onLoadMore() {
		// For example, pages of 10, 10 and then 4 items: the page of 4 stops further requests.
		if (count == PAGE_SIZE) {
			ws.getGameClans(TAG, PAGE_SIZE, cursor, getClanListener, getClanErrorListener);
		}
	}
}
