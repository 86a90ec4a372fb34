/*
 * Walks a reply as big-endian DataInputStream records, each a short tag followed by that tag's
 * fields. Every field goes straight into the canvas's Sanguo_Game, the Sanguo_Game statics or Util
 * as it is read, so records read before a failure stay applied. Records carry no length, so the
 * reader must know each tag's exact field list.
 */
package com.dranoto.sg.logic;

import com.dranoto.sg.bean.Arealist_Item;
import com.dranoto.sg.util.Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Applies a server reply: records of a short tag and its fields, up to tag 0 or the end of the data.
 */
public class GameParser {

	private Game_Canvas game_canvas;

	public GameParser(Game_Canvas gc){
		game_canvas = gc;
	}

	public void read(byte[] data){
		Sanguo_Game sg = game_canvas.sg;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try{
			// A tag other than 1 to 4 reads no fields, so its fields are then read as the next
			// tags.
			for(short tag = in.readShort(); tag != 0; tag = in.readShort()){
				if(tag == 1){
					sg.sg_user_id = in.readInt();
					sg.sg_sid = in.readUTF();
					Util.encrypt_userid = in.readUTF();
					sg.change_GameState(1);
				}else if(tag == 2){
					Arealist_Item area = new Arealist_Item();
					area.id = in.readShort();
					area.style = in.readShort();
					area.state = in.readShort();
					area.name = new byte[in.readShort()];
					in.readFully(area.name);
					area.descr = new byte[in.readShort()];
					in.readFully(area.descr);
					area.smod_url = in.readUTF();
					area.r = in.readShort();
					area.g = in.readShort();
					area.b = in.readShort();
					area.socket_enabled = in.readShort();
					area.socket_port = in.readShort();
					area.socket_ip = in.readUTF();
					Sanguo_Game.net_SMOD_dst_URL_tmp = area.smod_url;
					Sanguo_Game.changeConnectSocket = (area.socket_enabled != 0);
					Sanguo_Game.ConnectSocketIP = area.socket_ip;
					// The port travels as a signed short, and the char cast restores ports above
					// 32767: 40000 is read as -25536 and cast back to 40000.
					Sanguo_Game.ConnectSocketPort = (char) area.socket_port;
				}else if(tag == 3){
					sg.sg_helpmsg_type = in.readShort();
					sg.sg_helpmsg_act_id = in.readShort();
					sg.sg_helpmsg_p1 = in.readShort();
					sg.sg_helpmsg_p2 = in.readShort();
					sg.sg_helpmsg_p3 = in.readShort();
				}else if(tag == 4){
					sg.add_img_By_state(in.readUTF());
				}
			}
		}catch(EOFException e){
			// the end of the data ends the reply
		}catch(IOException e){
			// Malformed modified UTF-8 (UTFDataFormatException) ends up here, after the earlier
			// records were already applied.
			e.printStackTrace();
		}
	}
}
