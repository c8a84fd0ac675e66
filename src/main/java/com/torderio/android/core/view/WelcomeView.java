/*
 * Shows a short-lived welcome banner with the user's avatar and a localized greeting at the top
 * centre of the screen, then removes it. The constructor does all the work. It builds the views
 * and adds the root layout straight to the WindowManager; the WelcomeView object itself is never
 * attached. It then flips and fades the banner in, and uses two chained Handler delays to flip it
 * out after 2.1 s and remove it 1.5 s later.
 */
package com.torderio.android.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbetec.nineoldandroids.animation.AnimatorSet;
import com.ralbetec.nineoldandroids.animation.ObjectAnimator;
import com.ralbetec.nineoldandroids.view.ViewHelper;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;

public class WelcomeView extends FrameLayout {

    /**
     * Length in ms of each flip. The fades that run alongside last 900 ms.
     */
    private static final int DURATION = 600;

    private DaoManager daoManager;

    private WindowManager windowManager;

    private WindowManager.LayoutParams lpWindowManager;

    private AnimatorSet mAnimatorSet;

    public WelcomeView(final Activity context, String fullName, String avatarUrl) {
        super(context);

        String lang = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
        daoManager = DaoManager.getInstance(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A non-focusable, translucent attached-dialog window sized to its content, so key input
        // keeps going to the activity underneath.
        lpWindowManager = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lpWindowManager.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        // The banner is 48 dp high. The message box is four times that (192 dp) wide, and the
        // avatar is 48 dp square with 8 dp padding.
        final int height = DeviceUtil.convertDpToPixel(context, 48);
        final int padding = DeviceUtil.convertDpToPixel(context, 8);

        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        final LinearLayout child = new LinearLayout(context);
        child.setOrientation(LinearLayout.HORIZONTAL);
        child.setBackgroundColor(Color.parseColor("#2C3E50"));
        child.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        CircularNetworkImageView imgAvatar = new CircularNetworkImageView(context);
        imgAvatar.setLayoutParams(new FrameLayout.LayoutParams(height, height));
        imgAvatar.setPadding(padding, padding, padding, padding);
        // The bundled default avatar is shown while the URL loads and also if loading fails.
        imgAvatar.setDefaultImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png")));
        imgAvatar.setErrorImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png")));
        imgAvatar.setImageUrl(avatarUrl, TordeRioVolley.getImageLoader());

        TextView txtMessage = new TextView(context);
        txtMessage.setGravity(Gravity.CENTER_VERTICAL);
        txtMessage.setLayoutParams(new FrameLayout.LayoutParams(height * 4,
                height));
        txtMessage.setSingleLine(true);
        txtMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        txtMessage.setTextSize(14);
        txtMessage.setTextColor(Color.WHITE);
        // The "welcome" string for the stored language is used as a format pattern, with fullName
        // filling its placeholder.
        txtMessage.setText(String.format(daoManager.getStringByKey("welcome", lang), fullName));

        // Add views
        child.addView(imgAvatar);
        child.addView(txtMessage);
        root.addView(child);

        // Adding the root to the WindowManager shows the banner at once. It must later be removed
        // from the same WindowManager, which the second delayed task does.
        windowManager.addView(root, lpWindowManager);

        mAnimatorSet = new AnimatorSet();
        ViewHelper.setPivotX(child, child.getWidth() / 2);
        // A pivot at the top edge makes the rotationX flip hinge on the banner's top, so it swings
        // down from -90 to 0 degrees.
        ViewHelper.setPivotY(child, 0);
        mAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(child, "rotationX", -90, 0).setDuration(
                        DURATION), ObjectAnimator.ofFloat(child, "alpha", 0, 1)
                        .setDuration(900));

        mAnimatorSet.start();

        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, such as the UI thread. Timeline: the entry animation ends by about
        // 0.9 s, the exit starts at 2.1 s, and removal happens at 3.6 s.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The pivot is set again here because the child has been laid out by now and has a
                // real width.
                ViewHelper.setPivotX(child, child.getWidth() / 2);
                ViewHelper.setPivotY(child, 0);
                mAnimatorSet.playTogether(
                        ObjectAnimator.ofFloat(child, "rotationX", 0, -90)
                                .setDuration(DURATION), ObjectAnimator
                                .ofFloat(child, "alpha", 1, 0).setDuration(900));

                mAnimatorSet.start();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 3.6 s after construction, after the 900 ms fade-out that started at
                        // 2.1 s has finished.
                        windowManager.removeView(root);
                    }
                }, 1500);

            }
        }, 2100);

    }

}
