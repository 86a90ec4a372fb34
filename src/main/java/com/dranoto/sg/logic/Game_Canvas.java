/*
 * The constructor builds Sanguo_Game and Game_Connect and starts a thread. Every 100 ms while not
 * paused, that thread handles a pending return to state 0 and asks for a redraw, and it stops once
 * gameout is set.
 */
package com.dranoto.sg.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class Game_Canvas extends View implements Runnable {

	public Sanguo_Game sg;
	public Game_Connect game_connect;
	public boolean isPause = false;
	public boolean gameout = false;
	private Paint paint = new Paint();

	public Game_Canvas(Context context){
		super(context);
		paint.setColor(Color.WHITE);
		paint.setTextSize(24);
		sg = new Sanguo_Game(this);
		game_connect = new Game_Connect(this);
		new Thread(this).start();
	}

	@Override
	public void run(){
		while(!gameout){
			if(!isPause){
				if(sg.sg_game_need_to_main == 1){
					sg.sg_game_need_to_main = 0;
					sg.change_GameState(0);
				}
				postInvalidate();
			}
			try{
				Thread.sleep(100);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas){
		// Locking sg keeps add_img_By_state and change_GameState, which synchronize on the same
		// object, from changing the map mid-iteration. Images are laid out left to right, so
		// widths 100 and 60 go at x 0 and 100.
		synchronized(sg){
			int x = 0;
			for(Bitmap img : sg.state_img.values()){
				if(img != null){
					canvas.drawBitmap(img, x, 0, null);
					x += img.getWidth();
				}
			}
		}
		if(sg.sg_msg != null){
			canvas.drawText(sg.sg_msg, 10, getHeight() / 2, paint);
		}
	}
}
