/*
 * Base for dialogs whose subclasses supply a body through setContentView. The base wraps that body
 * in a full-size RelativeLayout with a nine-patch window background and a circular 64dp avatar
 * header centred over its top edge. The lifecycle order matters: onAttach and onCreate set the
 * context and fetch the shared web service, preferences, DaoManager and language. onCreateView
 * then builds the views, onActivityCreated retains the instance and loads the default avatar, and
 * onStart styles the window and sizes it by orientation, a rule that onConfigurationChanged
 * repeats.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ralbetec.support.v4.app.DialogFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;

public abstract class TordeRioBaseDialog extends DialogFragment {
    /**
     * Set in onAttach and again in onCreate. Every size conversion and view constructor below
     * reads it.
     */
    protected Context context;
    protected TordeRioWS ws;
    protected TordeRioPreferences pref;
    protected DaoManager daoManager;
    /**
     * Created in onCreateView, so it is null before then. onActivityCreated depends on that step
     * having run.
     */
    protected CircularNetworkImageView imgHeader;
    protected String language;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Takes the orientation from the incoming configuration and applies the same sizing rule
        // as onStart. Any orientation other than landscape or portrait leaves the window size
        // unchanged.
        int orientation = newConfig.orientation;
        int screenWidth = DeviceUtil.getScreenWidth(context);
        int screenHeight = DeviceUtil.getScreenHeight(context);
        int margin = DeviceUtil.convertDpToPixel(context, 8f);
        Window social = getDialog().getWindow();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            social.setLayout(screenWidth * 2 / 3, screenHeight - (margin * 2));
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            social.setLayout(screenWidth - (margin * 2), screenHeight * 2 / 3);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TordeRioLog.d("TordeRioBaseDialog onStart");
        // Styling is skipped when there is no dialog or no window.
        if (getDialog() != null) {
            Window dialogWindow = getDialog().getWindow();
            if(dialogWindow!=null){
                WindowManager.LayoutParams lp = dialogWindow
                        .getAttributes();
                lp.dimAmount = 0.2f;
                lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                // Assignment replaces the window's earlier flag set with FLAG_NOT_TOUCH_MODAL
                // alone, so touches outside the dialog go to the window behind it. FLAG_FULLSCREEN
                // is added afterwards by setFlags.
                lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // WRAP_CONTENT stays in effect only when the orientation is neither landscape nor
                // portrait. Otherwise setLayout below overrides it.
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialogWindow.setAttributes(lp);
                dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialogWindow.setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));
                // Example: on a 1080x1920 portrait screen where 8dp converts to 24px, the window
                // is 1032x1280. On a 1920x1080 landscape screen it is 1280x1032.
                int screenWidth = DeviceUtil.getScreenWidth(context);
                int screenHeight = DeviceUtil.getScreenHeight(context);
                int margin = DeviceUtil.convertDpToPixel(context, 8f);
                int orientation = Util.getScreenOrientation(context);
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    dialogWindow.setLayout(screenWidth * 2 / 3, screenHeight
                            - (margin * 2));
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    dialogWindow.setLayout(screenWidth - (margin * 2),
                            screenHeight * 2 / 3);
                }
            }

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs again after rotation, before the view is rebuilt, so the context is the new activity.
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // TordeRioWS is a shared instance, and cancelAll is called on it each time one of these
        // dialogs is created.
        ws = TordeRioWS.getInstance().initialize(context);
        ws.cancelAll();
        pref = TordeRioPreferences.getInstance().init(context);
        daoManager = DaoManager.getInstance(context);
        language = pref.getCurrentLanguage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The no-title feature must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Example: at density 2 this is 128px, so the content below starts 128 / 3 = 42px down.
        int imgSize = DeviceUtil.convertDpToPixel(context, 64f);

        RelativeLayout rl = new RelativeLayout(context);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        imgHeader = new CircularNetworkImageView(context);
        ResourceUtil.setViewBackground(imgHeader, createCircularBackground());
        RelativeLayout.LayoutParams imgHeaderLp = new RelativeLayout.LayoutParams(imgSize, imgSize);
        imgHeaderLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imgHeader.setLayoutParams(imgHeaderLp);

        // The base replaces the subclass view's layout params and background, so anything the
        // subclass set for either is overwritten.
        View v = setContentView();
        RelativeLayout.LayoutParams contentLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Content starts a third of the header down so the avatar overlaps its top edge
        contentLp.setMargins(0, imgSize / 3, 0, 0);
        v.setLayoutParams(contentLp);

        // The window background is a base64 image stored in DaoManager. The chunk taken from the
        // decoded bitmap tells the NinePatchDrawable how to stretch it.
        Bitmap windowBrackground = ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_window_background.9.png"));

        NinePatchDrawable d = new NinePatchDrawable(getResources(),
                windowBrackground,
                windowBrackground.getNinePatchChunk(), new Rect(), null);
        ResourceUtil.setViewBackground(v, d);

        // The header is added after the content, so it draws on top and the avatar overlaps the
        // frame.
        rl.addView(v);
        rl.addView(imgHeader);

        return rl;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance skips onCreate on recreation, so ws and pref keep their first values;
        // context is set again in onAttach.
        setRetainInstance(true);

        // This runs after onCreateView, so imgHeader exists. The same decoded avatar serves as
        // both the default image and the error image.
        imgHeader.setDefaultImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png")));
        imgHeader.setErrorImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png")));
    }

    /**
     * Called once from onCreateView. The returned view must have no parent, because it is added to
     * the layout here.
     */
    protected abstract View setContentView();

    // Stacked circles giving the header avatar a light grey ring on a white background
    private Drawable createCircularBackground() {
        // LayerDrawable insets each layer by the padding of the layers before it. The grey circle
        // fills the bounds, the first white circle sits 1dp inside it, and the second sits 4dp
        // inside, leaving a 1dp grey ring.
        final int parentPadding = DeviceUtil.convertDpToPixel(context, 1f);
        final int childPadding = DeviceUtil.convertDpToPixel(context, 3f);

        ShapeDrawable parentCircle = new ShapeDrawable(new OvalShape());
        parentCircle.getPaint().setColor(Color.parseColor("#e8eaf1"));
        parentCircle.setPadding(parentPadding, parentPadding, parentPadding, parentPadding);

        ShapeDrawable childCircle1 = new ShapeDrawable(new OvalShape());
        childCircle1.getPaint().setColor(Color.WHITE);
        childCircle1.setPadding(childPadding, childPadding, childPadding, childPadding);

        ShapeDrawable childCircle2 = new ShapeDrawable(new OvalShape());
        childCircle2.getPaint().setColor(Color.WHITE);

        return new LayerDrawable(new Drawable[] {parentCircle, childCircle1, childCircle2});

    }
}
