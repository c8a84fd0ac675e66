/*
 * Sets every field of a session, writes it with createJsonStringFromUser and reads the string back
 * with parseLogin. Each field must come back unchanged. The far-off expiry must not count as
 * expired, and a reply whose status is false must parse to null.
 */
package com.ralbetec.gamesdk.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralbetec.gamesdk.model.RalbetecSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The session file written by createJsonStringFromUser reads back through parseLogin.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

	@Test
	public void sessionFileRoundTripsThroughParseLogin() throws Exception {
		RalbetecSession session = new RalbetecSession();
		session.accessToken = "token-1";
		session.refreshToken = "refresh-1";
		session.expireDate = "2099-01-31 23:59:59";
		session.userId = "42";
		session.username = "player";
		session.email = "player@example.org";
		session.loginType = "quick";
		// Set to true so that a field which was not written would show up as the default false.
		session.shouldUpdatePassword = true;

		RalbetecSession read = JsonUtil.parseLogin(new JSONObject(JsonUtil.createJsonStringFromUser(session)));

		assertEquals("token-1", read.accessToken);
		assertEquals("refresh-1", read.refreshToken);
		assertEquals("2099-01-31 23:59:59", read.expireDate);
		assertEquals("42", read.userId);
		assertEquals("player", read.username);
		assertEquals("player@example.org", read.email);
		assertEquals("quick", read.loginType);
		assertTrue(read.shouldUpdatePassword);
		assertFalse(Util.checkExpired(read.expireDate));
		// parseLogin yields null for a failed login reply.
		assertNull(JsonUtil.parseLogin(new JSONObject("{\"status\":false,\"error_code\":1}")));
	}
}
