/*
 * Background reader for the game's socket: the constructor starts a thread that, while the canvas
 * is active, polls the reader shared through Sanguo_Game once every Connect_Sleep milliseconds. A
 * line is either a control word (socket_refuse, socket_max, socket_closed) that sets a flag, or a
 * Base64 payload that is decoded and passed to the shared parser. When the stream ends, the socket
 * and reader are closed and one of the HTTP manager's logon-out flags is set from the last control
 * word. While the HTTP manager is connecting, nothing is read.
 */
package com.dranoto.sg.util;

import android.util.Log;

import com.dranoto.android.Base64;
import com.dranoto.sg.logic.GameParser;
import com.dranoto.sg.logic.Game_Connect;
import com.dranoto.sg.logic.Sanguo_Game;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SocketConnectManager implements Runnable{

	Game_Connect gConnect;
	Thread thread;
	private GameParser parser;
	HttpConnectManager hcm;
	/**
	 * Read on every round, so a new value applies from the next sleep.
	 */
	public int Connect_Sleep = 1000;

	public SocketConnectManager(Game_Connect gc, GameParser parser,HttpConnectManager hcm){
		gConnect = gc;
		this.parser = parser;
		this.hcm = hcm;
		if (this.thread == null) {
			this.thread = new Thread(this);
		}
		// The thread was just created, so it always starts here, and run may begin before the
		// constructor finishes.
		if (!this.thread.isAlive()){
			this.thread.start();
		}
	}

	@Override
	public void run() {

		String ret_mess = null;
		boolean socket_refuse = false,  socket_max = false, socket_closed = false;
		while(gConnect.isAct()){
			try{
				// While changeConnectSocket is false, any open socket and reader are closed each
				// round, so nothing is read until that flag is true.
				if(!Sanguo_Game.changeConnectSocket){
					if (Sanguo_Game.connect_socket != null) {
						Log.d("sgnet", "A111");
						Sanguo_Game.connect_socket.close();
						Sanguo_Game.connect_socket = null;
						Log.d("sgnet", "A222");
					}
					if (Sanguo_Game.bf != null) {
						Log.d("sgnet", "A333");
						Sanguo_Game.bf.close();
						Sanguo_Game.bf = null;
						Log.d("sgnet", "A444");
					}
				}
				//socket不可读时本轮不处理；收到控制行后读到流结束（readLine 最多等待 socket 超时）
				boolean read_to_end = socket_refuse || socket_max || socket_closed;
				// Passes when the reader is missing, a control word is pending or data is ready;
				// the isConnecting case also passes, but both inner branches then do nothing.
				if(hcm.isConnecting || Sanguo_Game.bf == null || read_to_end || Sanguo_Game.bf.ready()){
					// ret_mess survives between rounds; the outer test ensures the else-if below
					// is only reached after this readLine ran and returned null, meaning the
					// stream ended.
					if(!hcm.isConnecting && Sanguo_Game.bf != null && (read_to_end || Sanguo_Game.bf.ready()) && (ret_mess = Sanguo_Game.bf.readLine()) != null){
						Log.d("sgnet"," ret_mess received ");
						if (ret_mess.equals("socket_refuse")) {
							socket_refuse = true;//服务器拒绝服务，需重登

						}else if (ret_mess.equals("socket_max")) {
							socket_max = true;

						}else if (ret_mess.equals("socket_closed")) {
							socket_closed = true;

						}else {
							// A payload resets all three control flags, so a control word only
							// matters if the stream ends before the next payload.
							gConnect.game_canvas.sg.sg_net_wait = false;
							socket_refuse=false;
							socket_max=false;
							socket_closed=false;
							hcm.need_logon_out_socket = hcm.need_logon_out_http = false;
							byte[] data = Base64.decode(ret_mess);
							// The config is saved once, on the first payload seen while
							// hasCON_Save is false.
							if(Sanguo_Game.hasCON_Save == false){
								gConnect.game_canvas.sg.save_config();
								Sanguo_Game.hasCON_Save = true;
							}
							parser.read(data);
						}

					}else if(!hcm.isConnecting && Sanguo_Game.bf != null && ret_mess == null){
						try {
							Log.d("sgnet","hcm.bf.readLine() == null");
							if (Sanguo_Game.connect_socket != null) {
								Sanguo_Game.connect_socket.close();
								Sanguo_Game.connect_socket = null;
								// Flags are consulted only while a socket is still open: after
								// socket_max then end of stream, need_logon_out_http becomes true
								// and both flags reset; socket_closed instead requests a socket
								// re-logon.
								if (socket_max || socket_refuse) {
									hcm.need_logon_out_http = true;
									socket_refuse=false;socket_max=false;
								}else if (socket_closed) {
									hcm.need_logon_out_socket = true;
									socket_closed=false;
								}
							}
							Sanguo_Game.bf.close();
							Sanguo_Game.bf = null;

						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			catch(SocketTimeoutException ee2){
				ee2.printStackTrace();
			}catch (SocketException ee3) {
				try {
					ee3.printStackTrace();
					if(ee3.getMessage() != null){
						Log.d("sgnet","SocketException="+ee3.getMessage());
						// Only a message containing "Bad file number" tears down the connection
						// and requests an HTTP re-logon; other socket errors are logged and the
						// next round retries.
						if (ee3.getMessage().indexOf("Bad file number") >= 0) {
								hcm.need_logon_out_http = true;
								if (Sanguo_Game.connect_socket != null) {
									Log.d("sgnet","111");
									Sanguo_Game.connect_socket.close();
									Sanguo_Game.connect_socket = null;
									Log.d("sgnet","222");
								}
								if (Sanguo_Game.bf != null) {
									Log.d("sgnet","333");
									Sanguo_Game.bf.close();
									Sanguo_Game.bf = null;
									Log.d("sgnet","444");
								}
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}catch(IOException e){
				e.printStackTrace();
				Log.d("sgnet","IOException" );
			}catch(Exception e){
				Log.d("sgnet","Exception="+e.getMessage() );
				e.printStackTrace();
			}
			try{
				// Every round, including ones that threw, sleeps so the loop cannot spin; the loop
				// ends only once isAct returns false.
				Thread.sleep(Connect_Sleep);
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}

	}

}
