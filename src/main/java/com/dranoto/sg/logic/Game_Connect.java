/*
 * Fronts the game's networking for the canvas: one GameParser is shared by an HTTP manager and a
 * socket manager. Requests go through sendSanguo, which may switch state without sending or be
 * refused by a pending network prompt before being handed to the HTTP manager. isAct reports the
 * canvas' gameout flag, which keeps the socket reader's loop alive.
 */
package com.dranoto.sg.logic;

import com.dranoto.sg.util.HttpConnectManager;
import com.dranoto.sg.util.SocketConnectManager;

public class Game_Connect {

	public int now_content_type = 0;
	public long time_jm 		= 0;
	public long time_net 		= 0;
	public long time_jx 		= 0;
	public long time_jx2 		= 0;


	public HttpConnectManager hcm;
	public SocketConnectManager scm;

	public Game_Canvas game_canvas;
	private GameParser parser;
	private String new_debug_code = "";

	public Game_Connect(Game_Canvas sc){
		this.game_canvas = sc;

		parser = new GameParser(sc);

		hcm = new HttpConnectManager(this, parser);
		// The socket manager starts its reading thread in its constructor, so parser and hcm must
		// already exist here.
		scm = new SocketConnectManager(this, parser, hcm);

	}


	//---------------------------------------------------------------------------------------------------
	public void add_download_file(String filename){
		// Once five or more names are queued, further names are dropped without notice.
		if(hcm.dl_File_list.size() < 5){
			hcm.dl_File_list.put(filename, filename);
		}
	}

	//---------------------------------------------------------------------------------------------------
	public int sendSanguo(int act_id,String UserName, int p1, int p2, int p3, int p4, int p5, String ps1, String ps2, String ps3,int need_wait)
	{

		int rst = 0;
		//强制退出指令：不发送请求，直接切回初始状态
		if(act_id == 9090){
			game_canvas.isPause = true;
			game_canvas.sg.change_GameState(0);
			game_canvas.isPause = false;
			return rst;
		}else if(act_id == 9091){
			game_canvas.isPause = true;
			game_canvas.sg.change_GameState(0);
			game_canvas.isPause = false;
			return rst;
		}
		//显示联网确认提示时，只允许与提示相符的请求
		if( game_canvas.sg.sg_game_state == 1 && game_canvas.sg.sg_helpmsg_type == 2){
			if(game_canvas.sg.sg_helpmsg_act_id != 0){
				// A zero act id in the prompt lets every request through; otherwise p1 to p3 must
				// each match unless the prompt's value is zero or less, e.g. prompt p1=5, p2=0
				// accepts p1=5 with any p2.
				if(act_id == game_canvas.sg.sg_helpmsg_act_id
						&& (p1==game_canvas.sg.sg_helpmsg_p1 || game_canvas.sg.sg_helpmsg_p1 <= 0)
						&& (p2==game_canvas.sg.sg_helpmsg_p2 || game_canvas.sg.sg_helpmsg_p2 <= 0)
						&& (p3==game_canvas.sg.sg_helpmsg_p3 || game_canvas.sg.sg_helpmsg_p3 <= 0)){
					//允许请求
				}else{
					//不允许请求
					game_canvas.sg.sg_helpmsg_warring = 10;
					return 0;
				}
			}
		}

		// The wait flag is only set here, never cleared, so need_wait 0 leaves an earlier wait in
		// place; the socket reader and the timeout thread clear it.
		if(need_wait != 0){
			game_canvas.sg.sg_net_wait = (need_wait != 0);
		}
		rst = hcm.sendSanguo(act_id, UserName, p1, p2, p3, p4, p5, ps1, ps2, ps3);

		return rst;
	}



	public boolean isAct(){
		return (!game_canvas.gameout);
	}



	//---------------------------------------------------------------------------------------------------
	public int getHCM_State1(){
		if(hcm != null){
			return hcm.cc;
		}
		return 0;
	}

	public int getHCM_State2(){
		if(hcm != null){
			return hcm.cc2;
		}
		return 0;
	}


}
