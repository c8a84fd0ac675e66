/*
 * A composite button built as a RelativeLayout that stacks an icon, whose image is looked up by
 * file name through DaoManager, under a small red circular badge pinned to the icon's right edge.
 * The badge starts hidden; showBadge shows a count for positive numbers and hides it otherwise,
 * while hideBadge hides it but keeps its layout space.
 */
package com.torderio.android.core.aaa;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;

public class OCButton extends RelativeLayout {

	private ImageView imgTordeRio;
	private Button btnBadge;

	private DaoManager daoManager;

	public OCButton(final Context context) {
		super(context);

		daoManager = DaoManager.getInstance(context);

		// TordeRio Button
		imgTordeRio = new ImageView(context);
		ResourceUtil.setViewId(imgTordeRio);
		ResourceUtil.setImageBitmap(imgTordeRio, daoManager, "com_torderio_sdk_button.png");
		// The icon is a square sized by OCHotspot.SPOT_SIZE, so it matches that class's hotspot
		// size.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(OCHotspot.SPOT_SIZE, OCHotspot.SPOT_SIZE);
		imgTordeRio.setLayoutParams(lp);
		addView(imgTordeRio);

		// Badge
		ShapeDrawable cir = new ShapeDrawable(new OvalShape());
		cir.getPaint().setColor(Color.parseColor("#ff0000"));

		btnBadge = new Button(context);
		ResourceUtil.setViewId(btnBadge);
		ResourceUtil.setViewBackground(btnBadge, cir);
		// The badge is 20dp square, converted to pixels so it looks the same size on screens of
		// any density.
		RelativeLayout.LayoutParams lpBtn = new RelativeLayout.LayoutParams(DeviceUtil.convertDpToPixel(context, 20.0F), DeviceUtil.convertDpToPixel(context, 20.0F));

		// Needs the id given to imgTordeRio above; without it the rule has no anchor and the badge
		// would not line up with the icon's right edge.
		lpBtn.addRule(RelativeLayout.ALIGN_RIGHT, imgTordeRio.getId());

		btnBadge.setPadding(0, 0, 0, 0);
		btnBadge.setGravity(Gravity.CENTER);
		btnBadge.setLayoutParams(lpBtn);
		btnBadge.setTextColor(Color.WHITE);
		btnBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		btnBadge.setClickable(false);
		// The badge starts GONE, so nothing shows until showBadge gets a positive count.
		btnBadge.setVisibility(View.GONE);

		addView(btnBadge);
	}

	public void showBadge(int number) {
		if (number > 0) {
			btnBadge.setVisibility(View.VISIBLE);
			// Counts above 99 are capped: 150 shows "99+", while 99 shows "99".
			if (number > 99) {
				btnBadge.setText("99+");
			} else {
				btnBadge.setText(String.valueOf(number));
			}
		} else {
			// Zero or negative counts use GONE, so the badge takes no layout space.
			btnBadge.setVisibility(View.GONE);
		}
	}

	public void hideBadge() {
		// INVISIBLE, unlike the GONE used by showBadge, keeps the badge's space in the layout.
		btnBadge.setVisibility(View.INVISIBLE);
	}
}
