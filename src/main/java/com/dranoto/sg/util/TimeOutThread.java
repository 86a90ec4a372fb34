/*
 * Countdown watchdog for HTTP requests: initTimeOutThread arms it with 30 and a connection, start
 * launches the thread, and each one-second tick lowers the count while armed. At zero it closes
 * the HTTP manager's connection and streams, shows a timeout box if the game is still waiting,
 * clears the wait and disarms; stop only disarms.
 */
package com.dranoto.sg.util;

import com.dranoto.sg.logic.Game_Connect;
import com.dranoto.sg.logic.Sanguo_h;

public class TimeOutThread implements Runnable {

	Thread thread;
	/**
	 * Static, so every instance shares one armed flag; volatile so this loop sees stop from other
	 * threads.
	 */
	public static volatile boolean running = false;
	boolean live = true;
	int time;

	Game_Connect gConnect;
	public TimeOutThread(){
		if (this.thread == null) {
			this.thread = new Thread(this);
		}
		running = false;
		time = 0;
	}
	public void initTimeOutThread(Game_Connect gconnect){
		time = 30;
		live = true;
		gConnect = gconnect;
		running = true;
	}

	public void start(){
		try {
			this.thread.start();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void stop() {
		running = false;
	}
	public void run() {
		try{
			while(live){
				//超时：关闭当前http连接和数据流
				if(running && time <= 0){
					try{
						if(gConnect.hcm.connect != null){
							gConnect.hcm.connect.disconnect();
							gConnect.hcm.connect = null;
						}
					}catch(Exception ee){
						ee.printStackTrace();
					}

					try{
						if(gConnect.hcm.dis != null){
							gConnect.hcm.dis.close();
							gConnect.hcm.dis = null;
						}
					}catch(Exception ee){
						ee.printStackTrace();
					}

					try{
						if(gConnect.hcm.dos != null){
							gConnect.hcm.dos.close();
							gConnect.hcm.dos = null;
						}
					}catch(Exception ee){
						ee.printStackTrace();
					}

					// An exception from here on is caught only outside the loop, which ends the
					// thread.
					if(gConnect.game_canvas.sg.sg_net_wait == true){
						gConnect.game_canvas.sg.show_MSG_Box(Sanguo_h.STR_NET_TEST_TIMEOUT);
					}
					gConnect.game_canvas.sg.sg_net_wait = false;
					running = false;
				}
				if(time >0 && running){
					time--;
				}
				try{
					Thread.sleep(1000);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception err){
			err.printStackTrace();
		}
	}
}
