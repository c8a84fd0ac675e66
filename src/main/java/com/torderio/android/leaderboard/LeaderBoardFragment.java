/*
 * Shows a leaderboard dialog with three list modes in one ListView: the list of boards, the
 * overall players of one board, and the friends on that board. onActivityCreated asks for the
 * boards; listBoardListener either shows them or, when there is exactly one, goes straight to its
 * players. A board tap, the switch text and the back key move between modes. Which adapter is set
 * on lv decides the mode: the board list runs with no header, and the player and friend lists run
 * with the "me" header, so ListView wraps them in a HeaderViewListAdapter. The player and friend
 * responses fill that header and append pages that onLoadMore asks for with the saved cursor.
 */
package com.torderio.android.leaderboard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent.FinishTordeRioActivity;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.interfaces.OnLoadMoreListener;
import com.torderio.android.core.interfaces.OnLoadMoreListener.LoadMoreListener;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;
import com.torderio.android.core.volley.Response.ErrorListener;
import com.torderio.android.core.volley.Response.Listener;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.leaderboard.adapter.BoardDetailAdapter;
import com.torderio.android.leaderboard.adapter.ListBoardAdapter;
import com.torderio.android.leaderboard.entity.BoardItem;
import com.torderio.android.leaderboard.entity.BoardPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog built in code with no layout resources; every view is created in setContentView and
 * getHeaderView and kept in fields so the response listeners can update them later.
 */
public class LeaderBoardFragment extends TordeRioBaseDialog implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		DialogInterface.OnKeyListener, LoadMoreListener {
	private final static String TAG = LeaderBoardFragment.class.getSimpleName();
	private static final String STATUS = "status";
	private static final String ERROR_CODE = "errorCode";
	private static final String DATA = "data";
	private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_LINE = "#e8eaf1";
	private static final String COLOR_TEXT = "#292F33";
	private static final String FORMAT_DETAIL = "%1$d %2$s";
	private static final String FORMAT_RANK = "%1$d.";
	/**
	 * Page size sent with every player and friend request; a page that comes back with exactly
	 * this many rows is what lets onLoadMore ask for the next page.
	 */
	private static final int PAGE_SIZE = 20;
	private ImageView imgClose, imgRank;
	private TextView txtSwitch, txtDetail, txtRank, txtName, txtLabel;
	private CircularNetworkImageView imgAvatar;
	private ProgressBar loading;
	private ListView lv;
	private View headerView;
	/**
	 * The three lists are created once in onActivityCreated and handed to their adapters; the
	 * listeners add to or clear these same lists and then notify the adapter, so they must never
	 * be replaced with new list objects.
	 */
	private ArrayList<BoardPlayer> arrPlayer;
	private ArrayList<BoardPlayer> arrFriend;
	private ArrayList<BoardItem> arrBoard;
	private BoardDetailAdapter playerAdapter;
	private BoardDetailAdapter friendAdapter;
	private ListBoardAdapter boardAdapter;
	/**
	 * Paging cursors for the player and friend requests; an empty string asks for the first page,
	 * and each successful response stores the cursor to send next.
	 */
	private String cursorPlayer, cursorFriend;
	/**
	 * Id of the board whose players or friends are shown; set from a board tap or from the single
	 * board, and reused by the switch and by paging.
	 */
	private String lbId;
	/**
	 * countPlayer and countFriend hold the row count of the last page received; height is set to
	 * 64dp by getHeaderView and later sizes the letter avatar in displayAvatar.
	 */
	private int countPlayer, countFriend, height;
	private ColorGenerator colorGenerator;

	public static LeaderBoardFragment newInstance() {
		LeaderBoardFragment frag = new LeaderBoardFragment();
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		colorGenerator = ColorGenerator.DEFAULT;
	}

	@Override
	protected View setContentView() {
		// Set size for view
		int sizeClose = DeviceUtil.convertDpToPixel(context, 48);
		int sizeInfo = DeviceUtil.convertDpToPixel(context, 36);
		int margin = DeviceUtil.convertDpToPixel(context, 8);

		// Layout menu
		RelativeLayout.LayoutParams lp;
		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Button close menu
		imgClose = new ImageView(context);
		// Each view gets an id so that the RelativeLayout rules BELOW and RIGHT_OF can refer to
		// it.
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager,
				"btn_menu_close.png");
		lp = new RelativeLayout.LayoutParams(sizeClose, sizeInfo);
		lp.setMargins(margin, margin, 0, 0);
		imgClose.setLayoutParams(lp);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);

		// Text switch
		txtSwitch = new TextView(context);
		ResourceUtil.setViewId(txtSwitch);
		// The switch label names the mode a tap will open, not the mode on screen, so it starts as
		// "friends" while the overall list shows.
		ResourceUtil.setViewBackground(txtSwitch, createConnerBackground());
		txtSwitch.setText(daoManager.getStringByKey("friends", language));
		txtSwitch.setTextSize(12f);
		txtSwitch.setTextColor(Color.parseColor("#8e8e93"));
		txtSwitch.setTypeface(txtSwitch.getTypeface(), Typeface.BOLD);
		txtSwitch.setGravity(Gravity.CENTER);
		lp = new RelativeLayout.LayoutParams(sizeClose, sizeInfo);
		lp.setMargins(0, margin, margin, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		txtSwitch.setLayoutParams(lp);
		txtSwitch.setClickable(true);
		txtSwitch.setOnClickListener(this);
		// End setting layout menu

		// Title border
		View line = new View(context);
		ResourceUtil.setViewId(line);
		line.setBackgroundColor(Color.parseColor(COLOR_LINE));
		lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(context, 1));
		lp.setMargins(0, margin, 0, 0);
		lp.addRule(RelativeLayout.BELOW, imgClose.getId());
		line.setLayoutParams(lp);

		// Content layout
		RelativeLayout layoutContent = new RelativeLayout(context);
		layoutContent.setBackgroundColor(Color.WHITE);
		lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, line.getId());
		layoutContent.setLayoutParams(lp);

		// Loading
		loading = new ProgressBar(context, null,
				android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		lp = new RelativeLayout.LayoutParams(DeviceUtil.convertDpToPixel(
				context, 24), DeviceUtil.convertDpToPixel(context, 24));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lp);
		loading.setVisibility(View.VISIBLE);

		// HeaderView
		headerView = getHeaderView();
		// ListView needs ListView.LayoutParams on a header view, so this replaces the params
		// getHeaderView set.
		headerView.setLayoutParams(new ListView.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// A click listener, even a null one, makes the header clickable, so taps on it are taken
		// by the header and do not reach onItemClick as a player row.
		headerView.setOnClickListener(null);

		// List player
		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		lv.setCacheColorHint(0);
		lv.setVisibility(View.INVISIBLE);
		// The header is added before any adapter is set, so the first adapter set on lv is wrapped
		// in a HeaderViewListAdapter.
		lv.addHeaderView(headerView);
		lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lv.setLayoutParams(lp);
		lv.setOnItemClickListener(this);
		// OnLoadMoreListener watches scrolling and calls onLoadMore on this fragment for the next
		// page.
		lv.setOnScrollListener(new OnLoadMoreListener(this));

		layoutContent.addView(loading);
		layoutContent.addView(lv);
		// End content view

		// Return root layout
		root.addView(imgClose);
		root.addView(txtSwitch);
		root.addView(line);
		root.addView(layoutContent);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		cursorPlayer = "";
		cursorFriend = "";
		arrBoard = new ArrayList<BoardItem>();
		arrPlayer = new ArrayList<BoardPlayer>();
		arrFriend = new ArrayList<BoardPlayer>();
		boardAdapter = new ListBoardAdapter(context, arrBoard);
		playerAdapter = new BoardDetailAdapter(context, arrPlayer);
		friendAdapter = new BoardDetailAdapter(context, arrFriend);
		getDialog().setOnKeyListener(this);
		// Set image from DB
		ResourceUtil.setImageBitmap(imgHeader, daoManager,
				"head_leaderboard.png");

		// Disable switch
		txtSwitch.setEnabled(false);

		// Make get list board request
		ws.getListBoards(TAG, listBoardListener, listBoardErrorListener);

		// send Google Analytics
		ws.sendGaScreenView("leaderboard");
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Closing the dialog also posts FinishTordeRioActivity on the default bus.
		super.onDismiss(dialog);
		EventBus.getDefault().post(new FinishTordeRioActivity());
	}

	@Override
	public void onClick(View v) {
		if (v == imgClose) {
			dismiss();
		} else if (v == txtSwitch && lv.getAdapter() != boardAdapter) {
			// Mode is read from the switch text. "friends" means the overall list is on screen, so
			// the friends list opens and the label flips to "overall"; the other branch mirrors
			// this.
			if (txtSwitch.getText().equals(
					daoManager.getStringByKey("friends", language))) {
				txtSwitch.setText(daoManager.getStringByKey("overall",
						language));
				// Disabled until the friend response or error listener enables it again, so a
				// second tap cannot start a second request for the same list.
				txtSwitch.setEnabled(false);
				loading.setVisibility(View.VISIBLE);
				lv.setVisibility(View.INVISIBLE);
				// An empty view left from an earlier failure is taken out so it does not cover the
				// new list.
				if (lv.getEmptyView() != null)
					((ViewGroup) lv.getParent()).removeView(lv.getEmptyView());
				// Resetting the cursor and clearing the list makes the friend board load again
				// from page one rather than add to old rows.
				cursorFriend = "";
				arrFriend.clear();
				// headerView is still attached, so friendAdapter is wrapped here and onLoadMore
				// can cast the adapter.
				lv.setAdapter(friendAdapter);
				ws.getBoardOfFriends(TAG, lbId, "month",
						"desc", PAGE_SIZE, cursorFriend,
						friendBoardListener, friendBoardErrorListener);

				ws.sendGaEventNomal("board_friend");
			}

			else if (txtSwitch.getText().equals(
					daoManager.getStringByKey("overall", language))) {
				txtSwitch.setText(daoManager.getStringByKey("friends",
						language));
				txtSwitch.setEnabled(false);
				loading.setVisibility(View.VISIBLE);
				lv.setVisibility(View.INVISIBLE);
				if (lv.getEmptyView() != null)
					((ViewGroup) lv.getParent()).removeView(lv.getEmptyView());
				cursorPlayer = "";
				arrPlayer.clear();
				lv.setAdapter(playerAdapter);
				ws.getBoardOfPlayers(TAG, lbId, "month",
						"desc", PAGE_SIZE, cursorPlayer,
						playerBoardlistener, playerBoardErrorListener);

				ws.sendGaEventNomal("board_player");
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		// In the board list there is no header, so position indexes arrBoard directly.
		if (lv.getAdapter() == boardAdapter) {
			// If current list is list board then get all players of board
			lv.setVisibility(View.INVISIBLE);
			loading.setVisibility(View.VISIBLE);
			lbId = arrBoard.get(position).getId();
			// The chosen board's point unit is saved in prefs because the header reads it back
			// from prefs when it formats the player's points.
			pref.savePointUnit(arrBoard.get(position).getPointUnit());
			cursorPlayer = "";
			arrPlayer.clear();
			// The adapter is cleared before the header goes back on, so the header is added while
			// lv has no adapter and playerAdapter is then wrapped with it.
			lv.setAdapter(null);
			lv.addHeaderView(headerView);
			lv.setAdapter(playerAdapter);
			ws.getBoardOfPlayers(TAG, lbId, "month",
					"desc", PAGE_SIZE, cursorPlayer, playerBoardlistener,
					playerBoardErrorListener);
		} else {
			// If current list is all players of board then display player detail if user click on player in list
			BoardPlayer user = (BoardPlayer) parent
					.getItemAtPosition(position);
			// When the named app is installed, the player opens there through a custom-scheme URI;
			// otherwise the player's web wall opens.
			if (Util.checkAppInstalled(context,
					"com.ralbetec.torderio")) {
				String userUri;
				try {
					// A player with an alias opens the alias page; else the user page. Each value
					// is passed through Uri.encode so spaces or '&' in a name cannot break the
					// query string.
					if(!TextUtils.isEmpty(user.getAliasId())){
						userUri = String
								.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
										Uri.encode(user.getAliasId()), Uri.encode(user.getFullName()),
										Uri.encode(Util.getApiKey(context)), Uri.encode(pref.getUserId()));
					}else{
						userUri = String
								.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
										Uri.encode(user.getUserId()), Uri.encode(user.getFullName()),
										Uri.encode(Util.getApiKey(context)), Uri.encode(pref.getUserId()));
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(userUri));
					// Setting the package sends the intent only to that app and not to any other
					// handler of the scheme.
					intent.setPackage("com.ralbetec.torderio");
					startActivity(intent);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				if(!TextUtils.isEmpty(user.getAliasId())){
					Util.goToAliasWallWeb(context, user.getAliasId());
				}else{
					Util.goToUserWallWeb(context, user.getUserId());
				}
				
			}
		}
	}

	@Override
	public void onLoadMore() {
		if (lv.getAdapter() == boardAdapter) {
			TordeRioLog.d("lv.getAdapter() == boardAdapter");
		} else {
			// This cast relies on the header being attached in the player and friend modes.
			if (((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() == playerAdapter) {
				if (countPlayer == PAGE_SIZE)
					ws.getBoardOfPlayers(TAG, lbId,
							"month", "desc",
							PAGE_SIZE, cursorPlayer, playerBoardlistener,
							playerBoardErrorListener);
			} else {
				if (((HeaderViewListAdapter) lv.getAdapter())
						.getWrappedAdapter() == friendAdapter) {
					if (countFriend == PAGE_SIZE)
						ws.getBoardOfFriends(TAG, lbId,
								"month", "desc",
								PAGE_SIZE, cursorFriend, friendBoardListener,
								friendBoardErrorListener);
				}
			}
		}

	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() != KeyEvent.ACTION_DOWN) {
			if (lv.getAdapter() == boardAdapter) {
				dismiss();
			} else {
				if (arrBoard.size() == 1) {
					dismiss();
				} else {
					// The header is removed before boardAdapter is set so that lv holds
					// boardAdapter unwrapped and the == checks elsewhere see the board mode.
					lv.removeHeaderView(headerView);
					lv.setAdapter(boardAdapter);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set empty view when list is empty
	 */
	private void setEmptyList(String message) {
		// Any earlier empty view is removed from lv's parent so messages do not pile up; the new
		// one fills that parent and ListView shows it only while its adapter has no items.
		TextView txtEmpty = new TextView(context);
		txtEmpty.setText(message);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		if (lv.getEmptyView() != null)
			((ViewGroup) lv.getParent()).removeView(lv.getEmptyView());
		((ViewGroup) lv.getParent()).addView(txtEmpty,
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setEmptyView(txtEmpty);
	}

	/**
	 * Background for conner layout
	 */
	private Drawable createConnerBackground() {
		// Two rounded rectangles with the same 3dp corners (eight radii, an x and y pair for each
		// corner) are stacked. The 1dp padding on the grey bottom layer insets the white top
		// layer, leaving a 1dp grey border.
		int pad = DeviceUtil.convertDpToPixel(context, 1);
		int r = DeviceUtil.convertDpToPixel(context, 3);
		RoundRectShape rect1 = new RoundRectShape(new float[] { r, r, r, r, r,
				r, r, r }, null, null);
		ShapeDrawable bg1 = new ShapeDrawable(rect1);
		bg1.getPaint().setColor(Color.parseColor("#d8d8d8"));
		bg1.setPadding(pad, pad, pad, pad);
		RoundRectShape rect2 = new RoundRectShape(new float[] { r, r, r, r, r,
				r, r, r }, null, null);
		ShapeDrawable bg2 = new ShapeDrawable(rect2);
		bg2.getPaint().setColor(Color.WHITE);
		Drawable[] arrBackground = { bg1, bg2 };
		return new LayerDrawable(arrBackground);
	}

	/**
	 * Get header view of list player
	 */
	private View getHeaderView() {
		RelativeLayout.LayoutParams lp;

		// Set size for view
		height = DeviceUtil.convertDpToPixel(context, 64);
		int margin = DeviceUtil.convertDpToPixel(context, 8);

		// Root layout
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// "me" text view
		TextView txtMe = new TextView(context);
		ResourceUtil.setViewId(txtMe);
		txtMe.setText(daoManager.getStringByKey("me", language));
		txtMe.setTextSize(14f);
		txtMe.setTextColor(Color.parseColor(COLOR_TEXT));
		txtMe.setPadding(margin, margin, margin, margin);
		txtMe.setGravity(Gravity.CENTER_VERTICAL);
		txtMe.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Layout content
		RelativeLayout layoutContent = new RelativeLayout(context);
		layoutContent.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Image top
		imgRank = new ImageView(context);
		ResourceUtil.setViewId(imgRank);
		// imgRank and txtRank share the same half-height box and position, and txtRank is added
		// later, so the rank number is drawn over the medal image.
		lp = new RelativeLayout.LayoutParams(height / 2, height / 2);
		lp.setMargins(margin, 0, 0, 0);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		imgRank.setLayoutParams(lp);

		// Text view rank
		txtRank = new TextView(context);
		ResourceUtil.setViewId(txtRank);
		txtRank.setTextSize(13f);
		txtRank.setTextColor(Color.WHITE);
		txtRank.setGravity(Gravity.CENTER);
		lp = new RelativeLayout.LayoutParams(height / 2, height / 2);
		lp.setMargins(margin, 0, 0, 0);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		txtRank.setLayoutParams(lp);

		// Image avatar
		imgAvatar = new CircularNetworkImageView(context);
		ResourceUtil.setViewId(imgAvatar);
		imgAvatar.setPadding(margin, margin, margin, margin);
		// The avatar is a height-square; name and detail each take half the height to its right,
		// so the two rows stack beside it.
		lp = new RelativeLayout.LayoutParams(height, height);
		lp.addRule(RelativeLayout.RIGHT_OF, imgRank.getId());
		imgAvatar.setLayoutParams(lp);
		// Default and error avatars come from the image stored in the local database;
		// displayAvatar replaces both with a letter drawable when a row has no avatar URL.
		imgAvatar.setDefaultImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
		imgAvatar.setErrorImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
		

		// Text name
		txtName = new TextView(context);
		ResourceUtil.setViewId(txtName);
		txtName.setGravity(Gravity.BOTTOM);
		txtName.setTextSize(14f);
		txtName.setTextColor(Color.parseColor(COLOR_TEXT));
		txtName.setTypeface(txtName.getTypeface(), Typeface.BOLD);
		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height / 2);
		lp.addRule(RelativeLayout.RIGHT_OF, imgAvatar.getId());
		txtName.setLayoutParams(lp);

		// Text detail
		txtDetail = new TextView(context);
		ResourceUtil.setViewId(txtDetail);
		txtDetail.setTextSize(14f);
		txtDetail.setTextColor(Color.parseColor(COLOR_TEXT));
		lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, height / 2);
		lp.addRule(RelativeLayout.RIGHT_OF, imgAvatar.getId());
		lp.addRule(RelativeLayout.BELOW, txtName.getId());
		txtDetail.setLayoutParams(lp);

		// Line
		View line = new View(context);
		line.setBackgroundColor(Color.parseColor(COLOR_LINE));
		lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(context, 1));
		// The divider line is pinned to the bottom of the avatar and starts right of it, so it
		// underlines only the text area.
		lp.addRule(RelativeLayout.ALIGN_BOTTOM, imgAvatar.getId());
		lp.addRule(RelativeLayout.RIGHT_OF, imgAvatar.getId());
		line.setLayoutParams(lp);

		// Text label
		txtLabel = new TextView(context);
		txtLabel.setTextSize(14f);
		txtLabel.setTextColor(Color.parseColor(COLOR_TEXT));
		txtLabel.setGravity(Gravity.CENTER_VERTICAL);
		txtLabel.setPadding(margin, margin, margin, margin);
		txtLabel.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Add layout content
		layoutContent.addView(imgRank);
		layoutContent.addView(txtRank);
		layoutContent.addView(imgAvatar);
		layoutContent.addView(txtName);
		layoutContent.addView(txtDetail);
		layoutContent.addView(line);

		// Add all view to root header view
		root.addView(txtMe);
		root.addView(layoutContent);
		root.addView(txtLabel);

		return root;
	}

	/**
	 * Success is status true with errorCode 0; a missing errorCode counts as 0, and a missing
	 * status counts as false. Each board is read with empty-string or zero defaults.
	 */
	private Listener<JSONObject> listBoardListener = new Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get list board request success!");
			TordeRioLog.d(response.toString());
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);

			if (status && errorCode == 0) {
				JSONArray jsaBoards = JSONUtil.getJSONArray(
						JSONUtil.getJSONObject(response, DATA),
						"leaderboards");
				int length = jsaBoards.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsoBoard = JSONUtil.getJSONObject(jsaBoards, i);
					BoardItem item = new BoardItem();
					item.setId(JSONUtil.getString(jsoBoard, "leaderboardId", ""));
					item.setName(JSONUtil.getString(jsoBoard, "name", ""));
					item.setImage(JSONUtil.getString(jsoBoard, "image", ""));
					item.setPointType(JSONUtil.getString(jsoBoard, "pointType", ""));
					item.setPointUnit(JSONUtil.getString(jsoBoard, "pointUnit", ""));
					item.setSubmitType(JSONUtil.getString(jsoBoard, "submitType", ""));
					item.setTotalPlayer(JSONUtil.getInt(jsoBoard, "totalPlayer", 0));
					arrBoard.add(item);
				}
				// An empty board array shows the "no leaderboard" message in place of the list.
				if (arrBoard.isEmpty()) {
					loading.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					setEmptyList(daoManager.getStringByKey(
							"no_leaderboard_avaialble", language));
				} else {
					// With a single board the board list is skipped: its id and point unit are
					// taken and its players are requested. The spinner stays up until that
					// response arrives, and the header added in setContentView is still there to
					// wrap playerAdapter.
					if (arrBoard.size() == 1) {

						lbId = arrBoard.get(0).getId();
						pref.savePointUnit(arrBoard.get(0).getPointUnit());
						lv.setAdapter(playerAdapter);
						ws.getBoardOfPlayers(TAG, lbId,
								"month", "desc",
								PAGE_SIZE, cursorPlayer, playerBoardlistener,
								playerBoardErrorListener);
					} else {
						loading.setVisibility(View.GONE);
						lv.setVisibility(View.VISIBLE);
						// With several boards the header comes off before boardAdapter is set, so
						// board-mode checks compare against the bare adapter.
						lv.removeHeaderView(headerView);
						boardAdapter.notifyDataSetChanged();
						lv.setAdapter(boardAdapter);
					}
				}
			} else {
				loading.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				setEmptyList(daoManager.getStringByKey("request_error",
						language));
			}
		}
	};

	/**
	 * A network failure on the board request leaves only the error message; there is no retry.
	 */
	private ErrorListener listBoardErrorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get list board request error!");
			error.printStackTrace();
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			setEmptyList(daoManager.getStringByKey("request_error",
					language));
		}
	};

	private Listener<JSONObject> playerBoardlistener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get board of players success");
			TordeRioLog.d(response.toString());
			txtSwitch.setEnabled(true);
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			if (status && errorCode == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response, DATA);
				// count and cursor are saved for onLoadMore: a count of PAGE_SIZE permits another
				// request, and that request sends this cursor.
				countPlayer = JSONUtil.getInt(jsoData, "count", 0);
				cursorPlayer = JSONUtil.getString(jsoData, "cursor", "");
				JSONObject jsoMe = JSONUtil.getJSONObject(jsoData, "me");
				// The me-row is filled only when the "me" object has at least one key; otherwise
				// the header falls back to the stored avatar and name with 0 points and no rank.
				if (!jsoMe.equals(null) && !jsoMe.equals("")
						&& jsoMe.length() != 0) {
					int rank = JSONUtil.getInt(jsoMe, "rank", 0);
					txtRank.setVisibility(View.VISIBLE);
					txtRank.setTextColor(Color.WHITE);
					// Ranks 1 to 3 show a medal image with the number in white on top. Any other
					// rank hides the image but keeps its space and shows the number in dark text
					// followed by a dot, e.g. rank 7 gives "7.".
					if (rank == 1) {
						imgRank.setVisibility(View.VISIBLE);
						ResourceUtil.setImageBitmap(imgRank, daoManager,
								"ic_top1.png");
						txtRank.setText(String.valueOf(rank));
					} else if (rank == 2) {
						imgRank.setVisibility(View.VISIBLE);
						ResourceUtil.setImageBitmap(imgRank, daoManager,
								"ic_top2.png");
						txtRank.setText(String.valueOf(rank));
					} else if (rank == 3) {
						imgRank.setVisibility(View.VISIBLE);
						ResourceUtil.setImageBitmap(imgRank, daoManager,
								"ic_top3.png");
						txtRank.setText(String.valueOf(rank));
					} else {
						imgRank.setVisibility(View.INVISIBLE);
						txtRank.setTextColor(Color.parseColor(COLOR_TEXT));
						txtRank.setText(String.format(FORMAT_RANK, rank));
					}
					// set avatar
					displayAvatar(
							JSONUtil.getString(jsoMe, "avatar", pref.getAvatar()),
							JSONUtil.getString(jsoMe, "fullname", pref.getDisplayName()),
							imgAvatar);
					Log.d("2", JSONUtil.getString(jsoMe,
							"avatar", pref.getAvatar()));
					txtName.setText(JSONUtil.getString(jsoMe,
							"fullname", pref.getDisplayName()));
					// Points are combined with the point unit saved in prefs; 150 points with unit
					// "pts" gives "150 pts".
					txtDetail
							.setText(String
									.format(FORMAT_DETAIL,
											JSONUtil.getInt(jsoMe, "point",
													0), pref.getPointUnit()));
				} else {
					imgRank.setVisibility(View.INVISIBLE);
					txtRank.setVisibility(View.INVISIBLE);
					displayAvatar(pref.getAvatar(), 
							pref.getDisplayName(),
							imgAvatar);
					Log.d("1", pref.getAvatar());
					txtName.setText(pref.getDisplayName());
					txtDetail.setText(String.format(FORMAT_DETAIL, 0, pref.getPointUnit()));
				}
				// Rows are added to arrPlayer, not put in place of its rows, so later pages from
				// onLoadMore extend the list; a mode switch or board tap clears it first.
				JSONArray jsaPlayer = JSONUtil.getJSONArray(jsoData, "players");
				int length = jsaPlayer.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsoPlayer = JSONUtil.getJSONObject(jsaPlayer, i);
					BoardPlayer player = new BoardPlayer();
					player.setUserId(JSONUtil.getString(jsoPlayer,
							"userId", ""));
					player.setAliasId(JSONUtil.getString(jsoPlayer,
							"aliasId", ""));
					player.setAliasNum(JSONUtil.getString(jsoPlayer,
							"aliasNum", ""));
					player.setFullName(JSONUtil.getString(jsoPlayer,
							"fullname", ""));
					player.setAvatar(JSONUtil.getString(jsoPlayer, "avatar",
							""));
					player.setPoint(JSONUtil.getInt(jsoPlayer, "point", 0));
					player.setRank(JSONUtil.getInt(jsoPlayer, "rank", 0));
					arrPlayer.add(player);
				}
				// With no players the label keeps the mode name and adds the no-score message
				// after it, because the header keeps the list from ever looking empty.
				if (arrPlayer.isEmpty()) {
					txtLabel.setText(daoManager.getStringByKey("overall",
							language) + "\n\n               Have no score of player");
				} else {
					txtLabel.setText(daoManager.getStringByKey("overall",
							language));
					playerAdapter.notifyDataSetChanged();
				}

			} else {
				setEmptyList(daoManager.getStringByKey("request_error",
						language));
			}
		}
	};

	/**
	 * On failure the switch is enabled again so the user can retry by switching modes, and the
	 * error message is shown.
	 */
	private ErrorListener playerBoardErrorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get board of players error");
			error.printStackTrace();
			txtSwitch.setEnabled(true);
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			setEmptyList(daoManager.getStringByKey("request_error",
					language));
		}
	};

	private Listener<JSONObject> friendBoardListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Get board of friends success");
			TordeRioLog.d(response.toString());
			txtSwitch.setEnabled(true);
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			if (status && errorCode == 0) {
				JSONObject jsoData = JSONUtil.getJSONObject(response, DATA);
				countFriend = JSONUtil.getInt(jsoData, "count", 0);
				cursorFriend = JSONUtil.getString(jsoData, "cursor", "");
				JSONObject jsoMe = JSONUtil.getJSONObject(jsoData, "me");
				if (!jsoMe.equals(null) && !jsoMe.equals("")
						&& jsoMe.length() != 0) {
					int rank = JSONUtil.getInt(jsoMe, "rank", 0);
					txtRank.setVisibility(View.VISIBLE);
					txtRank.setTextColor(Color.WHITE);
					if (rank == 1) {
						imgRank.setVisibility(View.VISIBLE);
						ResourceUtil.setImageBitmap(imgRank, daoManager,
								"ic_top1.png");
						txtRank.setText(String.valueOf(rank));
					} else if (rank == 2) {
						imgRank.setVisibility(View.VISIBLE);
						ResourceUtil.setImageBitmap(imgRank, daoManager,
								"ic_top2.png");
						txtRank.setText(String.valueOf(rank));
					} else if (rank == 3) {
						imgRank.setVisibility(View.VISIBLE);
						ResourceUtil.setImageBitmap(imgRank, daoManager,
								"ic_top3.png");
						txtRank.setText(String.valueOf(rank));
					} else {
						imgRank.setVisibility(View.INVISIBLE);
						txtRank.setTextColor(Color.parseColor(COLOR_TEXT));
						txtRank.setText(String.format(FORMAT_RANK, rank));
					}
					// set avatar
					displayAvatar(
							JSONUtil.getString(jsoMe, "avatar", pref.getAvatar()),
							JSONUtil.getString(jsoMe, "fullname", pref.getDisplayName()),
							imgAvatar);
					Log.d("4", JSONUtil.getString(jsoMe,
							"avatar", pref.getAvatar()));
					txtName.setText(JSONUtil.getString(jsoMe,
							"fullname", pref.getDisplayName()));
					txtDetail
							.setText(String
									.format(FORMAT_DETAIL,
											JSONUtil.getInt(jsoMe, "point",
													0), pref.getPointUnit()));
				} else {
					imgRank.setVisibility(View.INVISIBLE);
					txtRank.setVisibility(View.INVISIBLE);
					displayAvatar(pref.getAvatar(), 
							pref.getDisplayName(),
							imgAvatar);
					Log.d("3", pref.getAvatar());
					txtName.setText(pref.getDisplayName());
					txtDetail.setText(String.format(FORMAT_DETAIL, 0, pref.getPointUnit()));
				}
				JSONArray jsaPlayer = JSONUtil.getJSONArray(jsoData, "players");
				int length = jsaPlayer.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsoPlayer = JSONUtil.getJSONObject(jsaPlayer, i);
					BoardPlayer player = new BoardPlayer();
					player.setUserId(JSONUtil.getString(jsoPlayer,
							"userId", ""));
					player.setAliasId(JSONUtil.getString(jsoPlayer,
							"aliasId", ""));
					player.setAliasNum(JSONUtil.getString(jsoPlayer,
							"aliasNum", ""));
					player.setFullName(JSONUtil.getString(jsoPlayer,
							"fullname", ""));
					player.setAvatar(JSONUtil.getString(jsoPlayer, "avatar",
							""));
					player.setPoint(JSONUtil.getInt(jsoPlayer, "point", 0));
					player.setRank(JSONUtil.getInt(jsoPlayer, "rank", 0));
					arrFriend.add(player);
				}
				// Empty friend results get the friends label with a no-score message, matching the
				// overall list.
				if (arrFriend.isEmpty()) {
					txtLabel.setText(daoManager.getStringByKey("friends",
							language) + "\n\n               Have no score of your friends");
				} else {
					txtLabel.setText(daoManager.getStringByKey("friends",
							language));
					friendAdapter.notifyDataSetChanged();
				}
			} else {
				setEmptyList(daoManager.getStringByKey("request_error",
						language));
			}
		}
	};

	/**
	 * Mirrors playerBoardErrorListener for the friends request.
	 */
	private ErrorListener friendBoardErrorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Get board of friends error");
			error.printStackTrace();
			txtSwitch.setEnabled(true);
			loading.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			setEmptyList(daoManager.getStringByKey("request_error",
					language));
		}
	};
	/**
	 * Display avatar and set display name if url is null
	 */
	private void displayAvatar(String url, String displayText, CircularNetworkImageView imgAvatar) {
		// Without a URL, a round drawable of height by height shows the first letter of the name,
		// upper-cased. The letter is "A" when the name is empty. The drawable becomes both the
		// default and the error bitmap.
		if (url == null || TextUtils.isEmpty(url)) {

			String display = "A";
			if (displayText != null && !TextUtils.isEmpty(displayText))
				display = displayText.substring(0, 1).toUpperCase();
			TextDrawable defaultDrawable = TextDrawable.builder()
					.beginConfig().width(height).height(height).endConfig()
					.buildRound(display, colorGenerator.getColor(display));
			imgAvatar.setDefaultImageResId(Util.drawableToBitmap(defaultDrawable));
			imgAvatar.setErrorImageResId(Util.drawableToBitmap(defaultDrawable));
		}
		// setImageUrl is called in every case; the default and error bitmaps set on the view above
		// are what it falls back to.
		imgAvatar.setImageUrl(url,
				TordeRioVolley.getImageLoader());
	}
}
