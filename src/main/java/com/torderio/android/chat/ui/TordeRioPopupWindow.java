/*
 * Abstract popup base that sizes the window to its content and gives it a nine-patch background
 * decoded from a stored base64 image. The content is the view a subclass returns from getView.
 * getView is called during construction, before subclass constructor bodies run, so subclass
 * fields are still unset while views are built. Touches outside the window schedule a dismissal
 * 200 ms later, and showAtLocation replaces the caller's coordinates with its own.
 */
package com.torderio.android.chat.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ralbetec.support.v4.app.FragmentManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.Util;

/**
 * Parent class for all of popup window using in TordeRioChat. Subclass must override getView to return desired view.
 * 
 * Automatically dismiss when TordeRioPopupWindow receive {@link MotionEvent#ACTION_OUTSIDE} event with {@link #DEFAULT_DELAY} delay.
 */
public abstract class TordeRioPopupWindow extends PopupWindow {
    private View              contentView;
    private Context           context;
    private static final int  DEFAULT_DELAY = 200;

    /**
     * Created along with the popup, so it posts to the looper of the thread that constructs the
     * popup.
     */
    private Handler           mHandler      = new Handler();

    /**
     * Set in init before getView runs, so subclasses can load icons from it inside getView.
     */
    protected DaoManager      daoManager;

    public TordeRioPopupWindow(Context context) {
        super();
        init(context);
    }

    public TordeRioPopupWindow(Context context, FragmentManager fm) {
        super();
        init(context, fm);
    }

    private void init(Context context) {
        // Delegates with a null FragmentManager, which getView then receives.
        init(context, null);
    }

    private void init(Context context, FragmentManager fm) {
        this.context = context;

        daoManager = DaoManager.getInstance(context);

        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(android.R.anim.accelerate_decelerate_interpolator);

        String imageFileName = daoManager.getImageByName("com_torderio_window_background.9.png").toString();
        Bitmap src = Util.decodeBitmapFromBase64(imageFileName);
        // The chunk read from the decoded bitmap makes the background stretch as a nine-patch; the
        // empty Rect gives it zero padding.
        setBackgroundDrawable(new NinePatchDrawable(context.getResources(), src, src.getNinePatchChunk(), new Rect(), null));

        // Built after daoManager and the background are ready; the subclass's own fields are still
        // unset at this point.
        contentView = getView(context, fm);
        setContentView(contentView);
        setTouchable(true);
        // Outside touches have to be enabled for the interceptor below to receive ACTION_OUTSIDE
        // events.
        setOutsideTouchable(true);
        setFocusable(true);

        this.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Outside touches are consumed and close the popup after DEFAULT_DELAY ms; every
                // other event returns false and goes on to normal handling.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, DEFAULT_DELAY);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        int[] coors = new int[2];
        parent.getLocationOnScreen(coors);

        int baseX = coors[0];

        // x and y are ignored: x becomes the parent's left edge on screen minus its width, and y
        // half the display height, e.g. a 300 px wide parent at x 500 on a 1920 px tall display
        // gives (200, 960).
        super.showAtLocation(parent, gravity, baseX - parent.getWidth(), Util.getDisplayHeight(context) / 2);
    }

    public abstract View getView(Context context, FragmentManager fm);
}
