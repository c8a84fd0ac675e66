/*
 * Shows each string in the list as a 96dp by 48dp swatch whose background is that string parsed as
 * a colour by ColorParser. Swatches are built only when no recycled view is offered, and the
 * ImageView is kept in a ViewHolder in the view's tag.
 */
package com.torderio.android.chat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.core.utility.Util;

import java.util.List;

public class ColorPickerAdapter extends ArrayAdapter<String> {

	private Context context;

	public ColorPickerAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LinearLayout root = new LinearLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			holder = new ViewHolder();
			holder.colorView = new ImageView(context);
			holder.colorView.setLayoutParams(new LinearLayout.LayoutParams(Util
					.convertDPToPixels(context, 96), Util.convertDPToPixels(context, 48)));
			// The swatch is not focusable, so focus and clicks go to the list item rather than the
			// image.
			holder.colorView.setFocusable(false);
			root.addView(holder.colorView);
			convertView = root;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The colour is parsed and applied on every bind, so a recycled swatch always shows the
		// colour for its current position.
		holder.colorView.setBackgroundColor(ColorParser.parseColor(getItem(position)));
		return convertView;
	}

	private class ViewHolder {
		ImageView colorView;
	}
}
