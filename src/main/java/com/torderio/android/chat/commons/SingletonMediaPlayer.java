/*
 * Plays one audio file at a time through a single lazily created shared instance and mirrors the
 * playback position on a ProgressPieView. initMediaPlayer must run before startPlaying, because
 * the completion listener and the timer's UI updates use the stored Activity. startPlaying stops
 * any running player, then prepares and starts a new one, and a Timer posts the position to the UI
 * thread. Completion or stopPlaying cancels that timer, resets the view to its play icon and
 * releases the player.
 */
package com.torderio.android.chat.commons;

import android.app.Activity;
import android.media.MediaPlayer;

import com.torderio.android.chat.widget.ProgressPieView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SingletonMediaPlayer {
    private static SingletonMediaPlayer defaultInstance;
    private MediaPlayer mediaPlayer;
    private Activity context;
    private Timer mTimer;

    public SingletonMediaPlayer() {

    }

    /**
     * Creates the shared instance on first use; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static SingletonMediaPlayer getInstance() {
        if(defaultInstance == null){
            synchronized (SingletonMediaPlayer.class){
                if (defaultInstance == null){
                    defaultInstance = new SingletonMediaPlayer();
                }
            }
        }
        return defaultInstance;
    }

    public SingletonMediaPlayer initMediaPlayer(final Activity context){
        this.context = context;
        return this;
    }

    public void startPlaying(String path, final ProgressPieView progressView) {
        if (mediaPlayer != null){
            stopPlaying(progressView);
        }

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer m) {
                    final int duration = mediaPlayer.getDuration();
                    progressView.setMax(duration);
                    // Update period in milliseconds, about a hundredth of the track: a 30000 ms
                    // track yields 300 ms, so roughly 100 progress updates after the first 100 ms
                    // delay.
                    final int amoungToupdate = duration / 100;

                    mTimer = new Timer();
                    mTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {

                            // Timer tasks run on a background thread, so view changes are posted
                            // to the UI thread; the null check covers a runnable that runs after
                            // stopPlaying cleared the player.
                            context.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mediaPlayer != null) {
                                        int mCurrentPosition = mediaPlayer.getCurrentPosition();
                                        if (mCurrentPosition <= duration) {
                                            progressView.setProgress(mCurrentPosition);
                                        }
                                    }
                                }
                            });

                        }
                    }, 100, amoungToupdate);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    progressView.setContentDescription("stop");
                    progressView.setProgress(0);
                    progressView.setImageResource(context.getResources().getIdentifier("com_torderio_ic_play_voice", "drawable", context.getPackageName()));
                    stopPlaying(progressView);
                }
            });
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing the field on failure keeps the next startPlaying from calling stopPlaying
            // on a player that never started.
            mediaPlayer = null;
        } catch (IllegalStateException e){
            e.printStackTrace();
            mediaPlayer = null;
        }
    }

    /**
     * Requires a current player, since mediaPlayer is used without a null check; the timer is
     * cancelled first so no further progress updates are posted.
     */
    public void stopPlaying(ProgressPieView progressView) {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        progressView.setProgress(0);
        progressView.setImageResource(context.getResources().getIdentifier("com_torderio_ic_play_voice", "drawable", context.getPackageName()));
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
