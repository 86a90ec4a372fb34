/*
 * Holds one game's state, and in statics shared by every instance in the process, the connection
 * settings and the record database. The constructor opens the database and reads back the proxy
 * choice that save_config writes. Images for the current state are loaded from record stores by
 * file name, fall back to a download through Game_Connect, and are dropped by change_GameState.
 */
package com.dranoto.sg.logic;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dranoto.sg.util.RmsDb;
import com.dranoto.sg.xssg_yxd8849_ji54.BuildConfig;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;

public class Sanguo_Game {

	public static String net_SMOD_dst_URL = "http://sg.sample-game.example/sanguo_main/sg";
	public static String net_SMOD_dst_URL_tmp = null;
	public static String net_download_URL = "http://dl.sample-game.example/sanguo_main/dl_file/";

	public static boolean changeConnectSocket = false;
	public static boolean mustUseHttp = false;
	public static boolean changeConnectType = false;
	public static boolean isUseProxy = false;
	public static boolean hasCON_Save = false;
	public static String err = "";

	public static String ConnectSocketIP = null;
	public static char ConnectSocketPort = 0;
	public static Socket connect_socket = null;
	public static DataInputStream socket_dis = null;
	public static PrintWriter writer_socket = null;
	public static BufferedReader bf = null;

	/**
	 * Each new Sanguo_Game replaces this, and open always uses the latest one.
	 */
	private static SQLiteDatabase rms_db;

	public int sg_game_state = 0;
	public int sg_game_need_to_main = 0;
	public boolean sg_net_wait = false;
	public int sg_net_error_count = 0;
	public boolean sg_gn_need_fl = false;
	public String sg_msg = null;

	public int sg_user_id = 0;
	public String sg_sid = null;

	public int sg_helpmsg_type = 0;
	public int sg_helpmsg_act_id = 0;
	public int sg_helpmsg_p1 = 0;
	public int sg_helpmsg_p2 = 0;
	public int sg_helpmsg_p3 = 0;
	public int sg_helpmsg_warring = 0;

	// the images that the current state shows, by file name; null until loaded
	public HashMap<String, Bitmap> state_img = new HashMap<String, Bitmap>();

	Game_Canvas game_canvas;

	public Sanguo_Game(Game_Canvas gc){
		game_canvas = gc;
		rms_db = gc.getContext().openOrCreateDatabase("sg_rms.db", 0, null);
		byte[] con = open("sg_config").load("con");
		if(con != null){
			// Only the first byte is read, and 1 means the proxy is used; any saved record sets
			// hasCON_Save.
			isUseProxy = (con[0] == 1);
			hasCON_Save = true;
		}
	}

	public static RmsDb open(String name){
		return new RmsDb(rms_db, name);
	}

	public static String get_rms_table(String filename){
		String rms_table = "sg_other";
		// Picks the store by the first two characters: a_1.png gives sg_item, nz_1.png gives
		// sg_head (nz is not n_, hence the startsWith) and x_1.png gives sg_other. A name shorter
		// than two characters throws StringIndexOutOfBoundsException.
		String h_str = filename.substring(0, 2);
		if (h_str.equals("a_") || h_str.equals("i_"))
			rms_table = "sg_item";
		else if (h_str.equals("b_") || h_str.equals("h_")
				|| h_str.equals("f_"))
			rms_table = "sg_fight";
		else if (h_str.equals("n_") || filename.startsWith("nz_"))
			rms_table = "sg_head";
		return rms_table;
	}

	public static void debug_print(String s){
		if(BuildConfig.DEBUG){
			Log.d("sg", s);
		}
	}

	public synchronized void change_GameState(int state){
		sg_game_state = state;
		state_img.clear();
	}

	public void show_MSG_Box(String msg){
		sg_msg = msg;
	}

	public void save_config(){
		open("sg_config").save("con", new byte[]{(byte) (isUseProxy ? 1 : 0)});
	}

	public synchronized void add_img_By_state(String filename){
		// Putting null marks the file as wanted, and it also resets a file already loaded under
		// that name.
		state_img.put(filename, null);
		// This reloads every entry that is still null, not only this one, and it queues the
		// download if the store lacks the file or its bytes do not decode.
		reload_img_By_state();
		if(state_img.get(filename) == null){
			game_canvas.game_connect.add_download_file(filename);
		}
	}

	public synchronized void reload_img_By_state(){
		// Replacing the values of existing keys is not a structural change, so the iteration
		// survives the puts.
		for(String filename : state_img.keySet()){
			if(state_img.get(filename) == null){
				byte[] data = open(get_rms_table(filename)).load(filename);
				if(data != null){
					state_img.put(filename, BitmapFactory.decodeByteArray(data, 0, data.length));
				}
			}
		}
	}
}
