/*
 * Grid adapter that shows each string of its list as centred text in a fixed-height cell and, on a
 * tap, posts that string on the default EventBus.
 */
package com.torderio.android.chat.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torderio.android.chat.model.Event;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.Util;

import java.util.List;

/**
 * One emoji character per grid cell. A tap posts an EmoticonClickEvent with that character.
 */
public class EmoticonsGridAdapter extends ArrayAdapter<String> {

	private Context context;

	public EmoticonsGridAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textEmo;
		// New cells are built in code: full cell width, 32 dp tall, text size 20 in scaled pixels;
		// recycled cells keep those settings and only get new text and a new listener.
		if (convertView == null) {
			textEmo = new TextView(context);
			textEmo.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.convertDPToPixels(context, 32)));
			textEmo.setGravity(Gravity.CENTER);
			textEmo.setTextSize(20);
			textEmo.setClickable(true);
		} else {
			textEmo = (TextView) convertView;
		}
		// Final so the click listener below can capture it.
		final String emo = getItem(position);
		textEmo.setText(emo);
		// Reset on every bind, so a recycled cell posts the character it now shows.
		textEmo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new Event.EmoticonClickEvent(emo));
			}
		});
		return textEmo;
	}
}
