/*
 * Loads remote photos page by page into a three-column grid, and opens a tapped photo in
 * PhotoViewerFragment. The first request is sent from onActivityCreated. Each successful response
 * appends its photos to arrMedia and stores the server's cursor and count for the next call.
 * Scrolling triggers onLoadMore, which asks for another page only while the last page was full.
 * Either callback hides the spinner and shows the grid, and a localized message is installed as
 * the grid's empty view when there is nothing to show or the request fails.
 */
package com.torderio.android.media;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.entity.Media;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.interfaces.OnLoadMoreListener.LoadMoreListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.media.adapter.MediaAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlinePhotoFragment extends Fragment implements OnItemClickListener, LoadMoreListener {

	private static final String TAG = "OnlinePhotoFragment";

	/**
	 * The page size is sent as the request limit and is also the fullness test in onLoadMore.
	 */
	private static final int PAGE_SIZE = 20;

	private GridView gv;
	private MediaAdapter adapter;
	private ProgressBar loading;

	private ArrayList<Media> arrMedia;

	private Context context;
	private TordeRioPreferences pref;
	private TordeRioWS ws;

	/**
	 * Holds the item count reported by the last successful response. It starts at 0, so onLoadMore
	 * does nothing before the first page arrives.
	 */
	private int count;

	/**
	 * Holds the paging token from the last response. It is null for the first request, and a
	 * missing cursor becomes "" after a response.
	 */
	private String cursor;

	public static OnlinePhotoFragment newInstance() {
		OnlinePhotoFragment opf = new OnlinePhotoFragment();
		return opf;
	}

	public OnlinePhotoFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();

		ws = TordeRioWS.getInstance().initialize(context);
		pref = TordeRioPreferences.getInstance().init(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int padding = DeviceUtil.convertDpToPixel(context, 4);
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		loading = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		LayoutParams lpLoading = new LayoutParams(DeviceUtil.convertDpToPixel(context, 24), DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		loading.setVisibility(View.VISIBLE);

		gv = new GridView(context);
		gv.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		gv.setNumColumns(3);
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gv.setHorizontalSpacing(padding);
		gv.setVerticalSpacing(padding);
		// The grid starts invisible behind the spinner, and whichever response callback runs first
		// swaps the two.
		gv.setVisibility(View.INVISIBLE);
		gv.setOnItemClickListener(this);
		gv.setOnScrollListener(new OnLoadMoreListener(this));

		root.addView(loading);
		root.addView(gv);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		arrMedia = new ArrayList<Media>();
		adapter = new MediaAdapter(context, arrMedia, false);
		gv.setAdapter(adapter);

		// Requests are sent with TAG, and onDetach passes the same TAG to cancelRequests.
		ws.getPhoto(TAG, PAGE_SIZE, cursor, photoListener, photoErrorListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		ws.cancelRequests(TAG);
	}

	@Override
	public void onLoadMore() {
		// A full page suggests more may follow. For example, count 20 fetches the next page with
		// the stored cursor, while count 7 marks the last page and stops further requests.
		if (count == PAGE_SIZE) {
			ws.getPhoto(TAG, PAGE_SIZE, cursor, photoListener, photoErrorListener);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Any viewer already shown under the "PHOTO_VIEWER" tag is removed in the same transaction
		// before the new one is shown, so only one is open at a time.
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("PHOTO_VIEWER");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// position indexes arrMedia, the list given to the adapter, and false makes the viewer
		// load the url as a remote address.
		PhotoViewerFragment pvf = PhotoViewerFragment.newInstance(arrMedia.get(position).getUrl(), false);
		pvf.show(ft, "PHOTO_VIEWER");
	}

	private Response.Listener<JSONObject> photoListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "get photo request success");
			TordeRioLog.d(response.toString());

			loading.setVisibility(View.GONE);
			gv.setVisibility(View.VISIBLE);

			// The request counts as successful only when status is true and errorCode is 0. A
			// missing status defaults to false, so that case is treated as a failure.
			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);

			if (status && errorCode == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response, "data");

				cursor = JSONUtil.getString(jsoData, "cursor", "");
				count = JSONUtil.getInt(jsoData, "count", 0);

				JSONArray jsaPhotos = JSONUtil.getJSONArray(jsoData, "photos");
				// Photos are appended rather than replacing earlier ones, so later pages extend
				// the grid.
				int length = jsaPhotos.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsoPhoto = JSONUtil.getJSONObject(jsaPhotos, i);

					Media item = new Media();
					item.setId(JSONUtil.getString(jsoPhoto, "photoId", ""));
					item.setType(JSONUtil.getString(jsoPhoto, "type", ""));
					item.setThumb(JSONUtil.getString(jsoPhoto, "thumb", ""));
					item.setUrl(JSONUtil.getString(jsoPhoto, "url", ""));
					arrMedia.add(item);
				}

				// The list is checked after appending, so the message appears only when no page so
				// far has returned a photo.
				if (arrMedia.isEmpty()) {
					String noPhotoFound = DaoManager.getInstance(context).getStringByKey("no_photo_found", pref.getCurrentLanguage());
					setEmptyList(noPhotoFound);
				} else {
					adapter.notifyDataSetChanged();
				}

			}
		}
	};

	private Response.ErrorListener photoErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "get photo request error");
			error.printStackTrace();

			loading.setVisibility(View.GONE);
			gv.setVisibility(View.VISIBLE);

			// GridView shows its empty view only while the adapter is empty, so after a failed
			// later page this message stays hidden behind the photos already loaded.
			String errorMsg = DaoManager.getInstance(context).getStringByKey("request_error", pref.getCurrentLanguage());
			setEmptyList(errorMsg);
		}
	};

	private void setEmptyList(String message) {
		TextView txtEmpty = new TextView(getActivity());
		txtEmpty.setText(message);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);

		// The previous message view is removed from the root before the new one is added, so
		// repeated calls do not stack TextViews.
		if (gv.getEmptyView() != null) {
			((ViewGroup) gv.getParent()).removeView(gv.getEmptyView());
		}
		((ViewGroup) gv.getParent()).addView(txtEmpty, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		gv.setEmptyView(txtEmpty);
	}
}
