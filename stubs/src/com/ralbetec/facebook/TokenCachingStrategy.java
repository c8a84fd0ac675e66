/*
 * Stands in for the Facebook SDK (3.x): where a Session keeps its token between runs of the app
 * (the SDK's default, shared preferences).
 */
package com.ralbetec.facebook;

import java.util.ArrayList;
import java.util.Arrays;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

public class TokenCachingStrategy {

	private final SharedPreferences cache;

	public TokenCachingStrategy(Context context) {
		cache = context.getSharedPreferences("com.ralbetec.facebook.TokenCachingStrategy", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the cached token with its permissions and user (the keys of Session.tokenInfo), or
	 * null when none is cached.
	 */
	Bundle load() {
		if (!cache.contains(Session.TOKEN)) {
			return null;
		}
		Bundle tokenInfo = new Bundle();
		tokenInfo.putString(Session.TOKEN, cache.getString(Session.TOKEN, null));
		tokenInfo.putString(Session.USER_ID, cache.getString(Session.USER_ID, null));
		tokenInfo.putString(Session.USER_NAME, cache.getString(Session.USER_NAME, null));
		tokenInfo.putStringArrayList(Session.PERMISSIONS, new ArrayList<String>(
				Arrays.asList(TextUtils.split(cache.getString(Session.PERMISSIONS, ""), ","))));
		return tokenInfo;
	}

	void save(Bundle tokenInfo) {
		cache.edit()
				.putString(Session.TOKEN, tokenInfo.getString(Session.TOKEN))
				.putString(Session.USER_ID, tokenInfo.getString(Session.USER_ID))
				.putString(Session.USER_NAME, tokenInfo.getString(Session.USER_NAME))
				.putString(Session.PERMISSIONS, TextUtils.join(",", tokenInfo.getStringArrayList(Session.PERMISSIONS)))
				.commit();
	}

	void clear() {
		cache.edit().clear().commit();
	}
}
