package com.torderio.android.media.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.torderio.android.core.entity.Media;
import com.torderio.android.media.widget.PhotoImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Square thumbnail cells for a photo grid. The list is kept by reference, so pages the caller
 * appends show after notifyDataSetChanged.
 */
public class MediaAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Media> arrMedia;
	/**
	 * true: thumbs are local file paths; false: they are URLs.
	 */
	private boolean isFromLocal;

	public MediaAdapter(Context context, ArrayList<Media> data, boolean isFromLocal) {
		this.context = context;
		this.arrMedia = data;
		this.isFromLocal = isFromLocal;
	}

	@Override
	public int getCount() {
		return arrMedia.size();
	}

	@Override
	public Media getItem(int position) {
		return arrMedia.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoImageView imgThumb;
		if (convertView == null) {
			imgThumb = new PhotoImageView(context);
			imgThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgThumb.setBackgroundColor(Color.parseColor("#e8eaf1"));
			imgThumb.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			imgThumb = (PhotoImageView) convertView;
		}
		// Loading into a recycled view replaces the request still running for its old photo.
		String thumb = getItem(position).getThumb();
		if (isFromLocal) {
			Picasso.with(context).load(new File(thumb)).into(imgThumb);
		} else {
			Picasso.with(context).load(thumb).into(imgThumb);
		}
		return imgThumb;
	}
}
