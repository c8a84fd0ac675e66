/*
 * Builds a long-duration toast placed above the bottom of the screen, optionally with a dark,
 * padded message view with white text. It extends Toast but keeps a second Toast in a field. show,
 * setView, setDuration and setGravity are overridden to forward to that inner toast, so the inner
 * one is the toast that appears and receives these settings.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torderio.android.core.utility.DeviceUtil;

public class TordeRioToast extends Toast {
    private static final String BACKGROUND_COLOR = "#2C3E50";
    private Toast toast;
    /**
     * No view is set here, so a caller must pass one through setView() before show().
     */
    public TordeRioToast(Context context) {
        super(context);
        toast = new Toast(context);
        DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();
        // Despite its name, this is the vertical offset: a quarter of the screen height above the
        // bottom edge. For example, a screen 1920 px high gives 480 px.
        int xOffset = metrics.heightPixels / 4;
        toast.setGravity(Gravity.BOTTOM, 0, xOffset);
        toast.setDuration(Toast.LENGTH_LONG);
    }
    public TordeRioToast(Context context, String msg) {
        super(context);
        // 10 dp on every side of the message text, converted to pixels for this display.
        int padding = DeviceUtil.convertDpToPixel(context, 10);
        TextView txt = new TextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        txt.setLayoutParams(params);
        txt.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
        txt.setPadding(padding, padding, padding, padding);
        txt.setText(msg);
        txt.setTextSize(14);
        txt.setTextColor(Color.WHITE);
        toast = new Toast(context);
        toast.setView(txt);
        DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();
        int xOffset = metrics.heightPixels / 4;
        toast.setGravity(Gravity.BOTTOM, 0, xOffset);
        toast.setDuration(Toast.LENGTH_LONG);
    }
    @Override
    public void show() {
        toast.show();
    }
    @Override
    public void setView(View view) {
        toast.setView(view);
    }
    @Override
    public void setDuration(int duration) {
        toast.setDuration(duration);
    }
    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }
}
