/*
 * Checks that the package's launcher intent opens SanguoActivity, and that Game_Connect's isAct is
 * true while the activity lives and false after destroy.
 */
package com.dranoto.sg.xssg_yxd8849_ji54;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTest {

	@Test
	public void launcherStartsTheGameAndDestroyEndsIt() {
		assertEquals("com.dranoto.sg.xssg_yxd8849_ji54", app.get().getPackageName());
		assertEquals(SanguoActivity.class.getName(), app.get().getPackageManager()
				.getLaunchIntentForPackage("com.dranoto.sg.xssg_yxd8849_ji54").getComponent().getClassName());
		assertTrue(gc.isAct());
		app.destroy();
		assertFalse(gc.isAct());
	}
}
