package com.quanolor.android;

import static org.junit.Assert.assertTrue;

import com.quanolor.android.host.Engine;
import com.quanolor.android.host.Play;

import java.io.File;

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
		assertTrue(new File("target/start/01.png").length() > 0);
		play.stop();
	}
}
