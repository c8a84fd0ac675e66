package com.torderio.android.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quanolor.android.host.Network;
import com.quanolor.android.host.StandIn;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A leaderboard list request goes out on the social API host with the token, language and
 * version in the query, and its JSON reply reaches the listener on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TordeRioWSTest {

	private static class SocialApi extends StandIn {
		StandIn.Request last;

		@Override
		public String[] hosts() {
			return new String[] { "social-api.example" };
		}

		@Override
		protected String answer(StandIn.Request request) {
			last = request;
			return "{\"status\":true,\"errorCode\":0,\"data\":{\"leaderboards\":[{\"leaderboardId\":\"1\",\"name\":\"Top\"}]}}";
		}
	}

	@Test
	public void sendsTheQueryAndDeliversTheReply() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SocialApi api = new SocialApi();
		Network.start();
		Network.add(api);
		TordeRioWS ws = TordeRioWS.getInstance().initialize(context);
		TordeRioPreferences.getInstance().init(context).saveAccessToken("token 1");

		final JSONObject[] reply = new JSONObject[1];
		ws.getListBoards("test", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				reply[0] = response;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				throw new AssertionError(error);
			}
		});
		for (int i = 0; i < 100 && reply[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertNotNull(reply[0]);
		assertEquals("Top", reply[0].getJSONObject("data").getJSONArray("leaderboards")
				.getJSONObject(0).getString("name"));
		assertEquals("GET", api.last.method);
		assertEquals("/leaderboard/list", api.last.path);
		assertEquals("token 1", api.last.params.get("access_token"));
		assertEquals("en", api.last.params.get("lang"));
		assertEquals("1.0", api.last.params.get("version"));
	}
}
