/*
 * Puts a floating round button, a drop target and a welcome label into the window manager as
 * separate application windows, and answers the button view's delegate calls. OCHotspotView
 * reports drags through moveHotspot, releases through moveHotspotToFrame, and taps through
 * openHotpot, closeHotspot and onPieViewButtonClick. The button's screen position lives in the
 * view's layout params and in its hotspotAnchorPoint, and each move updates both. The static state
 * and direction fields are shared by every instance. setPie must supply the feature list before
 * the pie asks for its buttons, and destroy removes all three windows and the accelerometer
 * listener.
 */
package com.torderio.android.core.aaa;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralbetec.nineoldandroids.animation.AnimatorSet;
import com.ralbetec.nineoldandroids.animation.ObjectAnimator;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.GifImageUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.core.view.TrashView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements the view's delegate so the view can ask this object to move, resize and open it. It
 * also listens to the accelerometer so a hidden button can reappear when the device is tilted.
 */
public class OCHotspot implements OCHotspotView.MXHotspotViewDelegate, SensorEventListener {
    /**
     * When false, moveHotspot and moveHotspotToFrame return without doing anything, so the button
     * cannot be dragged or dropped on the trash. Opening and resizing still work.
     */
    private boolean draggable = true;
    //enumeration classes
    public enum HotspotPieState {
        Close,
        Animating,
        OpenSmallPie,
    }

    /**
     * Left means the button's x is 0, Right means its right edge equals the screen width, and
     * Invalid covers any other x or a running horizontal slide.
     */
    public enum HotspotDirection {
        Left,
        Right,
        Invalid,
    }

    private Context _context;
    private WindowManager _windowManager;
    /**
     * Pixel sizes derived from density-independent values in each constructor. They stay 0 until
     * an instance is built, and being static, they are shared by all instances.
     */
    public static int SPOT_SIZE = 0;
    public static int SMALL_PIE_SIZE = 0;
    public static int BUTTON_SIZE = 0;
    /**
     * Static, so every instance reads and writes the same value, and each new constructor resets
     * both to Close and Left.
     */
    public static HotspotPieState state;
    public static HotspotDirection direction;
    private OCHotspotView ocHotspotView;
    private String[] features;
    private SensorManager sensorManager;
    /**
     * Guards sensor registration so unregisterSensorListener can be called repeatedly without
     * unregistering twice.
     */
    private boolean isReceiversRegistered;
    private TextView txtWelcome;
    private WindowManager.LayoutParams lpWelcome;
    /**
     * Pixel height of the welcome label, used to centre it vertically on the button's anchor.
     */
    private int heighWc;
    private TordeRioPreferences pref;
    private TordeRioWS ws;
    private DaoManager daoManager;
    private TrashView trashView;
    /**
     * Set by moveHotspot while the button's centre lies inside the trash bounds, read on release
     * by moveHotspotToFrame, and cleared by the dialog's cancel button.
     */
    private boolean willViewRemove;

    @SuppressLint("RtlHardcoded")
    public OCHotspot(Context context) {
        // Sizes are rounded from dp. At density 2.0, SPOT_SIZE = 96, SMALL_PIE_SIZE = 320,
        // BUTTON_SIZE = 80 and heighWc = 72 pixels.
        _context = context;

        state = HotspotPieState.Close;
        direction = HotspotDirection.Left;
        SPOT_SIZE = dpToPixels(48, context);  // size of hotspot button
        SMALL_PIE_SIZE = dpToPixels(160, context);   // size of small pie
        BUTTON_SIZE = dpToPixels(40, context);  // size of button on pie
        heighWc = dpToPixels(36, _context);
        // Preferences, the string and image store, and the web-service helper are process-wide
        // singletons initialised with this context.
        pref = TordeRioPreferences.getInstance().init(_context);
        daoManager = DaoManager.getInstance(_context);
        ws = TordeRioWS.getInstance().initialize(_context);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The flag is still false for a new instance, so this registration always happens here, at
        // the SENSOR_DELAY_GAME rate.
        if (!isReceiversRegistered) {
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
            isReceiversRegistered = true;
        }

        WindowManager.LayoutParams params;
        _windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        //add trash view to window manager
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                520,
                PixelFormat.TRANSLUCENT);
        trashView = new TrashView(context);
        params.gravity = Gravity.CENTER | Gravity.TOP;
        _windowManager.addView(trashView, params);
        // The trash target is added once and hidden, and addTrash shows it only while a drag is in
        // progress.
        removeTrash();

        //add welcome text to window manager
        txtWelcome = new TextView(context);
        txtWelcome.setText("Welcome to tordeRio");
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 14sp.
        txtWelcome.setTextSize(2, 14);
        txtWelcome.setBackgroundColor(Color.GRAY);
        txtWelcome.setGravity(Gravity.CENTER);
        txtWelcome.setPadding(10, 10, 10, 10);
        lpWelcome = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                520,
                PixelFormat.TRANSLUCENT);

        lpWelcome.gravity = Gravity.LEFT | Gravity.TOP;
        lpWelcome.x = SPOT_SIZE;
        // Centres the label on the pie's middle height. With SMALL_PIE_SIZE 320 and heighWc 72, y
        // = 124.
        lpWelcome.y = (SMALL_PIE_SIZE - heighWc) / 2;
        lpWelcome.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lpWelcome.height = heighWc;
        _windowManager.addView(txtWelcome, lpWelcome);
        // The label is added hidden, and showWelcome later fades it in.
        txtWelcome.setVisibility(View.GONE);



        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = SPOT_SIZE;
        params.height = SPOT_SIZE;
        params.x = 0;
        // With SMALL_PIE_SIZE 320 and SPOT_SIZE 96, y = 112, so the button's centre sits at 160,
        // matching the anchor set below.
        params.y = (SMALL_PIE_SIZE - SPOT_SIZE) / 2;

        ocHotspotView = new OCHotspotView(_context);
        ocHotspotView.setHotspotViewDelegate(this);
        _windowManager.addView(ocHotspotView, params);

        // The anchor is the button's centre in screen pixels. Every later move recomputes it, and
        // openHotpot and adjustWindowSize(false) depend on it.
        ocHotspotView.hotspotAnchorPoint = new Point(SPOT_SIZE / 2, SMALL_PIE_SIZE / 2);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Cloned so normalising does not overwrite the event's own values array.
        float[] g = event.values.clone();

        double norm_Of_g = Math
                .sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);

        // Normalize the accelerometer vector
        g[0] = (float) (g[0] / norm_Of_g);
        g[1] = (float) (g[1] / norm_Of_g);
        g[2] = (float) (g[2] / norm_Of_g);

        // Angle between the device z axis, which points out of the screen, and the measured
        // gravity vector. For readings (0, 0, -9.8), the normalised z is -1 and acos gives 180°,
        // so values above 155 mean the screen faces mostly downward.
        int inclination = (int) Math.round(Math.toDegrees(Math.acos(g[2])));
        // This only reveals the button and never hides it, so a button removed through the trash
        // returns when the device is turned face down.
        if (inclination > 155) {
            //show button
            if (!ocHotspotView.isShown()) {
                ocHotspotView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Called by the view for each drag step with proposed params. It shows the trash, dismisses
     * the first-run welcome for good, clamps the button inside the screen, applies the layout, and
     * recomputes the anchor. It then checks the centre against the trash to pick the icon and set
     * willViewRemove.
     */
    @Override
    public void moveHotspot(WindowManager.LayoutParams params) {
        if (draggable) {
            addTrash();
            if (pref.isWelcome()) {
                hideWelcome();
                pref.setWelcome(false);
            }

            // The clamps keep the whole square on screen. With width 1080 and params.width 96, an
            // x of 1050 becomes 984, and negative values become 0.
            if (params.x < 0)
                params.x = 0;

            if (params.y < 0)
                params.y = 0;

            if (params.x + params.width > getScreenWidth())
                params.x = getScreenWidth() - params.width;

            if (params.y + params.height > getScreenHeight())
                params.y = getScreenHeight() - params.height;

            updateHotspoViewParams(params);

            Rect hotSpotRect = rectFromLayoutParams(params);
            ocHotspotView.hotspotAnchorPoint.x = hotSpotRect.centerX();
            ocHotspotView.hotspotAnchorPoint.y = hotSpotRect.centerY();

            // Only the button's centre point is tested, so the drop counts as a removal only once
            // the centre is over the trash.
            if (isTrashMeets(hotSpotRect.centerX(), hotSpotRect.centerY())) {
                willViewRemove = true;
                ResourceUtil.setImageBitmap(trashView.getImageView(), daoManager, "ic_close_sdk_focused.png");
            } else {
                willViewRemove = false;
                ResourceUtil.setImageBitmap(trashView.getImageView(), daoManager, "ic_close_sdk.png");
            }
        }
    }

    /**
     * Called when a drag ends, with the frame the button should settle into. It hides the trash
     * and writes the target frame into the view's params, clamped to the screen. It then takes one
     * of three branches: remove the button, slide it horizontally, or apply the frame at once.
     */
    @Override
    public void moveHotspotToFrame(final Rect toRect, boolean animation) {
        if (draggable) {
            removeTrash();
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) ocHotspotView.getLayoutParams();
            // Captured before the params are overwritten, so the animation starts from where the
            // finger left the button.
            final Rect fromRect = rectFromLayoutParams(params);
            params.x = toRect.left;
            params.y = toRect.top;
            params.width = toRect.width();
            params.height = toRect.height();

            if (params.x < 0)
                params.x = 0;

            if (params.y < 0)
                params.y = 0;

            if (params.x + params.width > getScreenWidth())
                params.x = getScreenWidth() - params.width;

            if (params.y + params.height > getScreenHeight())
                params.y = getScreenHeight() - params.height;

            //check if hotspot view move to trash
            if (willViewRemove) {
                // The button is only hidden here, not removed. The dialog asks for confirmation
                // unless the user earlier ticked "don't show again".
                hideHotspot();
                if (!pref.isRemember())
                    showConfirmDialog();
            } else if (animation && Math.abs(fromRect.left - toRect.left) > 0) {
                //hotspot move to the left or right of screen
                ValueAnimator translateAnimation = ValueAnimator.ofInt(fromRect.left, toRect.left);
                translateAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ocHotspotView.getLayoutParams();
                        params.x = val;
                        Rect hotSpotRect = rectFromLayoutParams(params);
                        updateHotspoViewParams(params);
                        ocHotspotView.hotspotAnchorPoint.x = hotSpotRect.centerX();
                        ocHotspotView.hotspotAnchorPoint.y = hotSpotRect.centerY();
                    }
                });
                translateAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        state = HotspotPieState.Animating;
                        direction = HotspotDirection.Invalid;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Checks the requested rect rather than the clamped params. A target with
                        // left 0 ends as Left, and one whose right edge equals the screen width
                        // ends as Right.
                        if (toRect.left == 0) {
                            direction = HotspotDirection.Left;
                        } else if (toRect.right == getScreenWidth()) {
                            direction = HotspotDirection.Right;
                        } else {
                            Log.e("Hotspot direction", "End move hostpot : INVALID Direction");
                        }
                        state = HotspotPieState.Close;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancel resets only the state, leaving direction at whatever the last
                        // animation frame set.
                        state = HotspotPieState.Close;
                    }
                });
                translateAnimation.setDuration(500); //adjust the duration
                translateAnimation.start();
            } else {
                // Taken when animation is off or the left edge does not change, for example the
                // dialog's cancel passing the current frame. The clamped params are applied
                // immediately.
                updateHotspoViewParams(params);
                Rect hotSpotRect = rectFromLayoutParams(params);
                ocHotspotView.hotspotAnchorPoint.x = hotSpotRect.centerX();
                ocHotspotView.hotspotAnchorPoint.y = hotSpotRect.centerY();
            }
        }
    }

    /**
     * With expand true, the window grows to cover the screen height and the screen width plus
     * SMALL_PIE_SIZE, so the pie can be drawn around the button. With false, it shrinks to a
     * SPOT_SIZE square centred on the anchor. For anchor (48, 500) and SPOT_SIZE 96, that square
     * is x = 0, y = 452.
     */
    @Override
    public void adjustWindowSize(boolean expand) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ocHotspotView.getLayoutParams();
        if (expand) {
            params.y = 0;
            params.x = 0;
            params.width = getScreenWidth() + SMALL_PIE_SIZE;
            params.height = getScreenHeight();
            //remove and re-add the view with the new params
            _windowManager.removeView(ocHotspotView);
            _windowManager.addView(ocHotspotView, params);
        } else {
            params.x = ocHotspotView.hotspotAnchorPoint.x - SPOT_SIZE / 2;
            params.y = ocHotspotView.hotspotAnchorPoint.y - SPOT_SIZE / 2;
            params.width = SPOT_SIZE;
            params.height = SPOT_SIZE;
        }
        // Removing and adding the view again makes the window manager take the new size and
        // position in both branches.
        _windowManager.removeViewImmediate(ocHotspotView);
        _windowManager.addView(ocHotspotView, params);
    }

    @Override
    public void openHotpot(final boolean animation) {
        // Opens in place only if half a pie fits above and below the anchor. With SMALL_PIE_SIZE
        // 320 on a 1920-pixel-high screen, that range is y 160 to 1760.
        if (ocHotspotView.hotspotAnchorPoint.y >= SMALL_PIE_SIZE / 2 && ocHotspotView.hotspotAnchorPoint.y <= getScreenHeight() - SMALL_PIE_SIZE / 2) {
            adjustWindowSize(true);
            ocHotspotView.adjustHotspot(HotspotPieState.OpenSmallPie, animation);
        } else {
            final WindowManager.LayoutParams params = (WindowManager.LayoutParams) ocHotspotView.getLayoutParams();
            final Rect fromRect = rectFromLayoutParams(params);

            // Moves the button just far enough into that range. Near the top, y becomes 160 - 48 =
            // 112, giving centre 160. Near the bottom, y becomes 1920 - 160 - 48 = 1712, giving
            // centre 1760.
            if (ocHotspotView.hotspotAnchorPoint.y < SMALL_PIE_SIZE / 2)
                params.y = SMALL_PIE_SIZE / 2 - SPOT_SIZE / 2;
            else if (ocHotspotView.hotspotAnchorPoint.y > getScreenHeight() - SMALL_PIE_SIZE / 2)
                params.y = getScreenHeight() - SMALL_PIE_SIZE / 2 - SPOT_SIZE / 2;

            Rect toRect = rectFromLayoutParams(params);

            // A slide is only needed if the clamped position actually differs from the current
            // one. Otherwise the pie opens directly in the else branch.
            if (Math.abs(toRect.top - fromRect.top) > 0) {
                //hotspot move to the top or bottom of screen
                ValueAnimator translateAnimation = ValueAnimator.ofInt(fromRect.top, toRect.top);
                translateAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ocHotspotView.getLayoutParams();
                        params.y = val;
                        updateHotspoViewParams(params);
                        Rect hotSpotRect = rectFromLayoutParams(params);
                        ocHotspotView.hotspotAnchorPoint.x = hotSpotRect.centerX();
                        ocHotspotView.hotspotAnchorPoint.y = hotSpotRect.centerY();
                    }
                });
                translateAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        state = HotspotPieState.Animating;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        state = HotspotPieState.Close;
                        // After the 100 ms vertical slide, the window expands and the pie opens 50
                        // ms later, on the looper of the thread running this callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adjustWindowSize(true);
                                ocHotspotView.adjustHotspot(HotspotPieState.OpenSmallPie, animation);
                            }
                        }, 50);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // A cancelled slide still opens the pie, just as a completed one does.
                        onAnimationEnd(animator);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                translateAnimation.setDuration(100);  //adjust the duration
                translateAnimation.start();
            } else {
                adjustWindowSize(true);
                ocHotspotView.adjustHotspot(HotspotPieState.OpenSmallPie, animation);
            }
        }
        // Opening the pie also dismisses the first-run welcome permanently, as dragging does.
        if (pref.isWelcome()) {
            hideWelcome();
            pref.setWelcome(false);
        }
    }

    @Override
    public void closeHotspot(boolean animation) {
        // Delegates to the view, which decides how the pie collapses, with or without animation.
        ocHotspotView.adjustHotspot(HotspotPieState.Close, animation);
    }

    //add buttons to small pie
    @Override
    public ArrayList<OCHotspotButton> getSmallPieButtons() {
        ArrayList<OCHotspotButton> result = new ArrayList<OCHotspotButton>();

        //Home button
        OCHotspotButton homeBtn = new OCHotspotButton(_context, OCHotspotButton.ButtonType.HOME);
        result.add(homeBtn);

        //Chat button
        for (String feature : features) {
            if (feature.equals("CHAT")) {
                OCHotspotButton chatBtn = new OCHotspotButton(_context, OCHotspotButton.ButtonType.CHAT);
                result.add(chatBtn);
            }
        }

        //LeaderBoard button
        for (String feature : features) {
            if (feature.equals("LEADERBOARD")) {
                OCHotspotButton leaderboardBtn = new OCHotspotButton(_context, OCHotspotButton.ButtonType.LEADERBOARD);
                result.add(leaderboardBtn);
            }
        }

        //Support button
        OCHotspotButton supportBtn = new OCHotspotButton(_context, OCHotspotButton.ButtonType.SUPPORT);
        result.add(supportBtn);

        return result;
    }

    //handle press
    @Override
    public void onPieViewButtonClick(OCHotspotButton sender) {
        // Closes the pie first. Each type then logs its event and sets the dialog type extra that
        // tells TordeRioActivity what to open.
        closeHotspot(true);
        final String type = sender.type.name();
        Intent intent = new Intent(_context, TordeRioActivity.class);
        if (type.equals("HOME")) {
            ws.sendGaEventNomal("home");
            intent.putExtra("com.torderio.android.DialogType", "HOME");
        } else if (type.equals("CHAT")) {
            ws.sendGaEventNomal("chat");
            // When the given package is installed, the user id it stored must match this SDK's
            // user id; TextUtils.equals treats two nulls as equal. On a mismatch, a dialog is
            // shown and neither the activity nor the hide event is started.
            if (Util.checkAppInstalled(_context, "com.ralbetec.torderio")) {
                final String tordeRioAppUserId = pref.getTordeRioAppUserId();
                String userId = pref.getUserId();
                if (!TextUtils.equals(tordeRioAppUserId, userId)) {
                    AlertDialogManager.showBasicDialog(_context, daoManager.getStringByKey("diff_account",pref.getCurrentLanguage()));
                    return;
                }
                intent.putExtra("com.torderio.android.DialogType", "CHAT");
            } else {
                intent.putExtra("com.torderio.android.DialogType", "CHAT");
            }
        } else if (type.equals("LEADERBOARD")) {
            ws.sendGaEventNomal("leaderboard");
            intent.putExtra("com.torderio.android.DialogType", "LEADERBOARD");
        } else if (type.equals("SUPPORT")) {
            ws.sendGaEventNomal("chat_support");
            // Support needs a non-empty dev id. Without one, a toast is shown and the method
            // returns before starting anything.
            if(TextUtils.isEmpty(pref.getDevId())){
                TordeRioToast toast = new TordeRioToast(_context, daoManager.getStringByKey("msg_no_support",pref.getCurrentLanguage()));
                toast.show();
                return;
            }
            intent.putExtra("com.torderio.android.DialogType", "SUPPORT");
        }
        _context.startActivity(intent);
        // One second after the activity starts, an event asks listeners to hide the SDK button. It
        // runs on the current thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
            }
        },1000L);
    }

    //set access user's features
    public void setPie(String[] feature) {
        // Stores the array reference, which getSmallPieButtons reads each time the pie is built.
        features = feature;
    }

    public void setDraggable(boolean draggable){
        // Takes effect at the next drag or release callback.
        this.draggable = draggable;
    }

    public void showHotspot() {
        ocHotspotView.setVisibility(View.VISIBLE);
    }

    public void hideHotspot() {
        ocHotspotView.setVisibility(View.GONE);
    }

    public void addTrash() {
        trashView.setVisibility(View.VISIBLE);
    }

    public void removeTrash() {
        trashView.setVisibility(View.GONE);
    }

    public void showWelcome() {
        // Makes the label visible, then fades its alpha from 0 to 1 over 3000 ms.
        txtWelcome.setVisibility(View.VISIBLE);
        AnimatorSet mAnimatorSet = new AnimatorSet();
        mAnimatorSet.play(ObjectAnimator.ofFloat(txtWelcome, "alpha", 0f, 1f).setDuration(3000));
        mAnimatorSet.start();
    }

    public void hideWelcome() {
        txtWelcome.setVisibility(View.GONE);
    }

    /**
     * Unregisters the sensor and the view's receiver, then removes all three windows this object
     * added.
     */
    public void destroy() {
        unregisterSensorListener();
        ocHotspotView.unregisterChatRecerver();
        _windowManager.removeView(ocHotspotView);
        _windowManager.removeView(trashView);
        _windowManager.removeView(txtWelcome);
    }

    public void unregisterSensorListener() {
        // The flag makes repeated calls harmless, and destroy relies on that.
        if (isReceiversRegistered) {
            sensorManager.unregisterListener(this);
            isReceiversRegistered = false;
        }
    }

    //================= Private methods =========================

    private void updateHotspoViewParams(WindowManager.LayoutParams params) {
        if (params.x == 0) {
            direction = HotspotDirection.Left;
            lpWelcome.x = SPOT_SIZE;
        } else if (params.x + params.width == getScreenWidth()) {
            direction = HotspotDirection.Right;
            lpWelcome.x = getScreenWidth() - SPOT_SIZE - txtWelcome.getWidth();
        } else {
            direction = HotspotDirection.Invalid;
        }
        _windowManager.updateViewLayout(ocHotspotView, params);

        // Centres the label on the anchor's y. An anchor y of 500 with heighWc 72 puts the label
        // at 464.
        lpWelcome.y = ocHotspotView.hotspotAnchorPoint.y - heighWc / 2;
        lpWelcome.width = WindowManager.LayoutParams.WRAP_CONTENT;
        _windowManager.updateViewLayout(txtWelcome, lpWelcome);
    }

    private int getScreenWidth() {
        // Reads the display metrics on every call rather than caching them, so a rotated screen is
        // reflected in the next clamp.
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    private int getScreenHeight() {
        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    private int dpToPixels(int dpSize, Context context) {
        float screenDensity = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 48dp at density
        // 1.33 gives 63.84 + 0.5, which becomes 64.
        return (int) ((dpSize * screenDensity) + 0.5f);
    }

    private boolean isTrashMeets(int x, int y) {
        // Rect.contains counts the left and top edges as inside and the right and bottom edges as
        // outside.
        return trashView.getRect().contains(x, y);
    }

    /**
     * Asks the user to confirm removing the button after a drop on the trash. The dialog shows a
     * hint, an instruction GIF, a "don't show again" checkbox, and Cancel and OK buttons separated
     * by thin grey lines. Cancel restores the button, and OK leaves it hidden.
     */
    private void showConfirmDialog() {
        final Context context = _context;
        final int extraPadding = DeviceUtil.convertDpToPixel(context, 8);
        final Dialog dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to be called before setContentView at the end of this method. The
        // transparent background lets the white content layout define the dialog's look.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        LinearLayout contentView = new LinearLayout(context);
        contentView.setBackgroundColor(Color.WHITE);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView txtGuide = new TextView(context);
        txtGuide.setText(daoManager.getStringByKey("show_button_instruction",pref.getCurrentLanguage()));
        txtGuide.setTextColor(Color.parseColor("#8e8e93"));
        txtGuide.setTextSize(14f);
        txtGuide.setGravity(Gravity.CENTER);
        txtGuide.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DeviceUtil.convertDpToPixel(context, 36)));

        InputStream is = null;
        try {
            // The GIF comes from assets for UNITY_FRAMEWORK and from class resources for
            // NATIVE_FRAMEWORK. Any other value, or an IOException, leaves is null for the view.
            if (TordeRioSDK.USING_FRAMEWORK == TordeRioSDK.UNITY_FRAMEWORK)
                is = context.getAssets().open("sdk_button_instruction.gif");
            else if (TordeRioSDK.USING_FRAMEWORK == TordeRioSDK.NATIVE_FRAMEWORK)
                is = getClass().getResourceAsStream("sdk_button_instruction.gif");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Receives a null stream when neither framework value matched or opening failed.
        GifImageUtil.GifImageView gifGuide = new GifImageUtil.GifImageView(context, is);
        gifGuide.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(daoManager.getStringByKey("dont_show_again",pref.getCurrentLanguage()));
        checkBox.setTextSize(14f);
        checkBox.setTextColor(Color.parseColor("#8e8e93"));
        // Adds 8dp of left padding between the box and its label.
        checkBox.setPadding(checkBox.getPaddingLeft() + extraPadding,
                checkBox.getPaddingTop(),
                checkBox.getPaddingRight(),
                checkBox.getPaddingBottom());
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final View line1 = new View(context);
        line1.setBackgroundColor(Color.parseColor("#8e8e93"));
        line1.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DeviceUtil.convertDpToPixel(context, 1)
        ));

        LinearLayout layoutAction = new LinearLayout(context);
        layoutAction.setOrientation(LinearLayout.HORIZONTAL);
        layoutAction.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DeviceUtil.convertDpToPixel(context, 36)));

        final Button btnCancel = new Button(context);
        btnCancel.setText(daoManager.getStringByKey("cancel", pref.getCurrentLanguage()));
        btnCancel.setTextSize(14f);
        btnCancel.setTextColor(Color.parseColor("#8e8e93"));
        // Width 0 with weight 1 on both buttons splits the action row equally around the divider.
        btnCancel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        ResourceUtil.setViewBackground(btnCancel,
                ResourceUtil.createButtonColorSelector(context, Color.parseColor("#88C4EEFD"), 0));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showHotspot();
                willViewRemove = false;
                // willViewRemove is cleared first so moveHotspotToFrame takes its plain branch.
                // Because the target equals the current frame, it simply reapplies the layout, and
                // it only does so while draggable is true.
                moveHotspotToFrame(rectFromLayoutParams(ocHotspotView.getLayoutParams()), true);
            }
        });

        final View line2 = new View(context);
        line2.setBackgroundColor(Color.parseColor("#8e8e93"));
        line2.setLayoutParams(new FrameLayout.LayoutParams(
                DeviceUtil.convertDpToPixel(context, 1),
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        final Button btnAgree = new Button(context);
        ResourceUtil.setViewBackground(
                btnAgree, null);
        btnAgree.setText(daoManager.getStringByKey("ok",pref.getCurrentLanguage()));
        btnAgree.setTextSize(14f);
        btnAgree.setTextColor(Color.parseColor("#8e8e93"));
        btnAgree.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        ResourceUtil.setViewBackground(btnAgree,
                ResourceUtil.createButtonColorSelector(context, Color.parseColor("#88C4EEFD"), 0));
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only a ticked checkbox stores the preference, and once stored, later drops on
                // the trash skip this dialog.
                if (checkBox.isChecked())
                    pref.setRemember(true);
                hideHotspot();
                removeTrash();
            }
        });

        layoutAction.addView(btnCancel);
        layoutAction.addView(line2);
        layoutAction.addView(btnAgree);

        contentView.addView(txtGuide);
        contentView.addView(gifGuide);
        contentView.addView(checkBox);
        contentView.addView(line1);
        contentView.addView(layoutAction);
        dialog.setContentView(contentView);
        dialog.show();
    }

    //================= Public static =========================
    public static Rect rectFromLayoutParams(final ViewGroup.LayoutParams params) {
        Rect rect;

        if (params instanceof WindowManager.LayoutParams) {
            final WindowManager.LayoutParams wdParams =
                    (WindowManager.LayoutParams) params;
            rect = new Rect(wdParams.x, wdParams.y,
                    wdParams.x + wdParams.width,
                    wdParams.y + wdParams.height);
        } else if (params instanceof RelativeLayout.LayoutParams) {
            final RelativeLayout.LayoutParams rlParams =
                    (RelativeLayout.LayoutParams) params;
            rect = new Rect(rlParams.leftMargin, rlParams.topMargin,
                    rlParams.leftMargin + rlParams.width,
                    rlParams.topMargin + rlParams.height);
        } else {
            rect = new Rect(0, 0, params.width, params.height);
        }

        return rect;
    }

    public static Rect rectFromView(View view) {
        // Uses the view's laid-out bounds, which are relative to its parent rather than the
        // screen.
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}
