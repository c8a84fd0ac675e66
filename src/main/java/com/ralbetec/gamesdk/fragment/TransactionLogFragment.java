/*
 * Shows the transaction history for the stored access token as a list that loads further pages as
 * the user scrolls. initVariables creates the helpers, listResult and its adapter, onCreateView
 * binds them to the layout, and initActions asks for the first page. Each reply goes to
 * getTransactionSuccess, which appends the rows and re-sorts the whole list newest first, or to
 * getTransactionError, which offers a retry. The offset start and the flag isLoadMore tie these
 * steps together: load-more moves start forward by 20, and retry resets both.
 */
package com.ralbetec.gamesdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralbetec.gamesdk.R;
import com.ralbetec.gamesdk.adapter.TransactionAdapter;
import com.ralbetec.gamesdk.commons.RalbetecDatabaseHelper;
import com.ralbetec.gamesdk.commons.RalbetecLogger;
import com.ralbetec.gamesdk.commons.JsonUtil;
import com.ralbetec.gamesdk.commons.Util;
import com.ralbetec.gamesdk.core.RalbetecNetworkHelper;
import com.ralbetec.gamesdk.core.RalbetecPreferenceHelper;
import com.ralbetec.gamesdk.model.TransactionResult;
import com.ralbetec.gamesdk.widget.RalbetecButton;
import com.ralbetec.gamesdk.widget.RalbetecLoadmoreListView;
import com.ralbetec.gamesdk.widget.RalbetecTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TransactionLogFragment extends BaseFragment implements RalbetecLoadmoreListView.OnLoadMoreListener,
		View.OnClickListener {

	private RalbetecLoadmoreListView listView;

	private List<TransactionResult> listResult;

	private TransactionAdapter adapter;

	private ImageView loading;

	private Animation rotate;

	/**
	 * The offset sent to the server goes 0, 20, 40 as pages are requested, and a retry sets it
	 * back to 0.
	 */
	private int start = 0;

	/**
	 * Set once a further page has been requested, it decides whether an empty page means the end
	 * of the list or no transactions at all.
	 */
	private volatile boolean isLoadMore = false;

	private RalbetecPreferenceHelper preferenceHelper;

	private RalbetecNetworkHelper networkHelper;

	private RalbetecTextView textEmpty;

	private RalbetecButton btnRetry;

	private String lang;

	private RalbetecDatabaseHelper db;

	private final String TAG = getClass().getSimpleName();

	private RalbetecLogger logger;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mParent = inflater.inflate(R.layout.com_ralbetec_fragment_transaction_log, null);
		loading = (ImageView) mParent.findViewById(R.id.com_ralbetec_loading);
		rotate = AnimationUtils.loadAnimation(mContext, R.anim.com_ralbetec_infinite_rotate);
		loading.startAnimation(rotate);
		btnRetry = (RalbetecButton) mParent.findViewById(R.id.com_ralbetec_btn_retry);
		btnRetry.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_retry, db));
		textEmpty = (RalbetecTextView) mParent.findViewById(R.id.com_ralbetec_text_empty);
		textEmpty.setText(Util.getTextString(mContext, lang, R.string.com_ralbetec_no_transaction, db));
		listView = (RalbetecLoadmoreListView) mParent.findViewById(R.id.com_ralbetec_list_trans);
		listView.setAdapter(adapter);
		listView.setOnLoadMoreListener(this);
		return mParent;
	}

	private void getTransactionList(int start) {
		networkHelper.getTransactionLog(preferenceHelper.getAccessToken(), start, getTransactionSuccess(), getTransactionError());
	}

	@Override
	protected void initVariables() {
		preferenceHelper = RalbetecPreferenceHelper.getInstance().init(mContext);
		networkHelper = RalbetecNetworkHelper.getInstance().init(mContext, preferenceHelper.getApiKey(), preferenceHelper.getSandboxApiKey());
		listResult = new ArrayList<TransactionResult>();
		lang = preferenceHelper.getLang();
		db = new RalbetecDatabaseHelper(mContext, lang);
		adapter = new TransactionAdapter(mContext, R.layout.com_ralbetec_transaction_item, listResult, lang);
		logger = new RalbetecLogger(mContext);
	}

	@Override
	protected void initActions() {
		// get transaction
		getTransactionList(start);
	}

	@Override
	public void onLoadMore() {
		isLoadMore = true;
		// Each call moves the offset forward by one page of 20 before requesting it, so the second
		// page is requested with start 20.
		start += 20;
		getTransactionList(start);
	}

	private Response.Listener<JSONObject> getTransactionSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				logger.info(TAG, response.toString());
				listView.onLoadMoreComplete();
				List<TransactionResult> results = JsonUtil.parseTransactionList(response);
				if (results.size() != 0) {
					for (TransactionResult data : results) {
						listResult.add(data);
					}
					// The whole list is re-sorted after every page, so a row from a later page
					// moves above earlier rows if its time is newer.
					Collections.sort(listResult, new CustomComparator());
					adapter.notifyDataSetChanged();
					textEmpty.setVisibility(View.GONE);
					btnRetry.setVisibility(View.GONE);
					loading.clearAnimation();
					loading.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else {
					// An empty page after a load-more means there are no more rows, and removing
					// the listener stops further requests at the list end. An empty first page
					// shows the no-transaction text instead.
					if (isLoadMore) {
						listView.onLoadMoreComplete();
						listView.setOnLoadMoreListener(null);
					} else {
						textEmpty.setVisibility(View.VISIBLE);
						btnRetry.setVisibility(View.GONE);
						loading.clearAnimation();
						loading.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
					}
				}
			}
		};
	}

	private Response.ErrorListener getTransactionError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loading.clearAnimation();
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				btnRetry.setVisibility(View.VISIBLE);
				// The retry listener is attached only here, after a failed request.
				btnRetry.setOnClickListener(TransactionLogFragment.this);
			}
		};
	}

	@Override
	public void onClick(View v) {
		// Retry starts again from the first page, dropping the rows loaded so far.
		start = 0;
		isLoadMore = false;
		// Clearing before the request keeps the next success from appending the first page again
		// to rows already shown.
		listResult.clear();
		getTransactionList(start);
	}

	private class CustomComparator implements Comparator<TransactionResult> {

		@Override
		public int compare(TransactionResult obj1, TransactionResult obj2) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// If either time fails to parse, the result stays -1, which places obj1 before obj2.
			int compare = -1;
			try {
				Date date1 = format.parse(obj1.time);
				Date date2 = format.parse(obj2.time);
				// The operands are reversed so later times sort first: a row at 10:00:00 comes
				// before one at 09:00:00 on the same day.
				compare = date2.compareTo(date1);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return compare;
		}

	}

}
