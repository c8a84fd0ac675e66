/*
 * Builds each row of a topic list entirely in code, without inflating a layout: a round avatar on
 * the left, the time on the right, and the topic name above the last message in between. A row is
 * created only when the list has none to recycle, and a ViewHolder kept in the row's tag gives
 * later calls its child views without searching for them. Every call then binds the current
 * topic's data, and a tap posts a TopicClickEvent with the topic's id to the default EventBus.
 */
package com.torderio.android.chat.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.List;

public class RecentChatAdapter extends ArrayAdapter<TopicEntity> {

	private Context context;
	/**
	 * Gives the background colour of the letter avatar, chosen from the topic's first character.
	 */
	private ColorGenerator colorGenerator;

	public RecentChatAdapter(Context context, int resource,
			List<TopicEntity> objects) {
		// The resource id goes only to the superclass; getView never inflates it because it builds
		// every row itself.
		super(context, resource, objects);
		this.context = context;
		this.colorGenerator = ColorGenerator.DEFAULT;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A null convertView means there is no recycled row, so the whole view tree is built once
		// here and its holder saved in the tag, which the else branch reads back.
		if (convertView == null) {
			holder = new ViewHolder();
			RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// The background is a selector built by Util from a translucent colour and
			// transparent, so the row gives visual feedback when touched.
			Util.setViewBackground(
					root,
					Util.createButtonColorSelector(context,
							Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
			holder.avatar = new CircularNetworkImageView(context);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					Util.convertDPToPixels(context, 48),
					Util.convertDPToPixels(context, 48));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			layoutParams.leftMargin = Util.convertDPToPixels(context, 8);
			layoutParams.rightMargin = Util.convertDPToPixels(context, 8);
			layoutParams.topMargin = Util.convertDPToPixels(context, 8);
			layoutParams.bottomMargin = Util.convertDPToPixels(context, 8);
			holder.avatar.setLayoutParams(layoutParams);
			holder.avatar.setFocusable(false);
			// The avatar needs an id before the text container's RIGHT_OF rule refers to it, or
			// the rule has no anchor and the text overlaps the avatar.
			Util.setViewId(holder.avatar);
			holder.time = new TextView(context);
			RelativeLayout.LayoutParams tvLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			tvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					RelativeLayout.TRUE);
			tvLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			tvLayoutParams.rightMargin = Util.convertDPToPixels(context, 8);
			holder.time.setLayoutParams(tvLayoutParams);
			holder.time.setTextColor(ColorParser.parseColor("8E8E93"));
			holder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			holder.time.setSingleLine();
			holder.time.setEllipsize(TruncateAt.END);
			// Same reason as for the avatar: the text container's LEFT_OF rule points at this id.
			Util.setViewId(holder.time);
			holder.textContainer = new LinearLayout(context);
			RelativeLayout.LayoutParams textContainerLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textContainerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// Placing the container between the avatar and the time limits its width, so a long
			// name is ellipsized instead of running under the time.
			textContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			textContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, holder.time.getId());
			textContainerLayoutParams.rightMargin = Util.convertDPToPixels(context, 8);
			holder.textContainer.setLayoutParams(textContainerLayoutParams);
			holder.textContainer.setOrientation(LinearLayout.VERTICAL);
			holder.topicName = new TextView(context);
			holder.topicName.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder.topicName.setTextColor(ColorParser.parseColor("000000"));
			holder.topicName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.topicName.setSingleLine();
			holder.topicName.setEllipsize(TruncateAt.END);
			holder.lastMessage = new TextView(context);
			holder.lastMessage.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			holder.lastMessage.setTextColor(ColorParser.parseColor("8E8E93"));
			holder.lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.lastMessage.setSingleLine();
			holder.lastMessage.setEllipsize(TruncateAt.END);
			holder.textContainer.addView(holder.topicName);
			holder.textContainer.addView(holder.lastMessage);
			// RelativeLayout places children by their rules, so this order only sets drawing
			// order.
			root.addView(holder.avatar);
			root.addView(holder.textContainer);
			root.addView(holder.time);
			convertView = root;
			// With the row clickable, its own listener below handles taps.
			convertView.setClickable(true);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final TopicEntity topic = getItem(position);
		// The listener is replaced on every bind so that a recycled row posts the id of the topic
		// it now shows, not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new Event.TopicClickEvent(topic.getTopicId(), "topic"));
			}
		});

        // Only a non-null, non-empty image string is loaded from the network through the shared
        // Volley image loader; anything else uses the letter drawable.
        if (topic.getImage() != null && !TextUtils.isEmpty(topic.getImage())) {
            holder.avatar.setImageUrl(topic.getImage(), TordeRioVolley.getImageLoader());           
        } else {
			// Fall back to a round drawable with the topic's first letter
			String topicChar = "A";
			if (topic.getName() != null && !TextUtils.isEmpty(topic.getName())) {
				// The first character of the name becomes the avatar letter, for example "Kitchen"
				// gives "K"; a null or empty name keeps "A".
				topicChar = topic.getName().substring(0, 1);
			}
            TextDrawable defaultDrawable = TextDrawable.builder().buildRound(
            		topicChar, colorGenerator.getColor(topicChar));
            holder.avatar.setImageDrawable(defaultDrawable);
        }
        
        holder.topicName.setText(topic.getName());
        holder.lastMessage.setText(topic.getLastMessage());
        // The stored topic time goes through getFullUnixTime before printChatTime formats it for
        // display.
        holder.time.setText(Util.printChatTime(Util.getFullUnixTime(
				topic.getTime())));
		return convertView;
	}

	/**
	 * Holds the row's child views so a recycled row can be rebound without searching its view
	 * tree.
	 */
	private class ViewHolder {
		CircularNetworkImageView avatar;
		TextView topicName;
		TextView lastMessage;
		TextView time;
		LinearLayout textContainer;
	}

}
