/*
 * Camera dialog fragment that shows a live preview with a shutter button and a camera-switch
 * button. Each captured JPEG is saved to a file on a background task and indexed by the media
 * scanner; the newest image's MediaStore id is then posted as a photo-selection event and the
 * dialog closes. A boolean argument set by newInstance picks the camera; the switch button flips
 * the stored front-camera preference and reopens a new fragment under the same "camera" tag. The
 * inner FloatCameraHost, installed in onCreate, sends each capture from saveImage to savePhoto,
 * whose scan callback is this fragment's onScanCompleted.
 */
package com.torderio.android.chat.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralbetec.support.v4.app.Fragment;
import com.ralbetec.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.camera.CameraHost;
import com.torderio.android.core.camera.CameraView;
import com.torderio.android.core.camera.PictureTransaction;
import com.torderio.android.core.camera.SimpleCameraHost;
import com.torderio.android.core.eventbus.EventBus;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * <p>
 * Fragment to show camera and take a photo for a photo message.
 * </p>
 */
public class FloatCameraFragment extends BaseCameraFragment implements MediaScannerConnection.OnScanCompletedListener {
    private DaoManager        daoManager;
    private TordeRioPreferences preferences;

    /**
     * getContract casts the host activity to this interface, so calling it with an activity that
     * does not implement it throws ClassCastException.
     */
    static interface Contract {
        boolean isSingleShotMode();

        void setSingleShotMode(boolean mode);
    }

    private boolean                 singleShotProcessing = true;
    /**
     * Argument key written by newInstance and read back by FloatCameraHost.useFrontFacingCamera.
     */
    private static final String     KEY_USE_FFC          = "com.commonsware.cwac.camera.demo.USE_FFC";
    /**
     * MIME types passed to the media scanner along with the saved path.
     */
    private static final String[]   SCAN_TYPES           = new String[] { "image/jpeg" };

    /**
     * Create new instance with new flag whether to set use front facing camera (selfie)
     */
    public static FloatCameraFragment newInstance(boolean useFFC) {
        FloatCameraFragment result = new FloatCameraFragment();
        Bundle args = new Bundle();

        args.putBoolean(KEY_USE_FFC, useFFC);
        result.setArguments(args);
        return (result);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // preferences and daoManager are set here, before onCreateView uses them for the switch
        // button and the button icons.
        preferences = TordeRioPreferences.getInstance().init(mContext);

        // Init custom camera host
        setHost(new SimpleCameraHost.Builder(new FloatCameraHost(getActivity())).scanSavedImage(true).useSingleShotMode(false).build());

        daoManager = DaoManager.getInstance(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout parent = new RelativeLayout(mContext);
        parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The base class supplies the preview view; it is added to the parent first, so the
        // buttons added after it draw on top.
        CameraView cameraView = (CameraView)super.onCreateView(inflater, container, savedInstanceState);

        ImageButton imageBtnTakePicture = new ImageButton(mContext);
        // A 48 dp shutter button, centred horizontally at the bottom with an 8 dp margin.
        RelativeLayout.LayoutParams btnTakePictureParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(mContext, 48), Util.convertDPToPixels(mContext, 48));
        btnTakePictureParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btnTakePictureParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnTakePictureParams.bottomMargin = Util.convertDPToPixels(mContext, 8);
        imageBtnTakePicture.setLayoutParams(btnTakePictureParams);
        Util.setViewBackground(imageBtnTakePicture, null);
        imageBtnTakePicture.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_btn_take_picture.png")));
        imageBtnTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        // Button change camera
        ImageButton imageBtnChangeCamera = new ImageButton(mContext);
        RelativeLayout.LayoutParams btnChangeCameraParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(mContext, 32), Util.convertDPToPixels(mContext, 32));
        btnChangeCameraParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnChangeCameraParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btnChangeCameraParams.leftMargin = Util.convertDPToPixels(mContext, 8);
        btnChangeCameraParams.bottomMargin = Util.convertDPToPixels(mContext, 8);
        imageBtnChangeCamera.setLayoutParams(btnChangeCameraParams);
        Util.setViewBackground(imageBtnChangeCamera, null);
        imageBtnChangeCamera.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_btn_change_camera.png")));
        imageBtnChangeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera choice is fixed by the arguments when the fragment is created, so
                // switching closes this dialog and shows a new fragment with the opposite flag.
                FloatCameraFragment.this.dismiss();
                boolean useFrontCamera = preferences.isUseFrontCamera();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Any fragment tagged "camera" is removed in the same transaction; unlike the
                // attachment popup, this transaction is not added to the back stack.
                Fragment prev = getFragmentManager().findFragmentByTag("camera");
                if (prev != null) {
                    ft.remove(prev);
                }
                
                FloatCameraFragment cameraFragment;
                // The new fragment's argument and the saved preference flip together, so the next
                // open from the attachment popup uses the camera chosen here.
                if (useFrontCamera) {
                    // front camera -> back camera
                    cameraFragment = FloatCameraFragment.newInstance(false);
                    preferences.setUseFrontCamera(false);
                } else {
                    // back camera -> front camera
                    cameraFragment = FloatCameraFragment.newInstance(true);
                    preferences.setUseFrontCamera(true);
                }

                cameraFragment.show(ft, "camera");
            }
        });

        parent.addView(cameraView);
        parent.addView(imageBtnTakePicture);
        parent.addView(imageBtnChangeCamera);

        return parent;
    }

    boolean isSingleShotProcessing() {
        return singleShotProcessing;
    }

    Contract getContract() {
        return ((Contract)getActivity());
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Takes the newest image by DATE_TAKEN instead of looking up the scanned path; when the
        // saved file is the latest picture, its _ID is the one posted.
        String[] ids = { MediaStore.Images.Media._ID };
        String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        long photoId = 0;
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ids, null, null, orderBy);
        // An empty result posts no event, but the dialog still closes below.
        if (cursor.moveToFirst()) {
            photoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            EventBus.getDefault().post(new Event.SelectPhotoEvent(photoId));
        }
        cursor.close();
        
        dismiss();
    }

    /**
     * Custom camera host choosing the camera from the arguments, 
     * using single-shot mode to take picture and 
     * overriding saveImage method to do post process.
     *
     */
    class FloatCameraHost extends SimpleCameraHost {
        public FloatCameraHost(Context _ctxt) {
            super(_ctxt);
        }

        @Override
        public boolean useFrontFacingCamera() {
            // Reads the flag set by newInstance, so one fragment keeps the same camera for its
            // whole lifetime.
            return (getArguments().getBoolean(KEY_USE_FFC));
        }

        @Override
        public boolean useSingleShotMode() {
            // This host always reports single-shot mode.
            return true;
        }

        @Override
        public void autoFocusAvailable() {
            // Do nothing
        }

        @Override
        public void autoFocusUnavailable() {
            // Do nothing
        }

        /**
         * Override to do a post process with saved image
         */
        @Override
        public void saveImage(final PictureTransaction xact, final byte[] image) {
            // Hands the JPEG bytes to a background task rather than writing them on the calling
            // thread.
            savePhotoAsync(image);
        }

        @Override
        @TargetApi(16)
        public void onAutoFocus(boolean success, Camera camera) {
            super.onAutoFocus(success, camera);
        }

        @Override
        public void onCameraFail(CameraHost.FailureReason reason) {
            super.onCameraFail(reason);
            // After the base class handles the failure, a long toast tells the user the camera
            // cannot be used.
            Toast.makeText(getActivity(), "Sorry, but you cannot use the camera now!", Toast.LENGTH_LONG).show();
        }

        private void savePhotoAsync(final byte[] image) {
            Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // This fragment is the scan listener, so onScanCompleted runs once the file
                    // has been indexed.
                    savePhoto(image, FloatCameraFragment.this);
                    return null;
                }
            });
        }

        /**
         * Save photo, then let the media scanner scan it and notify the given listener.
         */
        private void savePhoto(byte[] image, MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {
            File photo = getPhotoPath();

            // Any earlier file at the same path is deleted first, so each capture replaces the
            // previous one.
            if (photo.exists()) {
                photo.delete();
            }

            try {
                FileOutputStream fos = new FileOutputStream(photo.getPath());
                BufferedOutputStream bos = new BufferedOutputStream(fos);

                bos.write(image);
                bos.flush();
                // Flush followed by sync forces the bytes to disk before the scanner reads the
                // file.
                fos.getFD().sync();
                bos.close();

                // The scan, and with it the event and dismissal in onScanCompleted, happens only
                // when scanSavedImage() returns true.
                if (scanSavedImage()) {
                    MediaScannerConnection.scanFile(mContext, new String[] { photo.getPath() }, SCAN_TYPES, onScanCompletedListener);
                }

            } catch (IOException e) {
                // On a write error handleException is called and no scan starts, so no event is
                // posted and the dialog stays open.
                handleException(e);
            }

        }

    }

}
