package com.torderio.android.core.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.view.CircularNetworkImageView;

/**
 * View helpers over the SDK's image store: images are Base64 strings in the Image table, looked
 * up by file name through DaoManager.
 */
public class ResourceUtil {

	/**
	 * Gives the view a fresh id, so RelativeLayout rules can refer to it.
	 */
	public static void setViewId(View view) {
		if (Constants.API >= 17) {
			view.setId(View.generateViewId());
		} else {
			view.setId(Util.generateViewId());
		}
	}

	/**
	 * A null drawable removes the background.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setViewBackground(View view, Drawable drawable) {
		if (Constants.API >= 16) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Shows the stored image of that name; an unknown name clears the image.
	 */
	public static void setImageBitmap(ImageView imageView, DaoManager daoManager,
			String imageName) {
		imageView.setImageBitmap(decodeBitmapFromBase64(daoManager
				.getImageByName(imageName)));
	}

	/**
	 * The stored default avatar as the view's default and error image, decoded once for both.
	 */
	public static void setDefaultAvatar(CircularNetworkImageView imageView, DaoManager daoManager) {
		Bitmap avatar = decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png"));
		imageView.setDefaultImageResId(avatar);
		imageView.setErrorImageResId(avatar);
	}

	/**
	 * Returns null for a null string (an image name that is not stored).
	 */
	public static Bitmap decodeBitmapFromBase64(String base64) {
		if (base64 == null) {
			return null;
		}
		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Plain colour background that switches to pressedColor while pressed.
	 */
	public static Drawable createButtonColorSelector(Context context,
			int pressedColor, int normalColor) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(pressedColor));
		selector.addState(new int[] {}, new ColorDrawable(normalColor));
		return selector;
	}

	/**
	 * The stored image must be an aapt-compiled .9.png, so that it carries its nine-patch chunk.
	 */
	public static void setViewBackgroundNinePatch(Context context, View view,
			DaoManager daoManager, String imageName) {
		Bitmap bitmap = decodeBitmapFromBase64(daoManager.getImageByName(imageName));
		if (bitmap == null) {
			setViewBackground(view, null);
			return;
		}
		setViewBackground(view, new NinePatchDrawable(context.getResources(), bitmap,
				bitmap.getNinePatchChunk(), new Rect(), null));
	}

	/**
	 * Puts the stored image at the left of the text.
	 */
	public static void setCompoundDrawablesLeft(Context context, TextView textView,
			DaoManager daoManager, String imageName) {
		Drawable left = new BitmapDrawable(context.getResources(),
				decodeBitmapFromBase64(daoManager.getImageByName(imageName)));
		textView.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
	}
}
