/*
 * Sends game requests to the server from a single worker thread and downloads queued resource
 * files. sendSanguo stores one request in fields and raises hasWaitLC. The worker loop in run then
 * calls do_Connect, which sends either a one-shot HTTP POST or a line on a persistent static
 * socket shared through Sanguo_Game. Both request paths scramble the same comma-separated body
 * with a random five-digit key, sent alongside so the body can be unscrambled, and allow exactly
 * one automatic retry. The timeout thread tot is armed before each request and stopped after it.
 * HTTP replies are handed to GameParser.read.
 */
package com.dranoto.sg.util;

import android.util.Log;

import com.dranoto.android.Base64;
import com.dranoto.sg.logic.GameParser;
import com.dranoto.sg.logic.Game_Connect;
import com.dranoto.sg.logic.Sanguo_Game;
import com.dranoto.sg.logic.Sanguo_h;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public class HttpConnectManager implements Runnable
{
	/**
	 * Static, so shared by every instance; it is measured only while still zero, which makes it
	 * the duration of the first request that completes, in milliseconds.
	 */
	private static int last_net_use_time = 0;

	/**
	 * In seconds. It is copied into last_time when a request starts, and a quarter of it (20 *
	 * 1000 / 4 = 5000 ms) becomes the socket read timeout.
	 */
	private static final int Time_out_time = 20;

	private static final int ConnectTimes = 3;

	/**
	 * Only the keys are used, as file names to download; each one is removed after a single
	 * attempt, whether or not it succeeded.
	 */
	public Hashtable dl_File_list = new Hashtable();

	Game_Connect gConnect;

	Thread thread;

	TimeOutThread tot;

	/**
	 * True while a send or download method runs; run starts no new work while it is set.
	 */
	public boolean isConnecting = false;

	public int cc = 0;

	/**
	 * Progress marker set to 3, 4, 6, 7, 9 and finally 10 as a connection advances; cc counts
	 * finished attempts.
	 */
	public int cc2 = 0;

	public String rtn = "";

	/**
	 * Retries used by the current request; sendSanguo resets it to 0 and a failure retries only
	 * while it is below 1.
	 */
	public int connect_times = 0;

	/**
	 * Set to Time_out_time when a request starts and to -10 when one fails.
	 */
	public int last_time = -10;
	private GameParser parser;
	Random rnd = new Random();

	/**
	 * The worker thread is created here but is started only by the first sendSanguo; the timeout
	 * thread starts at once.
	 */
	public HttpConnectManager(final Game_Connect connect,
			GameParser gameParser) 
	{
		gConnect = connect;
		this.parser = gameParser;
		if (thread == null)
		{
			thread = new Thread(this);
		}
		if (tot == null)
		{
			tot = new TimeOutThread();
			tot.start();
		}
	}

	boolean isLiveConnect = false;

	/**
	 * Set when sendSanguo has stored a request and cleared when it finishes without a pending
	 * retry; run polls it.
	 */
	boolean hasWaitLC = false;

	@Override
	public void run()
	{
		// A pending request always wins over downloads; a download runs only in a pass with no
		// request waiting.
		while (gConnect.isAct())
		{
			if (((hasWaitLC) || (dl_File_list.size() > 0)) && !isConnecting)
			{
				if (hasWaitLC)
				{
					isLiveConnect = true;
					do_Connect();

				}
				else
				{
					do_Connect_download();
				}
			}
			try
			{
				// 500 ms right after sendSanguo and 1000 ms after any finished connection, so a
				// new request is picked up sooner.
				Thread.sleep(Connect_Sleep);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Ends the timeout thread together with the worker.
		tot.live = false;
	}

	/**
	 * Sends the request held in the act_id, p1..p5 and ps1..ps3 fields, choosing the socket or
	 * HTTP transport.
	 */
	public void do_Connect()
	{
		String do_dst_url = Sanguo_Game.net_SMOD_dst_URL;
		// A temporary URL overrides the configured one only when it is longer than two characters.
		if (Sanguo_Game.net_SMOD_dst_URL_tmp != null
				&& Sanguo_Game.net_SMOD_dst_URL_tmp.length() > 2)
		{
			do_dst_url = Sanguo_Game.net_SMOD_dst_URL_tmp;
		}
		long t = System.currentTimeMillis();
		// For act_id 3, ps2 is replaced by the first measured request time, so that request
		// reports it to the server.
		if (act_id == 3)
			ps2 = String.valueOf(last_net_use_time);
		// The socket path is used only when it is switched on and HTTP has not been forced;
		// mustUseHttp is set after a logout on the HTTP flag.
		if (Sanguo_Game.changeConnectSocket
				&& !Sanguo_Game.mustUseHttp)
		{
			send_HttpConnect_Socket(act_id, p1, p2, p3, p4, p5, ps1, ps2,
					ps3, do_dst_url);
		}
		else
		{
			send_HttpConnect(act_id, p1, p2, p3, p4, p5, ps1, ps2, ps3,
					do_dst_url);
		}

		if (last_net_use_time == 0)
		{
			last_net_use_time = (int) (System.currentTimeMillis() - t);
		}
		isLiveConnect = false;
		Connect_Sleep = 1000;
	}

	/**
	 * Downloads one queued file per call; run calls it only when the table is non-empty, so
	 * nextElement always has a key.
	 */
	public void do_Connect_download()
	{
		Enumeration keys = dl_File_list.keys();
		// Hashtable order is unspecified, so any pending file may be taken first.
		String filename = (String) keys.nextElement();
		send_HttpDownloadConnect(filename, Sanguo_Game.net_download_URL);
		dl_File_list.remove(filename);
		Connect_Sleep = 1000;
	}

	int act_id;
	int p1;
	int p2;
	int p3;
	int p4;
	int p5;
	String ps1;
	String ps2;
	String ps3;
	/**
	 * 1 once a request is queued, 3 after its final attempt fails.
	 */
	int netProcPrase = 0;

	/**
	 * Stores the request for the worker thread and returns 0 at once; the reply arrives later
	 * through the parser.
	 */
	public int sendSanguo(int actId, String sI, int _p1, int _p2, int _p3,
			int _p4, int _p5, String _ps1, String _ps2, String _ps3)
	{
		this.act_id = actId;
		this.p1 = _p1;
		this.p2 = _p2;
		this.p3 = _p3;
		this.p4 = _p4;
		this.p5 = _p5;
		this.ps1 = _ps1;
		this.ps2 = _ps2;
		this.ps3 = _ps3;
		netProcPrase = 1;
		isLiveConnect = true;
		Connect_Sleep = 500;
		hasWaitLC = true;
		// Starts the worker on first use; later calls only update the fields it reads.
		if (!thread.isAlive())
		{
			thread.start();
		}
		// A new request gets its own single retry; the retry path sets the count back to 1 right
		// after calling this.
		connect_times = 0;
		return 0;
	}

	public HttpURLConnection connect = null;

	public DataInputStream dis = null;

	public DataOutputStream dos = null;

	public String connect_para = "";

	public String last_add1 = "";

	public int last_port = 0;

	/**
	 * Fetches one file by GET, saves its bytes under its name in the store returned for that file,
	 * and reloads images for the current game state; any failure is printed and the file is not
	 * saved.
	 */
	private synchronized int send_HttpDownloadConnect(String filename,
			String http_url_str)
	{
		try
		{
			try
			{
				// Closes streams left from the previous connection before these fields are reused.
				if (dos != null)
				{
					dos.close();
					dos = null;
				}
				if (dis != null)
				{
					dis.close();
					dis = null;
				}
				if (connect != null)
				{
					connect.disconnect();
					connect = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			isConnecting = true;
			try
			{
				URL url;
				int responseCode = 0;
				// With the proxy on, the request goes through the proxy and X-Online-Host carries
				// the real host name.
				if (Sanguo_Game.isUseProxy)
				{
					url = new URL("http://10.0.0.172/sanguo_main/dl_file/"
							+ filename);
				}
				else
				{
					url = new URL("http://dl.sample-game.example/sanguo_main/dl_file/"
							+ filename);
				}
				connect = (HttpURLConnection) url.openConnection();

				connect.setRequestProperty("X-Online-Host",
						"dl.sample-game.example");

				connect.setRequestMethod("GET");
				cc2 = 3;
				connect.setRequestProperty("User-Agent",
						"Profile/MIDP-1.0 "
								+ "Configuration/CLDC-1.0");
				connect.setRequestProperty("Content-Type",
						"text/xml; charset=utf-8");
				cc2 = 7;
				responseCode = connect.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					dis = new DataInputStream(connect.getInputStream());
					byte[] file_data = getByteByDataInputStream(dis);
					Sanguo_Game.debug_print(" ............ filename down size:"
							+ file_data.length);
					// The table is chosen per file name, so different files can land in different
					// stores.
					RmsDb rms = Sanguo_Game.open(Sanguo_Game.get_rms_table(filename));
					rms.save(filename, file_data);
					this.gConnect.game_canvas.sg.reload_img_By_state();
					System.gc();
					cc2 = 9;
				}
				else
				{
					throw new Exception("Other Response Code !!!"
							+ connect.getResponseCode());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (dos != null)
					{
						dos.close();
					}
					if (dis != null)
					{
						dis.close();
					}
					if (connect != null)
					{
						connect.disconnect();
					}
				}
				catch (Exception e)
				{
					rtn = e.toString();
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		cc2 = 10;
		cc++;
		isConnecting = false;
		return 1;
	}

	public int Connect_Sleep = 1000;

	/**
	 * Sends one request as an HTTP POST, reads the whole reply and, on success, gives it to the
	 * parser after all waiting flags are cleared.
	 */
	private synchronized int send_HttpConnect(int actId, int _p1,
			int _p2, int _p3, int _p4, int _p5, String _ps1, String _ps2,
			String _ps3, String http_url_str)
	{

		isConnecting = true;

		boolean connect_succeed = false;

		boolean need_reconnect = false;

		byte[] data = null;

		// Arms the timeout thread for this request; tot.stop is called on every way out below.
		tot.initTimeOutThread(gConnect);

		// Drops any persistent socket, so a switch from socket mode to HTTP leaves nothing open.
		close_socket();
		
		int responseCode = 0;

	
		URL url;
		

		try
		{
			try
			{
				if (dos != null)
				{
					dos.close();
					dos = null;
				}
				if (dis != null)
				{
					dis.close();
					dis = null;
				}
				if (connect != null)
				{
					connect.disconnect();
					connect = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			int o;
			// Five random digits 0..9, e.g. {3,0,7,1,9}, sent as the string "30719" in
			// Content-Size so the server can undo the shuffle below.
			byte[] passw = new byte[5];
			String passw_s = "";
			for (o = 0; o < passw.length; o++)
			{
				passw[o] = (byte) rnd.nextInt(10);
				passw_s += passw[o];
			}

			long first_time = System.currentTimeMillis();
			
			long ti = first_time;
			
			last_time = Time_out_time;
			
			gConnect.time_jm = System.currentTimeMillis() - ti;
			
			ti = System.currentTimeMillis();
			try
			{
				String add1 = "";
				String add2 = "";
				Sanguo_Game
						.debug_print("......http_url_str:" + http_url_str);
				if (http_url_str != null)
				{
					add1 = http_url_str.substring(7,
							http_url_str.indexOf("/", 10));
					add2 = http_url_str.substring(http_url_str
							.indexOf("/", 10) + 1);
				}
				Sanguo_Game.debug_print("......add1:" + add1);
				Sanguo_Game.debug_print("......add2:" + add2);
				if (Sanguo_Game.isUseProxy)
				{
					url = new URL("http://10.0.0.172:80/" + add2);
				}
				else
				{
					url = new URL("http://" + add1 + "/" + add2);
				}

				connect = (HttpURLConnection) url.openConnection();
				
				connect.setRequestProperty("X-Online-Host", add1);
				
				connect.setDoOutput(true);
				connect.setUseCaches(false);
				connect.setRequestProperty("Connection", "Keep-Alive");
				connect.setRequestMethod("POST");
				cc2 = 3;
				connect.setRequestProperty("User-Agent",
							"Profile/MIDP-1.0 Configuration/CLDC-1.0");
				connect.setRequestProperty("Content-Type",
						"text/xml; charset=utf-8");

				// Each header carries one identifying field; the same names are reused as
				// key=value pairs on the socket path.
				connect.setRequestProperty("sg_userid",
						"" + this.gConnect.game_canvas.sg.sg_user_id);
				connect.setRequestProperty("act_id", "" + actId);
				connect.setRequestProperty("cln_ver", "115");
				connect.setRequestProperty("cln_cid", Sanguo_h.cid + "");
				connect.setRequestProperty("imei", Util.imei + "");
				connect.setRequestProperty("socket", "1");
				if (Util.encrypt_userid != null
						&& Util.encrypt_userid.length() > 0)
					connect.setRequestProperty("encrypt_userid",
							Util.encrypt_userid);
				connect.setRequestProperty("Content-Size", passw_s);
				connect.setRequestProperty("https-session", this.gConnect.game_canvas.sg.sg_sid+"");
				connect.setRequestProperty("https-s", first_time+"");
				// Every field ends with a comma, and the three string lengths let the receiver
				// split the texts appended after this prefix.
				String con_str = this.gConnect.game_canvas.sg.sg_user_id
						+ "," + this.gConnect.game_canvas.sg.sg_sid
						+ "," + actId + "," + _p1 + "," + _p2 + ","
						+ _p3 + "," + _p4 + "," + _p5 + ","
						+ _ps1.length() + "," + _ps2.length() + ","
						+ _ps3.length() + ",";
				// Length of the numeric prefix only; e.g. with ps1 "ab", ps2 "" and ps3 "c", the
				// texts "abc" follow at this offset and split by the lengths 2, 0 and 1.
				connect.setRequestProperty("Content-Sizes", con_str.length()+"");
				con_str = con_str + _ps1 + _ps2 + _ps3;
				Sanguo_Game.debug_print("...  con_str length:" + con_str.length());
				byte[] con_str_b = con_str.getBytes("utf-8");
				// swap each byte pair and invert them
				int i;
				// E.g. bytes 0x41, 0x42 become 255-0x42 and 255-0x41; an odd last byte stays as it
				// is.
				for (i = 0; i + 1 < con_str_b.length; i += 2)
				{
					byte temp = (byte) (255 - con_str_b[i]);
					con_str_b[i] = (byte) (255 - con_str_b[i + 1]);
					con_str_b[i + 1] = temp;
				}
				// shuffle each 10-byte block by the random offsets in passw
				for (i = 0; i + passw.length * 2 < con_str_b.length; i += passw.length * 2)
				{
					// With offsets {3,0,7,1,9}, each block at i swaps position i with i+3, i+7,
					// i+1 and i+9, and 0 means no swap. A block is shuffled only when at least one
					// byte follows it: for 25 bytes, blocks at 0 and 10 are shuffled and the last
					// five bytes are not; for exactly 20 bytes only the first block is.
					for (int k = 0; k < passw.length; k++)
					{
						if (passw[k] != 0)
						{
							byte temp = con_str_b[i];
							con_str_b[i] = con_str_b[passw[k] + i];
							con_str_b[passw[k] + i] = temp;
						}
					}
				}
				cc2 = 4;
				connect.connect();
				dos = new DataOutputStream(connect.getOutputStream());
				if (dos != null)
				{
					try
					{
						dos.write(con_str_b);
						dos.flush();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				cc2 = 6;
				if (this.gConnect.game_canvas.sg.sg_game_state == 20)
				{
					this.gConnect.game_canvas.sg.sg_gn_need_fl = true;
				}
				responseCode = 0;
				try
				{
					// A failure here leaves the code at 0, so the request takes the non-200 path
					// and gets its retry.
					responseCode = connect.getResponseCode();
				}
				catch (Exception E)
				{}
				gConnect.time_net = System.currentTimeMillis() - ti;
				ti = System.currentTimeMillis();

				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					dis = new DataInputStream(connect.getInputStream());
					data = getByteByInputStrean(dis);
					

					// an XML reply is an error page, not game data
					if (data[0] == '<' && data[1] == '?'
							&& data[2] == 'x' && data[3] == 'm'
							&& data[4] == 'l')
					{
						// Only the first failure of a request sets up a retry; the retry itself
						// runs with connect_times at 1.
						if (connect_times < 1)
						{
							need_reconnect = true;
							connect_times++;
						}
						throw new Exception("ERROR PAGE !!!");
					}

					connect_succeed = true;
					// The first successful reply saves the configuration once; after that the
					// proxy setting no longer flips on failures.
					if (!Sanguo_Game.hasCON_Save)
					{
						this.gConnect.game_canvas.sg.save_config();
						Sanguo_Game.hasCON_Save = true;
					}
					System.gc();
					Sanguo_Game.err = "OK!";
					cc2 = 9;
				}
				else
				{
					if (connect_times < 1)
					{
						need_reconnect = true;
						connect_times++;
					}
					throw new Exception("Other Response Code !!!"
							+ connect.getResponseCode());
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				Sanguo_Game.err = "1" + e.toString();
				// Until a request has succeeded, each failure alternates between proxy and direct
				// connection, so the retry tries the other route.
				if (Sanguo_Game.changeConnectType
						&& !Sanguo_Game.hasCON_Save)
				{
					Sanguo_Game.isUseProxy = !Sanguo_Game.isUseProxy;
				}
				last_time = -10;
			}
			finally
			{
				try
				{
					if (dos != null)
					{
						dos.close();
						dos = null;
					}
					if (dis != null)
					{
						dis.close();
						dis = null;
					}
					if (connect != null)
					{
						connect.disconnect();
						connect = null;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

			}

		}
		catch (Exception e)
		{
			Sanguo_Game.err = "2" + e.toString();
			e.printStackTrace();
		}

		cc2 = 10;
		cc++;

		isLiveConnect = false;
		isConnecting = false;
		// A retry re-queues the same arguments through sendSanguo instead of looping here, so it
		// runs on the next worker pass.
		if (need_reconnect)
		{
			sendSanguo(actId, this.gConnect.game_canvas.sg.sg_sid, _p1, _p2, _p3,
					_p4, _p5, _ps1, _ps2, _ps3);
			// sendSanguo starts a new request's count, and this is the retry
			connect_times = 1;
		}
		else
		{
			if (!connect_succeed)
			{
				netProcPrase = 3;
				this.gConnect.game_canvas.sg.sg_net_error_count++;
				if (this.gConnect.game_canvas.sg.sg_net_wait)
				{
					// The first two failures while waiting only show a timeout message; the third
					// and later also send the game back to the main screen.
					if (this.gConnect.game_canvas.sg.sg_net_error_count < 3)
					{
						this.gConnect.game_canvas.sg.show_MSG_Box(Sanguo_h.STR_NET_TEST_TIMEOUT);
					}
					else
					{
						this.gConnect.game_canvas.sg.show_MSG_Box(Sanguo_h.STR_NET_ERROR);
						this.gConnect.game_canvas.sg.sg_game_need_to_main = 1;
					}
				}
				Sanguo_Game.debug_print("联网出现异常 ！！！");
			}
		}
		if (!need_reconnect)
		{
			// a retry goes on waiting, so that its failure is shown
			this.gConnect.game_canvas.sg.sg_net_wait = false;
		}
		tot.stop();
		// Stays true only when a retry was queued, so run picks the request up again.
		hasWaitLC = need_reconnect;
		if (connect_succeed)
		{
			// Runs only after a 200 reply that was not an XML page; data may carry zero bytes
			// after the real reply.
			parser.read(data);
		}
		return 1;
	}

	public boolean need_logon_out_http = false;

	public boolean need_logon_out_socket = false;

	private synchronized int send_HttpConnect_Socket(int actId,
			int _p1, int _p2, int _p3, int _p4, int _p5, String _ps1,
			String _ps2, String _ps3, String http_url_str)
	{
		// Logout flags end the request without sending: they show an error, pick the transport for
		// later requests, stop waiting and return to the main screen.
		if (need_logon_out_http)
		{
			this.gConnect.game_canvas.sg.show_MSG_Box(Sanguo_h.STR_NET_ERROR);
			need_logon_out_http = false;
			
			Sanguo_Game.mustUseHttp = true;

			this.gConnect.game_canvas.sg.sg_net_wait = false;

			hasWaitLC = false;

			this.gConnect.game_canvas.sg.sg_game_need_to_main = 1;
		}
		else if (need_logon_out_socket)
		{
			this.gConnect.game_canvas.sg.show_MSG_Box(Sanguo_h.STR_NET_ERROR);
			need_logon_out_socket = false;

			Sanguo_Game.mustUseHttp = false;
			
			this.gConnect.game_canvas.sg.sg_net_wait = false;

			hasWaitLC = false;

			this.gConnect.game_canvas.sg.sg_game_need_to_main = 1;
		}
		else
		{

			isConnecting = true;

			boolean connect_succeed = false;

			boolean need_reconnect = false;

			tot.initTimeOutThread(gConnect);

			try
			{

				int o;
				byte[] passw = new byte[5];
				String passw_s = "";
				for (o = 0; o < passw.length; o++)
				{
					passw[o] = (byte) rnd.nextInt(10);
					passw_s += passw[o];
				}

				long first_time = System.currentTimeMillis();
				
				long ti = first_time;
				
				last_time = Time_out_time;
				
				gConnect.time_jm = System.currentTimeMillis() - ti;
				
				ti = System.currentTimeMillis();
				try
				{
					String add1 = "";

					if (http_url_str != null)
					{
						add1 = http_url_str.substring(7,
								http_url_str.indexOf("/", 10));
					}

					// The shared socket is closed when add1 differs from last_add1, which records
					// the socket IP when the socket is opened, or when the port setting has
					// changed.
					if (!add1.equals(last_add1)
							|| Sanguo_Game.ConnectSocketPort != last_port)
					{
						if (Sanguo_Game.connect_socket != null)
						{
							Sanguo_Game.connect_socket.close();
							Sanguo_Game.connect_socket = null;
						}
					}

					if (Sanguo_Game.connect_socket == null)
					{
						Log.d("sg_net", "socket_add="
								+ Sanguo_Game.ConnectSocketIP + "  Port="
								+ (int) Sanguo_Game.ConnectSocketPort);
						// The address and port come from the game settings, not from the request
						// URL.
						Sanguo_Game.connect_socket = new Socket(
								Sanguo_Game.ConnectSocketIP,
								Sanguo_Game.ConnectSocketPort);

						Sanguo_Game.connect_socket.setSoTimeout(Time_out_time * 1000 / 4);

						// The three streams below are replaced together here, because close_socket
						// nulls only the socket.
						last_add1 = Sanguo_Game.ConnectSocketIP;
						last_port = Sanguo_Game.ConnectSocketPort;
						try
						{
							if (Sanguo_Game.socket_dis != null)
							{
								Sanguo_Game.socket_dis.close();
								Sanguo_Game.socket_dis = null;
							}
							if (Sanguo_Game.writer_socket != null)
							{
								Sanguo_Game.writer_socket.close();
								Sanguo_Game.writer_socket = null;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						Sanguo_Game.writer_socket = new PrintWriter(
								Sanguo_Game.connect_socket.getOutputStream());
										
						Sanguo_Game.socket_dis = new DataInputStream(
								Sanguo_Game.connect_socket.getInputStream());
						Sanguo_Game.bf = new BufferedReader(
								new InputStreamReader(Sanguo_Game.socket_dis),
								8 * 1024);
					}
					cc2 = 3;

					// Must be empty before the pairs are appended, since setRequestProperty only
					// adds to it.
					connect_para = "";

					setRequestProperty("sg_userid",
							"" + this.gConnect.game_canvas.sg.sg_user_id );

					setRequestProperty("act_id",  "" + actId );

					setRequestProperty("cln_ver", "115");
					setRequestProperty("cln_cid", Sanguo_h.cid + "");
					setRequestProperty("imei", Util.imei + "");
					
					if (Util.encrypt_userid != null
							&& Util.encrypt_userid.length() > 0)
						setRequestProperty("encrypt_userid",
								Util.encrypt_userid );

					setRequestProperty("socket", "1");
					
					setRequestProperty("Content-Size",  passw_s );

					setRequestProperty("https-session", this.gConnect.game_canvas.sg.sg_sid + "");
					setRequestProperty("https-s", first_time + "");

					String con_str = this.gConnect.game_canvas.sg.sg_user_id
							+ ","
							+ this.gConnect.game_canvas.sg.sg_sid
							+ ","
							+ actId
							+ ","
							+ _p1
							+ ","
							+ _p2
							+ ","
							+ _p3
							+ ","
							+ _p4
							+ ","
							+ _p5
							+ ","
							+ _ps1.length()
							+ ","
							+ _ps2.length()
							+ ","
							+ _ps3.length()
							+ ",";

					setRequestProperty("Content-Sizes", con_str.length() + "");

					// With all three texts empty, "0" is appended so the scrambled body is never
					// empty.
					if ((_ps1.length() + _ps2.length() + _ps3.length()) > 0)
					{
						con_str += (_ps1 + _ps2 + _ps3);
					}
					else
					{
						con_str += "0";
					}

					Log.d("sg_net", " con_str length=" + con_str.length());

					byte[] con_str_b = con_str.getBytes("utf-8");

					// swap each byte pair and invert them
					for (o = 0; o + 1 < con_str_b.length; o += 2)
					{
						byte temp = (byte) (255 - con_str_b[o]);
						con_str_b[o] = (byte) (255 - con_str_b[o + 1]);
						con_str_b[o + 1] = temp;
					}

					// shuffle each 10-byte block by the random offsets in passw
					for (o = 0; o + passw.length * 2 < con_str_b.length; o += passw.length * 2)
					{
						for (int k = 0; k < passw.length; k++)
						{
							if (passw[k] != 0)
							{
								byte temp = con_str_b[o];
								con_str_b[o] = con_str_b[passw[k] + o];
								con_str_b[passw[k] + o] = temp;
							}
						}
					}

					// The scrambled body travels Base64-encoded as one pair of the request line,
					// instead of as a separate body.
					setRequestProperty("Content-passw", Base64.encode(con_str_b));

					// Marks the end of the pairs; the whole request is one line written by
					// println.
					connect_para += "end=1";

					cc2 = 4;

					Log.d("sg_net", " connect_para length=" + connect_para.length());

					if (Sanguo_Game.writer_socket != null)
					{
						try
						{
							Sanguo_Game.writer_socket.println(connect_para);
							Sanguo_Game.writer_socket.flush();

						}
						catch (Exception e)
						{
							Log.d("sg_net", " writer_socket fail...");
							e.printStackTrace();
						}
						// PrintWriter keeps its write errors to itself
						if (Sanguo_Game.writer_socket.checkError())
						{
							throw new IOException("writer_socket fail");
						}

					}
					cc2 = 6;
					if (this.gConnect.game_canvas.sg.sg_game_state == 20)
					{
						this.gConnect.game_canvas.sg.sg_gn_need_fl = true;
					}
					gConnect.time_net = System.currentTimeMillis() - ti;
					ti = System.currentTimeMillis();

					// Success means only that the line was written; this method reads no reply.
					connect_succeed = true;
					Sanguo_Game.err = "OK!";
					cc2 = 9;

				}
				catch (Exception e)
				{
					e.printStackTrace();

					if (connect_times < 1)
					{
						need_reconnect = true;
						connect_times++;
					}
					last_time = -10;
					// Closes the shared socket, so the retry opens a new one.
					close_socket();

				}
			}
			catch (Exception e)
			{

				Sanguo_Game.err = "2" + e.toString();
				e.printStackTrace();
			}

			cc2 = 10;
			cc++;

			isLiveConnect = false;
			isConnecting = false;
			if (need_reconnect)
			{
				sendSanguo(actId,
						this.gConnect.game_canvas.sg.sg_sid, _p1, _p2, _p3,
						_p4, _p5, _ps1, _ps2, _ps3);
				// sendSanguo starts a new request's count, and this is the retry
				connect_times = 1;
			}
			else
			{
				if (!connect_succeed)
				{
					netProcPrase = 3;
					this.gConnect.game_canvas.sg.sg_net_error_count++;
					if (this.gConnect.game_canvas.sg.sg_net_wait)
					{
						if (this.gConnect.game_canvas.sg.sg_net_error_count < 3)
						{
							this.gConnect.game_canvas.sg
									.show_MSG_Box(Sanguo_h.STR_NET_TEST_TIMEOUT);
						}
						else
						{
							this.gConnect.game_canvas.sg
									.show_MSG_Box(Sanguo_h.STR_NET_ERROR);
							this.gConnect.game_canvas.sg.sg_game_need_to_main = 1;
						}
					}
					Sanguo_Game.debug_print("联网出现异常 ！！！");
				}
			}
			// After a successful write, waiting continues until the reply arrives; it also
			// continues while a retry is pending.
			this.gConnect.game_canvas.sg.sg_net_wait = connect_succeed || need_reconnect;
			tot.stop();
			hasWaitLC = need_reconnect;
		}
		return 1;

	}

	/**
	 * Appends "name=value&" to connect_para; values are added as given, without escaping.
	 */
	private void setRequestProperty(final String paraname,
			final String paravalue)
	{
		connect_para += paraname;
		connect_para += "=";
		connect_para += paravalue;
		connect_para += "&";
	}

	/**
	 * Closes the shared socket and its streams; only the socket field is set to null, which makes
	 * the socket path reopen all three.
	 */
	private void close_socket()
	{

		if (Sanguo_Game.socket_dis != null)
		{
			try
			{
				Sanguo_Game.socket_dis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		try
		{
			if (Sanguo_Game.writer_socket != null)
			{
				Sanguo_Game.writer_socket.close();

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

		}

		try
		{
			if (Sanguo_Game.connect_socket != null)
			{
				Sanguo_Game.connect_socket.close();
				Sanguo_Game.connect_socket = null;
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and returns exactly the bytes read, or null for a
	 * null stream or a read error.
	 */
	public static byte[] getByteByDataInputStream(final DataInputStream is)
			throws IOException
	{
		if (is == null)
		{
			return null;
		}
		byte[] bs;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tempBs = new byte[1024];
			int rs = 0;
			while ((rs = is.read(tempBs)) != -1)
			{
				baos.write(tempBs, 0, rs);

			}
			bs = baos.toByteArray();
			baos.close();
		}
		catch (Exception e)
		{
			bs = null;
		}

		return bs;

	}

	// returns the whole grown buffer, including unused trailing bytes
	public static byte[] getByteByInputStrean(final InputStream is)
	{
		if (is == null)
		{
			return null;
		}
		byte[] bs;
		
		// Reads one byte at a time into a buffer that grows by 4096 when full: a 5000-byte reply
		// ends in an 8192-byte array whose last 3192 bytes are zero.
		int length = 4096;
		int position = 0;
		try
		{
			bs = new byte[length];
			int temp;
			while ((temp = is.read()) != -1)
			{
				bs[position] = (byte) temp;
				position++;

				// The buffer also grows when the stream ends exactly at a 4096 boundary, so 4096
				// bytes return an 8192-byte array.
				if (position == length)
				{
					length += 4096;
					byte[] bs_temp = new byte[length];
					System.arraycopy(bs, 0, bs_temp, 0, position);
					bs = bs_temp;
				}

			}
		}
		catch (Exception e)
		{
			bs = null;
		}
		return bs;
	}
}
