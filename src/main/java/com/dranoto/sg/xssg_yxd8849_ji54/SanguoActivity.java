/*
 * Starts the game by putting the device's ANDROID_ID in Util.imei before the canvas is built. The
 * canvas constructor starts the game thread, and the canvas becomes the content view. onDestroy
 * sets gameout so that thread's loop ends.
 */
package com.dranoto.sg.xssg_yxd8849_ji54;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.dranoto.sg.logic.Game_Canvas;
import com.dranoto.sg.util.Util;

public class SanguoActivity extends Activity {

	Game_Canvas game_canvas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		game_canvas = new Game_Canvas(this);
		setContentView(game_canvas);
	}

	@Override
	protected void onDestroy() {
		game_canvas.gameout = true;
		super.onDestroy();
	}
}
