package com.quanolor.android.host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README "Start"): plays the script named by the play.script property (relative to
 * play.root if not found as given) on the app, saving the screens under play.out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.class, Media.Camera.class, Media.Microphone.class, Media.Scanner.class, Media.Video.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Player {

	@Test
	public void play() throws Exception {
		File script = new File(System.getProperty("play.script"));
		if (!script.exists())
			script = new File(System.getProperty("play.root", "."), script.getPath());
		Play play = new Play(new File(System.getProperty("play.out", "target/play")));
		Media.install();
		play.start();
		play.play(Files.readAllLines(script.toPath()));
		play.stop();
	}
}
