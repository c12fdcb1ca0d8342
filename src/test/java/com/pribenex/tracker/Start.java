package com.pribenex.tracker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start: `mvn -q test-compile exec:exec`. Starts the stand-ins of stubs/, launches the
 * launcher activity (LoadActivity) under Robolectric with the host's part done by {@link Host},
 * waits for the screen it ends on, prints that screen's view tree and writes target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		try (StandIns standIns = new StandIns()) {
			standIns.tracker("CT0001");
			Host host = new Host();
			host.launch(LoadActivity.class);
			host.waitFor(LoginActivity.class, 20000);
			host.pump(500);
			System.out.println(host.dump());
			File png = new File("target/start/screen.png");
			host.png(png);
			System.out.println("Screen written to " + png.getPath());
			host.close();
		}
	}
}
