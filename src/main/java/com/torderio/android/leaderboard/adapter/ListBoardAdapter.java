/*
 * Builds the rows of a board list in code, one per BoardItem, each showing a round network icon
 * and the board name with a thin divider beneath. getView creates the row and its ViewHolder only
 * when no recycled view is passed in, then binds the image URL and name on every call. The list is
 * held by reference, so the rows always reflect the caller's current data.
 */
package com.torderio.android.leaderboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.leaderboard.entity.BoardItem;

import java.util.ArrayList;

public class ListBoardAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<BoardItem> arrBoards;

	public ListBoardAdapter(Context context, ArrayList<BoardItem> data) {
		this.context = context;
		// Kept as passed, not copied.
		this.arrBoards = data;
	}

	@Override
	public int getCount() {
		return arrBoards.size();
	}

	@Override
	public BoardItem getItem(int position) {
		return arrBoards.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow list order rather than any board identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// The layout is built once per row; recycled rows reuse the holder stored in the tag.
		if (v == null) {
			final int height = DeviceUtil.convertDpToPixel(context, 64);
			final int padding = DeviceUtil.convertDpToPixel(context, 8);

			final RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			holder = new ViewHolder();

			holder.imgIcon = new CircularNetworkImageView(context);
			ResourceUtil.setViewId(holder.imgIcon);
			// Plain ViewGroup params carry no RelativeLayout rules, so the icon sits at the row's
			// top-left and sets the 64dp row height.
			holder.imgIcon.setLayoutParams(new ViewGroup.LayoutParams(height,
					height));
			holder.imgIcon.setPadding(padding, padding, padding, padding);

			holder.txtBoard = new TextView(context);
			ResourceUtil.setViewId(holder.txtBoard);
			holder.txtBoard.setTextSize(14);
			holder.txtBoard.setTextColor(Color.parseColor("#292F33"));

			final RelativeLayout.LayoutParams lpBoard = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Vertically centred, just right of the icon.
			lpBoard.addRule(RelativeLayout.CENTER_VERTICAL);
			lpBoard.addRule(RelativeLayout.RIGHT_OF, holder.imgIcon.getId());
			holder.txtBoard.setLayoutParams(lpBoard);

			holder.line = new View(context);
			holder.line.setBackgroundColor(Color.parseColor("#e8eaf1"));
			final RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil
							.convertDpToPixel(context, 1));
			// The divider runs from the icon's right edge to the row end, level with the icon's
			// bottom.
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgIcon.getId());
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgIcon.getId());
			holder.line.setLayoutParams(lpLine);

			root.addView(holder.imgIcon);
			root.addView(holder.txtBoard);
			root.addView(holder.line);

			v = root;
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		final BoardItem item = arrBoards.get(position);

		// The icon and name are rebound on every call, so a recycled row shows the new item's
		// image and text.
		holder.imgIcon.setImageUrl(item.getImage(),
				TordeRioVolley.getImageLoader());
		holder.txtBoard.setText(item.getName());

		return v;
	}

	private class ViewHolder {
		private CircularNetworkImageView imgIcon;
		private TextView txtBoard;
		private View line;
	}
}
