/*
 * Describes one hotspot menu button by its type, state and icon bitmap. The constructor sets the
 * state to Normal and decodes an image for the type; DaoManager returns that image as a base64
 * string, looked up by file name. All three fields are public, so callers read and change them
 * directly.
 */
package com.torderio.android.core.aaa;

import android.content.Context;
import android.graphics.Bitmap;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.ResourceUtil;

public class OCHotspotButton {

	public enum ButtonState {
		Normal, Disable, Highlight
	}

	public enum ButtonType {
		HOME, CHAT, LEADERBOARD, SUPPORT
	}

	public Bitmap bitmap;
	public ButtonType type;
	public ButtonState state;

	private DaoManager daoManager;

	public OCHotspotButton(Context context, ButtonType type) {
		this.type = type;
		state = ButtonState.Normal;
		daoManager = DaoManager.getInstance(context);

		// Each of the four types has its own image name; the default branch leaves the bitmap
		// null.
		switch (type) {
			case HOME:
				bitmap = ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("ic_sdk_button_user.png"));
				break;
			case CHAT:
				bitmap = ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("ic_sdk_button_chat.png"));
				break;
			case LEADERBOARD:
				bitmap = ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("ic_sdk_button_lb.png"));
				break;
			case SUPPORT:
				bitmap = ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("ic_sdk_button_support.png"));
				break;
			default:
				break;
		}
	}
}
