/*
 * Holds a signed-in user's tokens, expiry, identity and login type, plus a flag saying the
 * password should be updated, and passes them through a Parcel. The Parcel constructor is private,
 * and in this class only CREATOR calls it. getTordeRioUser turns a subset of the fields into a
 * JSON string.
 */
package com.ralbetec.gamesdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RalbetecSession implements Parcelable {
	public String accessToken;
	public String refreshToken;
	public String expireDate;
	public String userId;
	public String username;
	public String email;
	public String loginType;
	public boolean shouldUpdatePassword;

	public RalbetecSession() {
	}

	private RalbetecSession(Parcel in) {
		accessToken = in.readString();
		refreshToken = in.readString();
		expireDate = in.readString();
		userId = in.readString();
		username = in.readString();
		email = in.readString();
		loginType = in.readString();
		shouldUpdatePassword = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(accessToken);
		dest.writeString(refreshToken);
		dest.writeString(expireDate);
		dest.writeString(userId);
		dest.writeString(username);
		dest.writeString(email);
		dest.writeString(loginType);
		dest.writeByte((byte) (shouldUpdatePassword ? 1: 0));
	}

	@Override
	public String toString() {
		// Returns just the username, which is null when none is set.
		return username;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public RalbetecSession createFromParcel(Parcel in) {
			return new RalbetecSession(in);
		}

		public RalbetecSession[] newArray(int size) {
			return new RalbetecSession[size];
		}
	};

	/**
	 * Builds the user JSON for the TordeRio integration; null fields are dropped by JSONObject.put,
	 * and "" is returned if building fails.
	 */
	public String getTordeRioUser() {
		String tordeRioUser = "";
		// Only the access token, email, update flag and username go into the JSON. The refresh
		// token, expiry, user id and login type are left out.
		JSONObject userJS = new JSONObject();
		try {
			userJS.put("access_token", accessToken);
			userJS.put("email", email);
			userJS.put("require_update_password", shouldUpdatePassword);
			userJS.put("username", username);
			
			tordeRioUser = userJS.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tordeRioUser;
	}
}
