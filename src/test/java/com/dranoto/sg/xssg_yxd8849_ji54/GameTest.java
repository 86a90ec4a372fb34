/*
 * Before each test this resets the game's statics and launches SanguoActivity under Robolectric,
 * keeping the canvas, its Sanguo_Game and its Game_Connect in fields. After each test it destroys
 * the activity and any server process. startStub runs stubs/GameServer.java as a separate process
 * and routes the app's HTTP to it. waitFor polls a condition against a deadline.
 */
package com.dranoto.sg.xssg_yxd8849_ji54;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dranoto.sg.logic.Game_Canvas;
import com.dranoto.sg.logic.Game_Connect;
import com.dranoto.sg.logic.Sanguo_Game;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does, and the stand-in server of stubs/ where a test asks for it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	ActivityController<SanguoActivity> app;
	Game_Canvas canvas;
	Sanguo_Game sg;
	Game_Connect gc;
	Process stub;
	int httpPort, socketPort;

	@Before
	public void startApp() {
		// the game's statics outlive a game in one JVM, as they do in one process
		Sanguo_Game.changeConnectSocket = Sanguo_Game.mustUseHttp = Sanguo_Game.changeConnectType = false;
		Sanguo_Game.isUseProxy = Sanguo_Game.hasCON_Save = false;
		Sanguo_Game.net_SMOD_dst_URL_tmp = null;
		Sanguo_Game.connect_socket = null;
		Sanguo_Game.bf = null;
		launch();
	}

	void launch() {
		// setup() takes the activity through create, start and resume, so the canvas and its
		// thread exist on return.
		app = Robolectric.buildActivity(SanguoActivity.class).setup();
		canvas = (Game_Canvas) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
		sg = canvas.sg;
		gc = canvas.game_connect;
	}

	@After
	public void stopApp() throws Exception {
		if (!app.get().isDestroyed())
			app.destroy();
		if (stub != null)
			stub.destroy();
		Thread.sleep(1500); // the game's threads end within a round
	}

	void startStub(String folder, boolean socket) throws Exception {
		httpPort = freePort();
		socketPort = socket ? freePort() : 0;
		// Runs the server file as a single-file source program with the running JVM's java, and
		// inheritIO puts its output in the test log. A socket port of 0 tells it not to listen for
		// sockets.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java",
				"" + httpPort, "" + socketPort, folder).inheritIO().start();
		// The app's HTTP connections go through the server as a proxy, so requests reach it
		// whatever host their URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + httpPort);
		waitFor(() -> listens(httpPort) && (!socket || listens(socketPort)));
	}

	void logon(String name) {
		gc.sendSanguo(3, "", 0, 0, 0, 0, 0, name, "", "", 1);
		waitFor(() -> sg.sg_game_state == 1);
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick an unused port, which is freed again on close so the server
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static boolean listens(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void waitFor(BooleanSupplier done) {
		waitFor(done, 20000);
	}

	static void waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			// Polls every 50 ms and fails with "timed out" once the deadline passes, which is
			// about 400 polls for the 20 s default.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
