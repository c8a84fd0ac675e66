/*
 * Renders one chat row for a sticker message: a RelativeLayout with the sender name, the time, a
 * 48dp sticker image and a 24dp error icon, reused across recycled rows through a ViewHolder kept
 * in the row's tag. The sticker's URL is looked up by sticker id in the local image table. On a
 * miss the row is blanked, the whole sticker list is fetched, and every emojiId/url pair is stored
 * in that table. The image is loaded only if the row still shows the same sticker. Rows for the
 * user's own messages show a sending label, a failed-state error icon whose dialog posts resend or
 * delete events, or the send time.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerMessageItem extends MessageItem {

    private Context context;
    /**
     * Read on each bind and captured by the fail-options dialog callback, which posts it inside
     * the resend or delete event.
     */
    protected StickerMessage stickerMessage;

    /**
     * Used only for the sticker list request; every such request carries the tag field as its
     * first argument.
     */
    private TordeRioWS networkOperator;
    private String tag;
    private int userTextColor;
    private boolean byMe;
    private boolean showDivider;
    private DaoManager daoManager;
    /**
     * Current app language, read once at construction and used only to look up the localized
     * "sending" label.
     */
    private String language;

    /**
     * The message parameter is named emojiMessage but is stored as stickerMessage; the DAO is
     * obtained last, in createDB.
     */
    public StickerMessageItem(Context ctx, StickerMessage emojiMessage, String TAG, int userTextColor, boolean showDivider, boolean byMe) {
        language = TordeRioPreferences.getInstance().init(ctx).getCurrentLanguage();
        this.context = ctx;
        this.stickerMessage = emojiMessage;
        networkOperator = TordeRioWS.getInstance().initialize(context);
        this.tag = TAG;
        this.userTextColor = userTextColor;
        this.byMe = byMe;
        this.showDivider = showDivider;
        createDB();
    }

    private void createDB() {
        daoManager = DaoManager.getInstance(context);
    }

    @Override
    public int getViewType() {
        return MessageType.TYPE_STICKER.ordinal();
    }

    @Override
    public View getView(View convertView) {
        ViewHolder viewHolder;

        // The row's views are built only when no recycled view is passed; otherwise the holder
        // from the tag is reused, so every per-message value below must be set on both paths.
        if (convertView == null) {
            RelativeLayout layout = new RelativeLayout(context);
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            layout.setPadding(0, 0, 0, Util.convertDPToPixels(context, 8));

            viewHolder = new ViewHolder();

            viewHolder.textUserName = new TextView(context);
            RelativeLayout.LayoutParams paramsUserName = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsUserName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsUserName.leftMargin = Util.convertDPToPixels(context, 8);
            paramsUserName.topMargin = Util.convertDPToPixels(context, 8);
            viewHolder.textUserName.setLayoutParams(paramsUserName);
            viewHolder.textUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            viewHolder.textUserName.setTextColor(userTextColor);
            viewHolder.textUserName.setTypeface(Typeface.DEFAULT_BOLD);
            // The view gets an id so the time and sticker rules below can refer to it through
            // getId().
            Util.setViewId(viewHolder.textUserName);

            viewHolder.textTime = new TextView(context);
            RelativeLayout.LayoutParams paramsTime = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsTime.addRule(RelativeLayout.ALIGN_TOP, viewHolder.textUserName.getId());
            paramsTime.rightMargin = Util.convertDPToPixels(context, 8);
            paramsTime.topMargin = Util.convertDPToPixels(context, 8);
            viewHolder.textTime.setLayoutParams(paramsTime);
            viewHolder.textTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            viewHolder.textTime.setTextColor(ColorParser.parseColor("8E8E93"));
            Util.setViewId(viewHolder.textTime);

            viewHolder.imgError = new ImageView(context);
            RelativeLayout.LayoutParams paramsImageError = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 24), Util.convertDPToPixels(context, 24));
            paramsImageError.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsImageError.addRule(RelativeLayout.CENTER_VERTICAL);
            paramsImageError.rightMargin = Util.convertDPToPixels(context, 8);
            viewHolder.imgError.setLayoutParams(paramsImageError);
            // The error icon's value from the image table is decoded as Base64 bitmap data, while
            // sticker entries in the same table hold URLs.
            viewHolder.imgError.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_error.png")));
            viewHolder.imgError.setVisibility(View.GONE);
            Util.setViewId(viewHolder.imgError);

            viewHolder.sticker = new ImageView(context);
            RelativeLayout.LayoutParams stickerLayoutParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 48), Util.convertDPToPixels(context, 48));
            // Together the two rules place the sticker horizontally between the sender name and
            // the time.
            stickerLayoutParams.addRule(RelativeLayout.RIGHT_OF, viewHolder.textUserName.getId());
            stickerLayoutParams.addRule(RelativeLayout.LEFT_OF, viewHolder.textTime.getId());
            stickerLayoutParams.rightMargin = Util.convertDPToPixels(context, 8);
            stickerLayoutParams.leftMargin = Util.convertDPToPixels(context, 8);
            viewHolder.sticker.setLayoutParams(stickerLayoutParams);

            layout.addView(viewHolder.textUserName);
            layout.addView(viewHolder.textTime);
            layout.addView(viewHolder.sticker);
            layout.addView(viewHolder.imgError);

            convertView = layout;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The sticker view is tagged with the id so the async list response can check that this
        // recycled view still belongs to the same message.
        viewHolder.sticker.setTag(stickerMessage.getStickerId());
        if (checkEmojiExists(stickerMessage.getStickerId())) {
            Picasso.with(context).load(getStickerUrlById(stickerMessage.getStickerId())).into(viewHolder.sticker);
        } else {
            // Cancels any Picasso load left over from the row's previous message and clears the
            // image, so the row does not show another sticker while the list is fetched.
            Picasso.with(context).cancelRequest(viewHolder.sticker);
            viewHolder.sticker.setImageDrawable(null);
            getAllStickers(stickerMessage.getStickerId(), viewHolder);
        }

        // INVISIBLE rather than GONE keeps the name's space, so the sticker, laid out RIGHT_OF the
        // name, keeps its horizontal position.
        if (!showDivider) {
            viewHolder.textUserName.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.textUserName.setVisibility(View.VISIBLE);
            viewHolder.textUserName.setText(stickerMessage.getFromUserName());
        }

        if (byMe) {
            // status 1: sending, status 2: failed
            if (stickerMessage.getStatus() == 1) {
                viewHolder.textTime.setVisibility(View.VISIBLE);
                viewHolder.imgError.setVisibility(View.GONE);
                viewHolder.textTime.setText(DaoManager.getInstance(context).getStringByKey("sending", language));
            } else if (stickerMessage.getStatus() == 2) {
                viewHolder.textTime.setVisibility(View.GONE);
                viewHolder.imgError.setVisibility(View.VISIBLE);
                viewHolder.imgError.setClickable(true);
                viewHolder.imgError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialogManager.showMessageFailOptionsDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        EventBus.getDefault().post(new Event.ResendMessageEvent(stickerMessage));
                                        break;
                                    case 1:
                                        EventBus.getDefault().post(new Event.DeleteMessageEvent(stickerMessage));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                });

            } else {
                // Any other status counts as sent and shows the message time built from its
                // timestamp.
                viewHolder.textTime.setVisibility(View.VISIBLE);
                viewHolder.imgError.setVisibility(View.GONE);
                viewHolder.textTime.setText(Util.printChatTime(Util.getFullUnixTime(stickerMessage.getTimestamp())));
            }
            // The background is set on every bind because recycled rows may come from a message by
            // the other side.
            convertView.setBackgroundColor(ColorParser.parseColor("f0f3f6"));
        } else {
            viewHolder.textTime.setVisibility(View.VISIBLE);
            viewHolder.imgError.setVisibility(View.GONE);
            // Drops an error-icon listener left on a recycled row that earlier showed a failed own
            // message.
            viewHolder.imgError.setOnClickListener(null);
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.textTime.setText(Util.printChatTime(Util.getFullUnixTime(stickerMessage.getTimestamp())));
        }

        return convertView;
    }

    @Override
    public Message getMessage() {
        return stickerMessage;
    }

    /**
     * True only when a non-null, non-empty value is stored, so an empty stored value counts as
     * missing and triggers a fetch.
     */
    protected boolean checkEmojiExists(String stickerName) {
        String emoji = daoManager.getImageByName(stickerName);
        return emoji != null && !TextUtils.isEmpty(emoji);
    }

    /**
     * Returns "" instead of null when nothing is stored; getView and the list callback call it
     * only after checkEmojiExists passed.
     */
    protected String getStickerUrlById(String emojiId) {
        String emoji = daoManager.getImageByName(emojiId);
        if (emoji == null) emoji = "";
        return emoji;
    }

    /**
     * Fetches the full sticker list rather than one sticker; stickerName and the holder are used
     * only to refresh this row once the list is stored.
     */
    protected void getAllStickers(String stickerName, ViewHolder viewHolder) {
        networkOperator.getAllStickers(tag, stickerName, getStickersSuccess(viewHolder, stickerName), getStickersError());
    }

    /**
     * A missing data, emojis, emojiId or url key throws a JSONException, which is printed and ends
     * the loop, so entries stored before the bad one remain.
     */
    private Response.Listener<JSONObject> getStickersSuccess(final ViewHolder viewHolder, final String stickerName) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject dataDict = response.getJSONObject("data");
                    JSONArray emojis = dataDict.getJSONArray("emojis");
                    int length = emojis.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject emojiDict = emojis.getJSONObject(i);
                        Image image = new Image();
                        image.setName(emojiDict.getString("emojiId"));
                        image.setValue(emojiDict.getString("url"));
                        daoManager.getImageDao().insertOrReplace(image);
                    }

                    // The url is read back from storage and loaded only if the response contained
                    // this sticker and the row still shows it.
                    if (stickerName.equals(viewHolder.sticker.getTag()) && checkEmojiExists(stickerName)) {
                        Picasso.with(context).load(getStickerUrlById(stickerName)).into(viewHolder.sticker);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Failures are only printed; the sticker stays blank until a later getView finds no entry
     * again and repeats the fetch.
     */
    private Response.ErrorListener getStickersError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }

    /**
     * Views of one row, created once per row layout and stored as its tag; imgError is private but
     * still reachable from the outer class.
     */
    protected class ViewHolder {

        protected TextView textTime;
        protected TextView textUserName;
        protected ImageView sticker;

        private ImageView imgError;

    }

}
