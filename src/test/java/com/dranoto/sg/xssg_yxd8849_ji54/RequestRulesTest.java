/*
 * Checks the rules sendSanguo keeps around a request: acts that need no server, prompt gating, the
 * error count, the switch to the proxy, and the request timeout.
 */
package com.dranoto.sg.xssg_yxd8849_ji54;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranoto.sg.logic.Sanguo_Game;
import com.dranoto.sg.logic.Sanguo_h;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RequestRulesTest extends GameTest {

	@Test
	public void forcedExitSendsNothingAndGoesBackToTheStart() {
		// Acts 9090 and 9091 go straight back to state 0 without a request, checked right after
		// the call with no server running.
		for (int act : new int[] { 9090, 9091 }) {
			sg.change_GameState(1);
			gc.sendSanguo(act, "", 0, 0, 0, 0, 0, "", "", "", 1);
			assertEquals(0, sg.sg_game_state);
		}
		assertFalse(sg.sg_net_wait);
	}

	@Test
	public void promptLetsOnlyTheMatchingRequestThrough() throws Exception {
		startStub("stubs/dl_file", true);
		logon("guanyu"); // a first logon prompts for act 7 with p1 1
		for (int[] act_p1 : new int[][] { { 8, 1 }, { 7, 2 } }) {
			// Resetting first means a 10 after the call proves this request set it. Neither act 8
			// nor act 7 with p1 2 matches the prompt, so no request is left waiting.
			sg.sg_helpmsg_warring = 0;
			gc.sendSanguo(act_p1[0], "", act_p1[1], 0, 0, 0, 0, "", "", "", 1);
			assertEquals(10, sg.sg_helpmsg_warring);
			assertFalse(sg.sg_net_wait);
		}
	}

	@Test
	public void failedRequestsShowTimeoutThenErrorAndGoBackToTheStart() throws Exception {
		// The port is freed at once, so every connection to it is refused.
		Sanguo_Game.net_SMOD_dst_URL_tmp = "http://127.0.0.1:" + freePort() + "/sanguo_main/sg";
		sg.change_GameState(1);
		for (int i = 1; i <= 3; i++) {
			int count = i;
			gc.sendSanguo(5, "", 0, 0, 0, 0, 0, "", "", "", 1);
			waitFor(() -> sg.sg_net_error_count == count);
			// The first two failures show the timeout message and the third shows the error
			// message, after which the game returns to state 0.
			assertEquals(i < 3 ? Sanguo_h.STR_NET_TEST_TIMEOUT : Sanguo_h.STR_NET_ERROR, sg.sg_msg);
		}
		waitFor(() -> sg.sg_game_state == 0);
	}

	@Test
	public void failureSwitchesToTheGatewayWhichIsSavedAndReadBack() throws Exception {
		startStub("stubs/dl_file", false);
		Sanguo_Game.changeConnectType = true;
		Sanguo_Game.net_SMOD_dst_URL_tmp = "http://127.0.0.1:" + freePort() + "/sanguo_main/sg";
		// This logon fails on the unreachable URL, and the failure turns the proxy on. The next
		// logon then goes through the proxy that startStub set, after which hasCON_Save must be
		// true.
		gc.sendSanguo(3, "", 0, 0, 0, 0, 0, "zhangfei", "", "", 1);
		waitFor(() -> Sanguo_Game.isUseProxy);
		logon("zhangfei");
		assertTrue(Sanguo_Game.hasCON_Save);
		Sanguo_Game.isUseProxy = false;
		app.destroy();
		// A relaunched game must read the saved proxy choice back from the database.
		launch();
		assertTrue(Sanguo_Game.isUseProxy);
	}

	@Test
	public void unansweredRequestIsCutAfterAbout30SecondsAlsoInAGameStartedAgain() throws Exception {
		// a first game whose request spans a tick of its timer, then ends: its timer must not cut in
		try (ServerSocket slow = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = slow.accept()) {
					Thread.sleep(1500);
					s.getOutputStream().write("HTTP/1.1 500 Busy\r\nContent-Length: 0\r\n\r\n".getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			Sanguo_Game.net_SMOD_dst_URL_tmp = "http://127.0.0.1:" + slow.getLocalPort() + "/sanguo_main/sg";
			gc.sendSanguo(5, "", 0, 0, 0, 0, 0, "", "", "", 1);
			waitFor(() -> gc.getHCM_State1() == 1);
		}
		app.destroy();
		Thread.sleep(1500);
		launch();
		// This socket is never accepted, so the request gets no reply and only the timeout can end
		// it, between 25 and 45 seconds after sending.
		try (ServerSocket silent = new ServerSocket(0)) {
			Sanguo_Game.net_SMOD_dst_URL_tmp = "http://127.0.0.1:" + silent.getLocalPort() + "/sanguo_main/sg";
			long start = System.currentTimeMillis();
			gc.sendSanguo(5, "", 0, 0, 0, 0, 0, "", "", "", 1);
			waitFor(() -> Sanguo_h.STR_NET_TEST_TIMEOUT.equals(sg.sg_msg), 45000);
			assertTrue(System.currentTimeMillis() - start > 25000);
		}
	}
}
