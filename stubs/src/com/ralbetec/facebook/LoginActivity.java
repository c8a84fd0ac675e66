/*
 * Stands in for the Facebook SDK's login screen and the Facebook service behind it: it signs in
 * the one local user, granting the permissions the app asks for; a login that asks for none gets
 * the SDK's default set, public_profile and user_friends. Back cancels the login.
 */
package com.ralbetec.facebook;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginActivity extends Activity {

	static final String DEFAULT_AUDIENCE = "default_audience";
	static final String USER_ID = "100000000000001";
	static final String USER_NAME = "Local User";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> requested = getIntent().getStringArrayListExtra(Session.PERMISSIONS);
		Set<String> asked = new LinkedHashSet<String>();
		asked.add("public_profile");
		if (requested.isEmpty())
			asked.add("user_friends");
		asked.addAll(requested);
		final ArrayList<String> permissions = new ArrayList<String>(asked);
		String audience = getIntent().getStringExtra(DEFAULT_AUDIENCE);

		TextView text = new TextView(this);
		text.setText("The app asks for: " + TextUtils.join(", ", permissions)
				+ (audience != null ? "\nAudience of its posts: " + audience : ""));
		Button login = new Button(this);
		login.setText("Log in as " + USER_NAME);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The token starts with the user id, so the stand-in servers can tell whose it is.
				Intent data = new Intent()
						.putExtra(Session.TOKEN, USER_ID + "-" + UUID.randomUUID().toString().replace("-", ""))
						.putExtra(Session.USER_ID, USER_ID)
						.putExtra(Session.USER_NAME, USER_NAME)
						.putStringArrayListExtra(Session.PERMISSIONS, permissions);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(login);
		setContentView(layout);
	}
}
