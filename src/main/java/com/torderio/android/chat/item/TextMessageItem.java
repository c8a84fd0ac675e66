/*
 * Renders one chat row for a text message, where one TextView shows the message text, optionally
 * prefixed by the bold sender name, and a like image is shown instead when the text is "(v)" in
 * any case. Tapping a text row starts a chain of three requests. Language detection stores
 * sourceLang and then requests a translation of the message text. The first translation returned
 * overwrites the message model's text and the shown TextView, and a logTranslate request follows.
 * The languages and texts for that log live in instance fields shared between getView and the
 * callbacks, so each bind resets sourceText to whatever the message holds at that moment. Own
 * messages show a sending label, a failed-state error icon or the time.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.chat.widget.CustomTypeFaceSpan;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TextMessageItem extends MessageItem {
    /**
     * Serves as the log tag and as the tag passed with the translate request.
     */
    protected static final String TAG = TextMessageItem.class.getSimpleName();

    private Context context;
    private TextMessage message;

    private TordeRioWS networkOperator;

    /**
     * These four fields are filled at different moments: sourceText and translatedLang on each
     * bind, sourceLang in the detection callback, translatedText in the translation callback; all
     * four are sent together to logTranslate.
     */
    private String sourceText;
    private String sourceLang;
    private String translatedText;
    private String translatedLang;

    private int userTextColor;
    private boolean byMe;
    private boolean showDivider;

    private DaoManager daoManager;
    private String language;

    public TextMessageItem(Context ctx, TextMessage textMessage, int userTextColor, boolean showDivider, boolean byMe, DaoManager daoManager) {
        message = textMessage;
        context = ctx;

        this.userTextColor = userTextColor;
        this.showDivider = showDivider;
        this.byMe = byMe;
        this.daoManager = daoManager;
        language = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();

        networkOperator = TordeRioWS.getInstance().initialize(context);
    }

    @Override
    public int getViewType() {
        return MessageType.TYPE_TEXT.ordinal();
    }

    @Override
    public View getView(View convertView) {
        ViewHolder viewHolder;

        // The row is built only when no recycled view is passed; otherwise the cached holder is
        // reused, so all per-message state below is set on both paths.
        if (convertView == null) {
            RelativeLayout layout = new RelativeLayout(context);
            layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            layout.setPadding(0, 0, 0, Util.convertDPToPixels(context, 8));

            viewHolder = new ViewHolder();

            viewHolder.textTime = new TextView(context);
            RelativeLayout.LayoutParams paramsTime = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsTime.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsTime.addRule(RelativeLayout.ALIGN_PARENT_TOP);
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
            viewHolder.imgError.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_error.png")));
            viewHolder.imgError.setVisibility(View.GONE);
            Util.setViewId(viewHolder.imgError);


            // textTime is created and given an id first because this view's LEFT_OF rule refers to
            // it by getId(), keeping long text clear of the time column.
            viewHolder.textUserName = new TextView(context);
            RelativeLayout.LayoutParams paramsUserName = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsUserName.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            paramsUserName.leftMargin = Util.convertDPToPixels(context, 8);
            paramsUserName.topMargin = Util.convertDPToPixels(context, 8);
            paramsUserName.rightMargin = Util.convertDPToPixels(context, 8);
            paramsUserName.addRule(RelativeLayout.LEFT_OF, viewHolder.textTime.getId());
            viewHolder.textUserName.setLayoutParams(paramsUserName);
            viewHolder.textUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            viewHolder.textUserName.setTextColor(userTextColor);
            Util.setViewId(viewHolder.textUserName);

            // The like image is centred horizontally and its top is aligned with the text view.
            viewHolder.like = new ImageView(context);
            RelativeLayout.LayoutParams paramsText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsText.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsText.addRule(RelativeLayout.ALIGN_TOP, viewHolder.textUserName.getId());
            viewHolder.like.setLayoutParams(paramsText);
            viewHolder.like.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("chat_like_large.png")));
            viewHolder.like.setVisibility(View.GONE);

            layout.addView(viewHolder.textUserName);
            layout.addView(viewHolder.like);
            layout.addView(viewHolder.textTime);
            layout.addView(viewHolder.imgError);

            convertView = layout;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // translatedLang is the device locale's language code, for example "en", captured on every
        // bind.
        sourceText = message.getText();
        translatedLang = Locale.getDefault().getLanguage();

        // Clears a translate listener left on a recycled row; like rows get no listener at all.
        convertView.setOnClickListener(null);
        if (!showDivider) {
            // The match ignores case, so "(V)" also shows the like image; here, with no sender
            // name, the text view is removed entirely.
            if (message.getText().equalsIgnoreCase("(v)")) {
                viewHolder.textUserName.setVisibility(View.GONE);
                viewHolder.like.setVisibility(View.VISIBLE);
            } else {
                int textColor;
                // Any colour string containing "#" falls back to black; only values without it,
                // such as "FF0000", are parsed.
                if (message.getTextColor().contains("#")) {
                    textColor = ColorParser.parseColor("000000");
                } else {
                    textColor = ColorParser.parseColor(message.getTextColor());
                }

                viewHolder.textUserName.setVisibility(View.VISIBLE);
                viewHolder.like.setVisibility(View.GONE);

                viewHolder.textUserName.setText(message.getText());
                viewHolder.textUserName.setTextColor(textColor);

                final ViewHolder holder = viewHolder;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing false makes the translation replace the text alone, matching
                        // this row's unprefixed text.
                        translate(message.getText(), holder.textUserName, false);
                    }
                });
            }
        } else {
            if (message.getText().equalsIgnoreCase("(v)")) {
                // A like row with the sender name shows only the name, bold in the user colour,
                // above the like image.
                String str = message.getFromUserName();
                SpannableString spanStr = new SpannableString(str);
                spanStr.setSpan(new ForegroundColorSpan(userTextColor), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStr.setSpan(new CustomTypeFaceSpan("", Typeface.DEFAULT_BOLD), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.textUserName.setText(spanStr);
                viewHolder.textUserName.setVisibility(View.VISIBLE);

                viewHolder.like.setVisibility(View.VISIBLE);
            } else {
                int textColor;
                if (message.getTextColor().contains("#")) {
                    textColor = ColorParser.parseColor("000000");
                } else {
                    textColor = ColorParser.parseColor(message.getTextColor());
                }
                // For "Ana: hi" indexOf(":") is 3, so the name span covers 0–3 ("Ana") and the
                // text-colour span 4–7 (" hi"); the first colon is used, so a name containing ":"
                // splits earlier.
                String str = message.getFromUserName() + ": " + message.getText();
                SpannableString spanStr = new SpannableString(str);
                spanStr.setSpan(new ForegroundColorSpan(userTextColor), 0, str.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStr.setSpan(new CustomTypeFaceSpan("", Typeface.DEFAULT_BOLD), 0, str.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStr.setSpan(new ForegroundColorSpan(textColor), str.indexOf(":") + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.textUserName.setText(spanStr);
                viewHolder.like.setVisibility(View.GONE);

                final ViewHolder holder = viewHolder;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        translate(message.getText(), holder.textUserName, true);
                    }
                });
            }
        }

        // Link detection runs after the text or spans are set, since it works on the text
        // currently in the view.
        Linkify.addLinks(viewHolder.textUserName, Linkify.ALL);

        if (byMe) {
            // status 1: sending, status 2: failed
            if (message.getStatus() == 1) {
                viewHolder.textTime.setVisibility(View.VISIBLE);
                viewHolder.imgError.setVisibility(View.GONE);
                viewHolder.textTime.setText(daoManager.getStringByKey("sending", language));
            } else if (message.getStatus() == 2) {
                // On failure the time is hidden and the error icon shown; in the dialog, choice 0
                // posts a resend event and choice 1 a delete event for this message, other choices
                // do nothing.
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
                                        EventBus.getDefault().post(new Event.ResendMessageEvent(message));
                                        break;
                                    case 1:
                                        EventBus.getDefault().post(new Event.DeleteMessageEvent(message));
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                });

            } else {
                // Any other status counts as sent and shows the time built from the message
                // timestamp.
                viewHolder.textTime.setVisibility(View.VISIBLE);
                viewHolder.imgError.setVisibility(View.GONE);
                viewHolder.textTime.setText(Util.printChatTime(Util.getFullUnixTime(message.getTimestamp())));
            }
            convertView.setBackgroundColor(ColorParser.parseColor("f0f3f6"));
        } else {
            // The background is reset on every bind because recycled rows may come from an own
            // message.
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            viewHolder.textTime.setVisibility(View.VISIBLE);
            viewHolder.imgError.setVisibility(View.GONE);
            viewHolder.textTime.setText(Util.printChatTime(Util.getFullUnixTime(message.getTimestamp())));
        }

        return convertView;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    /**
     * Views of one row; textUserName carries both the sender name and the message text.
     */
    private class ViewHolder {
        private TextView textUserName;
        private ImageView like;
        private TextView textTime;

        private ImageView imgError;
    }

    /**
     * Only detection is requested here; the translation request is issued from the detection
     * success callback.
     */
    private void translate(String text, TextView textView, boolean showUserName) {
        networkOperator.detectLanguage(text, detectLangSuccess(textView, showUserName), detectLangError());
    }

    /**
     * Only the first entry of translations is used. Writing it into the message model means the
     * next bind shows the translated text, and tapping again translates that text.
     */
    private Response.Listener<JSONObject> translateSuccess(final TextView textView, final boolean showUserName) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    JSONObject dataDict = response.getJSONObject("data");
                    JSONArray translations = dataDict.getJSONArray("translations");
                    JSONObject translationDict = translations.getJSONObject(0);

                    translatedText = translationDict.getString("translatedText");
                    message.setText(translatedText);
                    if (showUserName) {
                        int textColor;
                        if (message.getTextColor().contains("#")) {
                            textColor = ColorParser.parseColor("000000");
                        } else {
                            textColor = ColorParser.parseColor(message.getTextColor());
                        }

                        // Rebuilds the same name-plus-text spans as getView, with the translated
                        // text after the colon.
                        String str = message.getFromUserName() + ": " + translatedText;
                        SpannableString spanStr = new SpannableString(str);
                        spanStr.setSpan(new ForegroundColorSpan(userTextColor), 0, str.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanStr.setSpan(new CustomTypeFaceSpan("", Typeface.DEFAULT_BOLD), 0, str.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spanStr.setSpan(new ForegroundColorSpan(textColor), str.indexOf(":") + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        textView.setText(spanStr);
                    } else {
                        textView.setText(translatedText);
                    }
                    // The log request goes out after the view is updated; its outcome only reaches
                    // the log.
                    networkOperator.logTranslate(sourceLang, translatedLang, sourceText, translatedText, logTranslationSuccess(), logTranslationError());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener translateError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Detection and translation failures show the same short toast.
                Toast.makeText(context, "Translate error", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * The language is read from detections[0][0]; a missing level throws JSONException, which is
     * printed, and no translation request follows.
     */
    private Response.Listener<JSONObject> detectLangSuccess(final TextView textView, final boolean showUserName) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
                try {
                    JSONObject dataDict = response.getJSONObject("data");
                    JSONArray detectionsArray = dataDict.getJSONArray("detections");
                    JSONArray tmp = detectionsArray.getJSONArray(0);
                    JSONObject tmpObj = tmp.getJSONObject(0);

                    sourceLang = tmpObj.getString("language");

                    // message.getText() is read when detection answers, not when the row was
                    // tapped.
                    networkOperator.translate(TAG, message.getText(), translateSuccess(textView, showUserName), translateError());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private Response.ErrorListener detectLangError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(context, "Translate error", Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * The logTranslate response is only written to the debug log.
     */
    private Response.Listener<JSONObject> logTranslationSuccess() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString());
            }
        };
    }

    private Response.ErrorListener logTranslationError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        };
    }
}
