/*
 * Checks how socket replies steer the game. A refused session or a socket_max reply turns it to
 * HTTP, while socket_closed keeps the socket. A dropped connection is replaced, and a refused one
 * counts as an error.
 */
package com.dranoto.sg.xssg_yxd8849_ji54;

import static org.junit.Assert.assertEquals;

import com.dranoto.sg.logic.Sanguo_Game;
import com.dranoto.sg.logic.Sanguo_h;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SocketControlTest extends GameTest {

	void sendTwiceAndExpectStart(boolean mustUseHttp) {
		// The first refusal only sets one of the need_logon_out flags, and the second request then
		// ends the game at state 0 with the error message.
		gc.sendSanguo(7, "", 1, 0, 0, 0, 0, "", "", "", 1);
		waitFor(() -> gc.hcm.need_logon_out_http || gc.hcm.need_logon_out_socket);
		gc.sendSanguo(7, "", 1, 0, 0, 0, 0, "", "", "", 1);
		waitFor(() -> sg.sg_game_state == 0);
		assertEquals(Sanguo_h.STR_NET_ERROR, sg.sg_msg);
		assertEquals(mustUseHttp, Sanguo_Game.mustUseHttp);
	}

	@Test
	public void staleSidIsRefusedAndTheGameTurnsToHttp() throws Exception {
		startStub("stubs/dl_file", true);
		logon("caocao");
		// This is a sid the server never handed out.
		sg.sg_sid = "stale";
		sendTwiceAndExpectStart(true);
	}

	@Test
	public void socketMaxTurnsToHttpAndSocketClosedStaysOnTheSocket() throws Exception {
		for (String line : new String[] { "socket_max", "socket_closed" }) {
			ServerSocket peer = new ServerSocket(0);
			new Thread(() -> {
				try (Socket s = peer.accept(); PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
					new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
					out.println(line);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			// Reset each round, since the socket_max round leaves it true.
			Sanguo_Game.mustUseHttp = false;
			Sanguo_Game.changeConnectSocket = true;
			Sanguo_Game.ConnectSocketIP = "127.0.0.1";
			Sanguo_Game.ConnectSocketPort = (char) peer.getLocalPort();
			Sanguo_Game.net_SMOD_dst_URL_tmp = "http://127.0.0.1:" + peer.getLocalPort() + "/sanguo_main/sg";
			sg.change_GameState(1);
			sendTwiceAndExpectStart(line.equals("socket_max"));
			peer.close();
		}
	}

	@Test
	public void lostConnectionIsReplacedAndARefusedOneIsShownAsAnError() throws Exception {
		ServerSocket peer = new ServerSocket(0);
		// Accept fails after 20 s instead of hanging if the app never connects.
		peer.setSoTimeout(20000);
		Sanguo_Game.changeConnectSocket = true;
		Sanguo_Game.ConnectSocketIP = "127.0.0.1";
		Sanguo_Game.ConnectSocketPort = (char) peer.getLocalPort();
		// the socket's own host, so that the socket is kept from one request to the next
		Sanguo_Game.net_SMOD_dst_URL_tmp = "http://127.0.0.1/sanguo_main/sg";
		// Each of the two requests needs a fresh accept, so after the first connection is dropped
		// the second request must open a new one.
		for (int i = 0; i < 2; i++) {
			gc.sendSanguo(5, "", 0, 0, 0, 0, 0, "", "", "", 1);
			try (Socket s = peer.accept()) {
				new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				s.getOutputStream().write("AAA=\n".getBytes()); // a reply that ends at once
				waitFor(() -> !sg.sg_net_wait);
				// A linger time of 0 makes close reset the connection instead of ending it
				// normally.
				s.setSoLinger(true, 0); // the server drops the connection
			}
		}
		peer.close();
		gc.sendSanguo(5, "", 0, 0, 0, 0, 0, "", "", "", 1);
		waitFor(() -> !sg.sg_net_wait);
		assertEquals(Sanguo_h.STR_NET_TEST_TIMEOUT, sg.sg_msg);
		// Only the refused third request counts, not the two answered ones.
		assertEquals(1, sg.sg_net_error_count);
	}
}
