/*
 * Checks that image files named in a logon reply are downloaded, kept in the record store their
 * prefix selects, and drawn.
 */
package com.dranoto.sg.xssg_yxd8849_ji54;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dranoto.sg.logic.Sanguo_Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DownloadTest extends GameTest {

	@Test
	public void newPlayersHeadIsDownloadedKeptAndDrawn() throws Exception {
		startStub("stubs/dl_file", false);
		logon("sunquan");
		waitFor(() -> sg.state_img.get("n_1.png") != null);
		// n_1.png is stored under sg_head because of its n_ prefix.
		assertNotNull(Sanguo_Game.open("sg_head").load("n_1.png"));
		List<Bitmap> drawn = new ArrayList<>();
		// View.draw calls onDraw, and this Canvas records each drawBitmap call instead of
		// painting, so the test sees exactly what was drawn.
		canvas.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn.add(bitmap);
			}
		});
		// The reply's state change cleared the images before the head was added, so the head is
		// the only bitmap drawn.
		assertEquals(List.of(sg.state_img.get("n_1.png")), drawn);
	}

	@Test
	public void eachPrefixIsKeptInItsStoreAndAMissingFileNowhere() throws Exception {
		Path folder = Files.createTempDirectory("dl_file");
		String[][] stores = { { "a_1.png", "sg_item" }, { "b_1.png", "sg_fight" }, { "nz_1.png", "sg_head" },
				{ "x_1.png", "sg_other" } };
		// Each file holds its own name as bytes, so a later load can be compared with the name.
		for (String[] file : stores)
			Files.write(folder.resolve(file[0]), file[0].getBytes());
		startStub(folder.toString(), false);
		logon("zhouyu"); // asks for n_1.png, which this host lacks
		for (String[] file : stores)
			gc.add_download_file(file[0]);
		waitFor(() -> gc.hcm.dl_File_list.isEmpty() && !gc.hcm.isConnecting);
		for (String[] file : stores)
			assertEquals(file[0], new String(Sanguo_Game.open(file[1]).load(file[0])));
		assertNull(Sanguo_Game.open("sg_head").load("n_1.png"));
	}
}
