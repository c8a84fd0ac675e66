/*
 * Draws a trash icon inside an 80 dp square frame pinned to the bottom centre of a RelativeLayout,
 * and reports where that frame should sit as a rectangle in screen pixels. The icon image is a
 * base64 string fetched from DaoManager by file name and decoded to a bitmap. Callers can get the
 * frame and icon to restyle them, and can call getRect() for the frame's expected area.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;

public class TrashView extends RelativeLayout {
    private FrameLayout trashFrame;
    private ImageView trash;
    private Context context;
    public TrashView(Context context) {
        super(context);
        this.context = context;
        trashFrame = new FrameLayout(context);
        // The frame is 80 dp square, centred horizontally and lifted 10 dp off the parent's bottom
        // edge.
        LayoutParams frameLayout = new LayoutParams(
                Util.convertDPToPixels(context, 80),
                Util.convertDPToPixels(context, 80)
        );
        frameLayout.addRule(ALIGN_PARENT_BOTTOM);
        frameLayout.addRule(CENTER_HORIZONTAL);
        frameLayout.bottomMargin = Util.convertDPToPixels(context, 10);
        trashFrame.setLayoutParams(frameLayout);
        trash = new ImageView(context);
        FrameLayout.LayoutParams iconLayout = new FrameLayout.LayoutParams(
                Util.convertDPToPixels(context, 48),
                Util.convertDPToPixels(context, 48)
        );
        // The 48 dp icon sits centred inside the 80 dp frame, leaving 16 dp on each side.
        iconLayout.gravity = Gravity.CENTER;
        trash.setLayoutParams(iconLayout);
        String base64 = DaoManager.getInstance(context).getImageByName("ic_trash.png");
        trash.setImageBitmap(ResourceUtil.decodeBitmapFromBase64(base64));
        trashFrame.addView(trash);
        addView(trashFrame);
    }
    public FrameLayout getTrashFrame() {
        return trashFrame;
    }

    public ImageView getImageView() {
        return trash;
    }
    public void setFrameBackgroundColor(int color) {
        getTrashFrame().setBackgroundColor(color);
    }
    public Rect getRect() {
        // Computed from the screen size, not from the laid-out frame, so it matches the frame only
        // when this view spans the whole screen. Example at 3 px per dp on a 1080 by 1920 screen:
        // left 540-120=420, right 660, top 1920-264=1656, bottom 1920-30=1890, giving a rect 240
        // px wide.
        int left = DeviceUtil.getScreenWidth(context) /2 - Util.convertDPToPixels(context,40);
        int top = DeviceUtil.getScreenHeight(context) - Util.convertDPToPixels(context, 88);
        int right = DeviceUtil.getScreenWidth(context) /2 + Util.convertDPToPixels(context,40);
        int bottom = DeviceUtil.getScreenHeight(context) - Util.convertDPToPixels(context, 10);
        return new Rect(left, top, right, bottom);
    }
}
