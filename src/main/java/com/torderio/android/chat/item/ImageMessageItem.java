/*
 * Renders an image message row: sender name at the left, time or send status at the right, the
 * picture between them, and an error icon shown only for failed sends. The constructor records the
 * screen width and current language once. getView builds the row or reuses a passed-in one through
 * its ViewHolder tag, sizes the image from the message's stored dimensions, loads it with Picasso,
 * then sets image source, status text, error handling and background by whether the current user
 * sent it. A failed send's error icon opens a dialog whose choice posts a resend or delete event
 * on the EventBus.
 */
package com.torderio.android.chat.item;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.squareup.picasso.Picasso;

import java.io.File;

@SuppressWarnings("ConstantConditions")
public final class ImageMessageItem extends MessageItem {

    private Context context;
    private ImageMessage message;
    private DisplayMetrics displaymetrics;
    /**
     * Width in pixels captured when the item is built; calculateImageRatio compares image widths
     * against it.
     */
    private int screenWidth;
    private int userTextColor;
    private boolean showDivider;
    private boolean byMe;
    private String language;
    /**
     * Layout params last built by calculateImageRatio.
     */
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * Takes an Activity because the screen size is read through its window manager.
     */
    public ImageMessageItem(Activity context, ImageMessage message, int userTextColor, boolean showDivider, boolean byMe) {
        this.message = message;
        this.context = context;
        displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        screenWidth = displaymetrics.widthPixels;
        this.userTextColor = userTextColor;
        this.showDivider = showDivider;
        this.byMe = byMe;

        // Current language, used to look up the localized "sending" label.
        language = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();

    }

    @Override
    public int getViewType() {
        return MessageType.TYPE_IMAGE.ordinal();
    }

    @Override
    public View getView(View view) {
        ViewHolder viewHolder;

        if (view == null) {
            viewHolder = new ViewHolder();

            RelativeLayout relativeLayoutParent = new RelativeLayout(context);
            AbsListView.LayoutParams layoutParamsParent = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            relativeLayoutParent.setLayoutParams(layoutParamsParent);
            relativeLayoutParent.setPadding(0, 0, 0, Util.convertDPToPixels(context, 8));

            viewHolder.textUserName = new TextView(context);
            RelativeLayout.LayoutParams layoutParams0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams0.leftMargin = Util.convertDPToPixels(context, 8);
            layoutParams0.topMargin = Util.convertDPToPixels(context, 8);
            viewHolder.textUserName.setLayoutParams(layoutParams0);
            viewHolder.textUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            viewHolder.textUserName.setTextColor(userTextColor);
            viewHolder.textUserName.setTypeface(Typeface.DEFAULT_BOLD);
            // Gives the view an id so the relative-layout rules below can anchor to it through
            // getId; it must run before those rules are built.
            Util.setViewId(viewHolder.textUserName);

            viewHolder.textTime = new TextView(context);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams2.addRule(RelativeLayout.ALIGN_TOP, viewHolder.textUserName.getId());
            layoutParams2.rightMargin = Util.convertDPToPixels(context, 8);
            layoutParams2.topMargin = Util.convertDPToPixels(context, 8);
            viewHolder.textTime.setLayoutParams(layoutParams2);
            viewHolder.textTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            viewHolder.textTime.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));
            Util.setViewId(viewHolder.textTime);

            viewHolder.imgError = new ImageView(context);
            RelativeLayout.LayoutParams layoutParamsImageError = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 24), Util.convertDPToPixels(context, 24));
            layoutParamsImageError.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParamsImageError.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParamsImageError.rightMargin = Util.convertDPToPixels(context, 8);
            viewHolder.imgError.setLayoutParams(layoutParamsImageError);
            // The error icon is decoded from a Base64 image stored under "ic_error.png" and stays
            // hidden until a row has status 2.
            viewHolder.imgError.setImageBitmap(Util.decodeBitmapFromBase64(DaoManager.getInstance(context).getImageByName("ic_error.png")));
            viewHolder.imgError.setVisibility(View.GONE);
            Util.setViewId(viewHolder.imgError);

            viewHolder.imageMessage = new ImageView(context);
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // These three rules place the image right of the name, left of the time, and level
            // with the name's top.
            layoutParams1.addRule(RelativeLayout.RIGHT_OF, viewHolder.textUserName.getId());
            layoutParams1.addRule(RelativeLayout.LEFT_OF, viewHolder.textTime.getId());
            layoutParams1.addRule(RelativeLayout.ALIGN_TOP, viewHolder.textUserName.getId());
            layoutParams1.rightMargin = Util.convertDPToPixels(context, 8);
            layoutParams1.topMargin = Util.convertDPToPixels(context, 8);
            layoutParams1.leftMargin = Util.convertDPToPixels(context, 8);
            viewHolder.imageMessage.setLayoutParams(layoutParams1);
            relativeLayoutParent.addView(viewHolder.textUserName);
            relativeLayoutParent.addView(viewHolder.textTime);
            relativeLayoutParent.addView(viewHolder.imageMessage);
            // The error icon is added last so it is drawn above the other children where they
            // overlap.
            relativeLayoutParent.addView(viewHolder.imgError);
            view = relativeLayoutParent;

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Resizes only when both dimensions are positive; otherwise the image keeps whatever
        // layout params the view already has.
        if (message.getHeight() > 0 && message.getWidth() > 0) {
            calculateImageRatio(message.getWidth(), message.getHeight(), viewHolder);
        }


        // Received rows keep this URL image; for the sender, the branch below picks the source
        // again.
        Picasso.with(context).load(message.getUrl()).into(viewHolder.imageMessage);


        if (!showDivider) {
            // INVISIBLE rather than GONE keeps the name's space, so the image anchored right of it
            // stays in the same column.
            viewHolder.textUserName.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.textUserName.setVisibility(View.VISIBLE);
            viewHolder.textUserName.setText(message.getFromUserName());
        }


        viewHolder.imageMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        if (byMe) {            // SENDER

            // Source priority for the sender: an in-memory bitmap, then a non-empty local file
            // path, then the remote URL.
            if (message.getLocalBitmap() != null) {
                viewHolder.imageMessage.setImageBitmap(message.getLocalBitmap());
            } else if (message.getLocalPath() != null && !TextUtils.isEmpty(message.getLocalPath())) {
                Picasso.with(context).load(Uri.fromFile(new File(message.getLocalPath()))).into(viewHolder.imageMessage);
            } else {
                Picasso.with(context).load(message.getUrl()).into(viewHolder.imageMessage);
            }

            // 1 = sending, 2 = failed
            if (message.getStatus() == 1) {
                // Sending state: the time slot shows the localized label and the error icon is
                // hidden, since a reused row may have shown it.
                viewHolder.textTime.setVisibility(View.VISIBLE);
                viewHolder.imgError.setVisibility(View.GONE);
                viewHolder.textTime.setText(DaoManager.getInstance(context).getStringByKey("sending", language));
            } else if (message.getStatus() == 2) {
                // Failed state: the error icon takes the place of the time.
                viewHolder.textTime.setVisibility(View.GONE);
                viewHolder.imgError.setVisibility(View.VISIBLE);

                // The listener is attached on each bind, so on a reused row it acts on this item's
                // message.
                viewHolder.imgError.setClickable(true);
                viewHolder.imgError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialogManager.showMessageFailOptionsDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Option 0 posts a resend event and option 1 a delete event for
                                // this message; other indexes do nothing.
                                switch (i) {
                                    case 0: { // resend message
                                        EventBus.getDefault().post(new Event.ResendMessageEvent(message));
                                        break;
                                    }
                                    case 1: { // delete message
                                        EventBus.getDefault().post(new Event.DeleteMessageEvent(message));
                                        break;
                                    }
                                }
                            }
                        });

                    }
                });

            } else {
                // Any other status counts as delivered: time visible, error icon hidden.
                viewHolder.textTime.setVisibility(View.VISIBLE);
                viewHolder.imgError.setVisibility(View.GONE);
                // The stored timestamp goes through Util.getFullUnixTime before being formatted as
                // chat time.
                viewHolder.textTime.setText(Util.printChatTime(Util.getFullUnixTime(message.getTimestamp())));
            }

            // Rows sent by the current user get the light background from OTHER_CHAT_BG_COLOR;
            // received rows are white.
            view.setBackgroundColor(ColorParser.parseColor(ColorParser.OTHER_CHAT_BG_COLOR));
        } else {            // RECEIVER
            view.setBackgroundColor(Color.parseColor("#ffffff"));
            // Received rows never show an error, so the icon is hidden and the time shown again in
            // case the reused view last held a failed sent row.
            viewHolder.textTime.setVisibility(View.VISIBLE);
            viewHolder.imgError.setVisibility(View.GONE);
            viewHolder.textTime.setText(Util.printChatTime(Util.getFullUnixTime(message.getTimestamp())));
        }
        return view;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    /**
     * Replaces the image's layout params: an image wider than two thirds of the screen is shown at
     * half its width and height, otherwise at its stored size in pixels. With a 1080-pixel screen
     * the limit is 1080 * 2 / 3 = 720, so 1000 x 800 becomes 500 x 400 while 600 x 400 stays as
     * is.
     */
    private void calculateImageRatio(int width, int height, ViewHolder viewHolder) {

        if (width > (screenWidth * 2 / 3)) {
            layoutParams = new RelativeLayout.LayoutParams(width / 2, height / 2);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(message.getWidth(), message.getHeight());
        }
        // The new params carry no rules, so the anchors set in getView are added again.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, viewHolder.textUserName.getId());
        layoutParams.addRule(RelativeLayout.LEFT_OF, viewHolder.textTime.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, viewHolder.textUserName.getId());
        layoutParams.rightMargin = Util.convertDPToPixels(context, 8);
        layoutParams.bottomMargin = Util.convertDPToPixels(context, 8);
        layoutParams.leftMargin = Util.convertDPToPixels(context, 8);
        viewHolder.imageMessage.setLayoutParams(layoutParams);
    }

    /**
     * Holds the row's child views so a reused row need not rebuild them.
     */
    protected class ViewHolder {
        private ImageView imageMessage, imgError;
        private TextView textUserName, textTime;
    }
}
