/*
 * Two tests check that MyActivity starts and that the SDK init call with a config address, key and
 * secret reports a successful init to Lua. The second test swaps in a GameApi whose /client/track
 * reply has no location in its data, and init must still succeed. That test keeps the registered
 * GameApi and puts it back in a finally block, along with stopping the session, so a failure does
 * not leave the altered answer in place.
 */
package com.quanolor.android;

import static org.junit.Assert.assertTrue;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.GameApi;
import com.quanolor.android.host.Network;
import com.quanolor.android.host.Play;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: MyActivity starts and the game's init call comes back to Lua as the init event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void initReachesLua() throws Exception {
		Play play = new Play(new File("target/start"));
		play.start();
		play.line("RalbetecGameSDK_Init(\"https://api.example/config.json\",\"k\",\"sk\")");
		assertTrue(Engine.received.contains("gGameInstance.bridge_RalbetecGameSDK_Event {action=init,status=success}"));
		// The session must leave a non-empty 01.png in its own directory.
		assertTrue(new File("target/start/01.png").length() > 0);
		play.stop();
	}

	@Test
	public void initGoesOnWhenTheTrackingReplyLacksTheLocation() throws Exception {
		GameApi api = Network.get(GameApi.class);
		Play play = new Play(new File("target/start-track"));
		play.start();
		Network.add(new GameApi() {
			@Override
			protected String answer(Request request) throws Exception {
				String reply = super.answer(request);
				if (!request.path.equals("/client/track"))
					return reply;
				// Only the track reply is changed: its data object loses the location key, and
				// everything else passes through unchanged.
				JSONObject json = new JSONObject(reply);
				json.getJSONObject("data").remove("location");
				return json.toString();
			}
		});
		try {
			play.line("RalbetecGameSDK_Init(\"https://api.example/config.json\",\"k\",\"sk\")");
			assertTrue(Engine.received.contains("gGameInstance.bridge_RalbetecGameSDK_Event {action=init,status=success}"));
		} finally {
			Network.add(api);
			play.stop();
		}
	}
}
