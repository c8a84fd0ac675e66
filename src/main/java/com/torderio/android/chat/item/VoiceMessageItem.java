/*
 * Shows one voice message as a chat list row and plays its audio from the message URL. getView
 * builds the row views in code on first use and keeps them in a ViewHolder stored as the view tag.
 * On every bind it fills them from the message: the length bubble, the sender name, and either the
 * time, a "sending" label or an error icon for messages sent by this user. Tapping the pie button
 * flips it between idle and playing, calling startPlaying or stopPlaying, which share this item's
 * MediaPlayer and progress Timer. A Timer posts progress to the UI thread until completion, error
 * or stop releases the player and resets the button.
 */
package com.torderio.android.chat.item;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.chat.widget.ProgressPieView;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * getView may be handed a row last bound to another voice item, so each bind refills every view
 * whose content depends on the message.
 */
public class VoiceMessageItem extends MessageItem {

    private VoiceMessage message;
    private Activity context;
    /**
     * Color of the sender name, applied only when a row is first built.
     */
    private int userTextColor;
    /**
     * Pixel sizes for 8 dp and 4 dp, converted once in the constructor and reused for margins and
     * padding.
     */
    private int eightDp;
    private int fourDp;
    /**
     * When false the sender name is hidden but still takes up its space.
     */
    private boolean showdivider;
    /**
     * True for messages sent by this user; selects the status display and the grey background.
     */
    private boolean byMe;
    /**
     * Null while idle; set by startPlaying and cleared by completion or stopPlaying.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Timer of the latest playback, kept so stopPlaying can cancel its progress ticks.
     */
    private Timer progressTimer;
    /**
     * Language code used to look up the "sending" label.
     */
    private String language;
    /**
     * Source of the base64 images and localized strings the row shows.
     */
    private DaoManager daoManager;

    /**
     * Holds the row's child views in the row tag so a reused row is refilled without rebuilding or
     * searching its view tree.
     */
    private class ViewHolder {
        private TextView textUserName;
        private TextView textTime;
        private ProgressPieView voiceProgress;
        private TextView textLength;
        private ImageView imgError;
    }

    /**
     * Reads the language and converts dp sizes once, so later binds skip that work.
     */
    public VoiceMessageItem(Activity ctx, VoiceMessage voice, int userTextColor,
                            boolean showDivider, boolean byMe) {
        this.message = voice;
        this.context = ctx;
        this.userTextColor = userTextColor;
        this.showdivider = showDivider;
        this.byMe = byMe;
        language = TordeRioPreferences.getInstance().getCurrentLanguage();
        fourDp = Util.convertDPToPixels(ctx, 4);
        eightDp = Util.convertDPToPixels(ctx, 8);
        daoManager = DaoManager.getInstance(context);
        // One player per item, created when playback starts and released when it ends. Every row
        // this item is bound to controls the same instance.
    }

    @Override
    public int getViewType() {
        return MessageType.TYPE_VOICE.ordinal();
    }

    @Override
    public View getView(View convertView) {
        ViewHolder holder;
        // First bind of a row: build the whole view tree in code; later binds take the holder from
        // the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            RelativeLayout layOut = new RelativeLayout(context);
            layOut.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Bottom padding separates this row from the next one.
            layOut.setPadding(0, 0, 0, eightDp);

            holder.textUserName = new TextView(context);
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.leftMargin = eightDp;
            params.topMargin = eightDp;
            holder.textUserName.setLayoutParams(params);
            holder.textUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.textUserName.setTextColor(userTextColor);
            holder.textUserName.setTypeface(Typeface.DEFAULT_BOLD);
            // Set before the rules further down read textUserName.getId().
            Util.setViewId(holder.textUserName);

            holder.textTime = new TextView(context);
            LayoutParams layParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // Lines the time up with the top of the name.
            layParams.addRule(RelativeLayout.ALIGN_TOP, holder.textUserName.getId());
            layParams.rightMargin = eightDp;
            layParams.topMargin = eightDp;
            holder.textTime.setLayoutParams(layParams);

            holder.textTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.textTime.setTextColor(ColorParser.parseColor("8E8E93"));
            Util.setViewId(holder.textTime);

            // Setting up the error image view
            holder.imgError = new ImageView(context);
            LayoutParams imgErrorLayout = new LayoutParams(
                    Util.convertDPToPixels(context, 24),
                    Util.convertDPToPixels(context, 24));
            imgErrorLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            imgErrorLayout.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            imgErrorLayout.rightMargin = Util.convertDPToPixels(context, 8);
            holder.imgError.setLayoutParams(imgErrorLayout);
            holder.imgError.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_error.png")));
            // Hidden until a bind finds a failed message.
            holder.imgError.setVisibility(View.GONE);
            Util.setViewId(holder.imgError);

            // setting up voice play button
            RelativeLayout voiceLayOut = new RelativeLayout(context);
            LayoutParams voiceLayParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            voiceLayParams.leftMargin = eightDp;
            voiceLayParams.rightMargin = eightDp;
            voiceLayParams.topMargin = eightDp;
            // Places the play block between the name on the left and the time on the right.
            voiceLayParams.addRule(RelativeLayout.RIGHT_OF, holder.textUserName.getId());
            voiceLayParams.addRule(RelativeLayout.LEFT_OF, holder.textTime.getId());
            voiceLayOut.setLayoutParams(voiceLayParams);

            holder.voiceProgress = new ProgressPieView(context);
            LayoutParams voiceProg = new LayoutParams(
                    Util.convertDPToPixels(context, 36),
                    Util.convertDPToPixels(context, 36));
            voiceProg.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            holder.voiceProgress.setLayoutParams(voiceProg);
            // Starts in the idle look, with the play icon.
            holder.voiceProgress.setImageDrawable(
                    new BitmapDrawable(context.getResources(),
                            Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_play_voice.png"))));
            // The content description serves as the play state: "stop" means idle, "playing" means
            // audio was started.
            holder.voiceProgress.setContentDescription("stop");
            Util.setViewId(holder.voiceProgress);

            holder.textLength = new TextView(context);
            LayoutParams voiceLngParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            voiceLngParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            // The 20 dp margin and 20 dp left padding keep the length text clear of the 36 dp pie,
            // which overlaps the bubble's left edge.
            voiceLngParams.leftMargin = Util.convertDPToPixels(context, 20);
            holder.textLength.setLayoutParams(voiceLngParams);
            Bitmap bitmap = Util.decodeBitmapFromBase64(
                    daoManager.getImageByName("com_torderio_bg_voice_message.9.png"));
            // Uses the decoded bitmap's nine-patch chunk so the bubble stretches with its text;
            // the empty Rect adds no padding.
            NinePatchDrawable np = new NinePatchDrawable(
                    context.getResources(), bitmap, bitmap.getNinePatchChunk(),
                    new Rect(), null);
            Util.setViewBackground(holder.textLength, np);
            holder.textLength.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.textLength.setTextColor(ColorParser.parseColor("ffffff"));
            holder.textLength.setPadding(Util.convertDPToPixels(context, 20),
                    fourDp, eightDp, fourDp);
            // Added before the pie, so the pie draws on top of the bubble.
            voiceLayOut.addView(holder.textLength);
            voiceLayOut.addView(holder.voiceProgress);

            layOut.addView(holder.textUserName);
            layOut.addView(holder.textTime);
            layOut.addView(voiceLayOut);
            layOut.addView(holder.imgError);
            convertView = layOut;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The click listener below captures this holder.
        ViewHolder holder1 = holder;
        // A recycled row may still show another item's playing state.
        if (mediaPlayer == null)
            stopPlaying(holder.voiceProgress);

        // Refilled on every bind, since a reused row still shows the previous item's length.
        holder.textLength.setText(Util.calculateVoiceLength(message.getLength()));

        holder.voiceProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Idle: switch to the stop icon and start playback; otherwise stop and restore the
                // play icon.
                if (TextUtils.equals(holder1.voiceProgress.getContentDescription(), "stop")) {
                    holder1.voiceProgress.setImageDrawable(
                            new BitmapDrawable(context.getResources(),
                                    Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_stop_voice.png"))));
                    holder1.voiceProgress.setContentDescription("playing");
                    startPlaying(message.getUrl(), holder1.voiceProgress);
                } else {
                    stopPlaying(holder1.voiceProgress);
                    holder1.voiceProgress.setContentDescription("stop");
                    holder1.voiceProgress.setImageDrawable(
                            new BitmapDrawable(VoiceMessageItem.this.context.getResources(),
                                    Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_play_voice.png"))));
                }
            }
        });

        // INVISIBLE rather than GONE keeps the name's width, so the play block placed right of it
        // stays in the same column.
        if (!showdivider) {
            holder.textUserName.setVisibility(View.INVISIBLE);
        } else {
            holder.textUserName.setVisibility(View.VISIBLE);
            holder.textUserName.setText(message.getFromUserName());
        }
        if (byMe) {
            // Status 1 shows the "sending" label, 2 shows the error icon instead of the time, and
            // any other value shows the message time.
            if (message.getStatus() == 1) {
                holder.textTime.setVisibility(View.VISIBLE);
                holder.imgError.setVisibility(View.GONE);
                holder.textTime.setText(DaoManager.getInstance(context).getStringByKey("sending", language));
            } else if (message.getStatus() == 2) {
                holder.textTime.setVisibility(View.GONE);
                holder.imgError.setVisibility(View.VISIBLE);
                holder.imgError.setClickable(true);
                holder.imgError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialogManager.showMessageFailOptionsDialog(context,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Item 0 of the failure dialog resends and item 1 deletes;
                                        // both are posted as events for other code to handle.
                                        switch (which) {
                                            case 0:
                                                EventBus.getDefault().post(new Event.ResendMessageEvent(message));
                                                break;
                                            case 1:
                                                EventBus.getDefault().post(new Event.DeleteMessageEvent(message));
                                                break;
                                        }
                                    }
                                });
                    }
                });
            } else {
                holder.textTime.setVisibility(View.VISIBLE);
                holder.imgError.setVisibility(View.GONE);
                holder.textTime.setText(Util.printChatTime(Util.getFullUnixTime(message.getTimestamp())));
            }
            // Own messages get a light grey background.
            convertView.setBackgroundColor(ColorParser.parseColor("f0f3f6"));
        } else {
            // Set on every bind so a reused row loses the grey of an own message.
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.textTime.setVisibility(View.VISIBLE);
            holder.imgError.setVisibility(View.GONE);
            holder.textTime.setText(Util.printChatTime(Util.getFullUnixTime(message.getTimestamp())));
        }
        return convertView;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    /**
     * Prepares the audio from voiceUrl asynchronously and starts it once prepared; progressBar is
     * the pie that shows the position. Each call makes a new Timer and stores it in progressTimer
     * so stopPlaying can cancel it. A caught exception is only printed, and the button keeps the
     * state the caller set.
     */
    private void startPlaying(String voiceUrl, final ProgressPieView progressBar) {
        try {
            final Timer timer = new Timer();
            progressTimer = timer;
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returning false after reset makes MediaPlayer call the completion listener, which
            // cancels the timer, resets the button and releases the player.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mediaPlayer.reset();
                    return false;
                }
            });

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    // The duration in ms becomes the pie's maximum, so progress values are
                    // positions in ms.
                    final int duration = mp.getDuration();
                    progressBar.setMax(duration);
                    // The tick period is a hundredth of the duration: a 30000 ms clip ticks every
                    // 300 ms, about one percent per tick. Under 100 ms the period would be 0,
                    // which scheduleAtFixedRate rejects, so no ticks are scheduled.
                    int amoungToupdate = duration / 100;
                    if (amoungToupdate > 0)
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // Timer threads must not touch views, so each tick posts its update to
                            // the UI thread.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A tick queued before the player was released must not read it.
                                    if (mp != mediaPlayer)
                                        return;
                                    int millis = mp.getCurrentPosition();
                                    // Keeps the position within the pie's maximum.
                                    if (millis <= duration)
                                        progressBar.setProgress(millis);
                                }
                            });

                        }
                    }, 100, amoungToupdate);
                    // Runs whether or not ticks were scheduled; the first tick comes 100 ms after
                    // scheduling.
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Stops the ticks of this playback before the button returns to its idle look.
                    timer.cancel();
                    progressBar.setProgress(0);
                    progressBar.setContentDescription("stop");
                    progressBar.setImageDrawable(new BitmapDrawable(
                            context.getResources(), Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_play_voice.png"))));
                    // Frees the player; the next play creates a new one.
                    mp.release();
                    mediaPlayer = null;
                }
            });

            // Failures here are caught below; prepareAsync returns at once and onPrepared runs
            // when the player is ready.
            mediaPlayer.setDataSource(voiceUrl);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the button back to its idle look. release() stops playback and frees the player; the
     * next play creates a new one.
     */
    private void stopPlaying(ProgressPieView progressView) {
        progressView.setProgress(0);
        progressView.setContentDescription("stop");
        progressView.setImageDrawable(new BitmapDrawable(
                context.getResources(), Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_play_voice.png"))));
        // Cancelling a Timer that is already cancelled has no effect.
        if (progressTimer != null)
            progressTimer.cancel();
        // With nothing playing only the view is reset, which getView uses to clear a reused row.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }
}
