/*
 * Builds a popup row of three equal-width buttons that open the camera, photo-picker and sticker
 * dialog fragments for attaching content to a message. The superclass constructor calls getView
 * while it runs, so the view tree is built before this constructor's body stores preferences and
 * anchor; the click listeners read those fields only later, when tapped. Each listener dismisses
 * the popup and then, in one back-stacked transaction, removes any fragment already shown under
 * its tag before showing a new one under that tag.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentManager;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

public class AddAttachmentWindow extends TordeRioPopupWindow {
    /**
     * Assigned only after super() returns, so both are still null while getView builds the layout;
     * only the click handlers read them.
     */
    private TordeRioPreferences preferences;
    private View              anchor;

    public AddAttachmentWindow(Context context, FragmentManager fm, View anchor) {
        super(context, fm);
        preferences = TordeRioPreferences.getInstance().init(context);
        this.anchor = anchor;
    }

    @Override
    public View getView(Context context, final FragmentManager fragmentManager) {
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout btnCamera = new RelativeLayout(context);
        // Width 0 with weight 1 makes the three buttons split the row evenly, e.g. a 900 px row
        // gives each button 300 px.
        btnCamera.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        btnCamera.setClickable(true);
        Util.setViewBackground(btnCamera, Util.createButtonColorSelector(context, Color.parseColor("#88C4EEFD"), 0));

        ImageView buttonCamera = new ImageView(context);
        // This one params object centres the icon in its button and is reused for the photo and
        // sticker icons as well.
        RelativeLayout.LayoutParams btnCameraParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnCameraParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        buttonCamera.setLayoutParams(btnCameraParams);
        // Icons are stored as base64 text looked up by file name and decoded to bitmaps here.
        buttonCamera.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_camera.png")));
        btnCamera.addView(buttonCamera);

        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Removing an existing "camera" fragment in the same transaction leaves at most
                // one fragment under that tag.
                Fragment prev = fragmentManager.findFragmentByTag("camera");
                if (prev != null) {
                    ft.remove(prev);
                }
                // With a back stack entry, pressing back reverses this transaction.
                ft.addToBackStack(null);

                // The saved front-camera preference picks which camera opens; the camera
                // fragment's switch button flips that preference, so the next tap reopens the
                // camera last chosen.
                FloatCameraFragment cameraFragment = FloatCameraFragment.newInstance(preferences.isUseFrontCamera());
                cameraFragment.show(ft, "camera");
            }
        });

        RelativeLayout btnPhoto = new RelativeLayout(context);
        btnPhoto.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        btnPhoto.setClickable(true);
        Util.setViewBackground(btnPhoto, Util.createButtonColorSelector(context, Color.parseColor("#88C4EEFD"), 0));

        ImageView buttonPhoto = new ImageView(context);
        buttonPhoto.setLayoutParams(btnCameraParams);
        buttonPhoto.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_photo.png")));
        btnPhoto.addView(buttonPhoto);

        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment prev = fragmentManager.findFragmentByTag("photoPickerFragment");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                PhotoPickerFragment pickerFragment = PhotoPickerFragment.newInstance();
                pickerFragment.show(ft, "photoPickerFragment");
            }
        });

        RelativeLayout btnSticker = new RelativeLayout(context);
        btnSticker.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        btnSticker.setClickable(true);
        Util.setViewBackground(btnSticker, Util.createButtonColorSelector(context, Color.parseColor("#88C4EEFD"), 0));

        ImageView buttonSticker = new ImageView(context);
        buttonSticker.setLayoutParams(btnCameraParams);
        buttonSticker.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_sticker.png")));
        btnSticker.addView(buttonSticker);

        btnSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment prev = fragmentManager.findFragmentByTag("sticker");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // anchor is the view given to the constructor, read at tap time rather than during
                // layout.
                StickerHolderFragment stickerFragment = StickerHolderFragment.newInstance(anchor);
                stickerFragment.show(ft, "sticker");
            }
        });

        layout.addView(btnCamera);
        layout.addView(btnPhoto);
        layout.addView(btnSticker);

        return layout;
    }
}
