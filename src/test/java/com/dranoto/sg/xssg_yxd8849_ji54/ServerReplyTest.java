/*
 * Checks that a logon reply sets the user, session, area and prompt fields, and that the prompted
 * request then goes over the socket. Also checks that an unknown session gets one retry and then
 * an error, with nothing applied.
 */
package com.dranoto.sg.xssg_yxd8849_ji54;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dranoto.sg.logic.Sanguo_Game;
import com.dranoto.sg.logic.Sanguo_h;
import com.dranoto.sg.util.Util;

import org.junit.Test;

public class ServerReplyTest extends GameTest {

	@Test
	public void logonOverHttpThenReplyOverTheSocket() throws Exception {
		startStub("stubs/dl_file", true);
		logon("liubei");
		assertEquals(1, sg.sg_user_id);
		// The session id has the 36-character form of a UUID string.
		assertEquals(36, sg.sg_sid.length());
		assertFalse(Util.encrypt_userid.isEmpty());
		assertEquals("http://127.0.0.1:" + httpPort + "/sanguo_main/sg", Sanguo_Game.net_SMOD_dst_URL_tmp);
		assertTrue(Sanguo_Game.changeConnectSocket);
		assertEquals("127.0.0.1", Sanguo_Game.ConnectSocketIP);
		assertEquals(socketPort, Sanguo_Game.ConnectSocketPort);
		assertEquals(2, sg.sg_helpmsg_type);

		// Act 7 with p1 1 is the prompted request, and its reply clears the prompt type.
		gc.sendSanguo(7, "", 1, 0, 0, 0, 0, "", "", "", 1);
		waitFor(() -> sg.sg_helpmsg_type == 0);
		assertNotNull(Sanguo_Game.connect_socket);
	}

	@Test
	public void xmlPageIsTriedOnceMoreThenShownAsAnErrorAndAppliesNothing() throws Exception {
		startStub("stubs/dl_file", true);
		gc.sendSanguo(5, "", 0, 0, 0, 0, 0, "", "", "", 1);
		waitFor(() -> Sanguo_h.STR_NET_TEST_TIMEOUT.equals(sg.sg_msg));
		assertEquals(2, gc.getHCM_State1());
		assertFalse(sg.sg_net_wait);
		assertFalse(Sanguo_Game.hasCON_Save);
		assertNotEquals("OK!", Sanguo_Game.err);
		assertEquals(0, sg.sg_game_state);
	}
}
