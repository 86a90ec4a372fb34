/*
 * Stand-in for the game server and the download host, which can't be had here. Not the real server:
 * it answers the app's requests on 127.0.0.1 by the reply format that GameParser reads.
 * Run: java stubs/GameServer.java HTTP_PORT SOCKET_PORT DOWNLOAD_FOLDER   (SOCKET_PORT 0: no socket)
 * It also serves what reaches it as a proxy, so the JVM's http.proxyHost and http.proxyPort point at it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class GameServer {
	static int httpPort, socketPort;
	static Path folder;
	static Map<String, Integer> ids = new HashMap<>();
	static Set<String> sids = new HashSet<>();

	public static void main(String[] args) throws Exception {
		httpPort = Integer.parseInt(args[0]);
		socketPort = Integer.parseInt(args[1]);
		folder = Paths.get(args[2]);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", GameServer::http);
		http.start();
		if (socketPort > 0) {
			ServerSocket server = new ServerSocket(socketPort, 50, InetAddress.getByName("127.0.0.1"));
			while (true) {
				Socket s = server.accept();
				new Thread(() -> socket(s)).start();
			}
		}
	}

	static void http(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int code = 200;
		byte[] out;
		if (path.contains("/sanguo_main/dl_file/")) {
			Path f = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
			boolean found = Files.isRegularFile(f);
			out = found ? Files.readAllBytes(f) : new byte[0];
			code = found ? 200 : 404;
		} else {
			out = answer(Integer.parseInt(ex.getRequestHeaders().getFirst("act_id")),
					ex.getRequestHeaders().getFirst("Content-Size"), ex.getRequestBody().readAllBytes());
			if (out == null)
				out = "<?xml version=\"1.0\" encoding=\"utf-8\"?><error>session</error>".getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	// one request a line: name=value pairs joined by '&', the request in Content-passw in Base64
	static void socket(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter pw = new PrintWriter(s.getOutputStream(), true)) {
			for (String line; (line = in.readLine()) != null; ) {
				Map<String, String> p = new HashMap<>();
				for (String pair : line.split("&"))
					if (pair.indexOf('=') > 0)
						p.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				byte[] out = answer(Integer.parseInt(p.get("act_id")), p.get("Content-Size"),
						Base64.getDecoder().decode(p.get("Content-passw")));
				if (out == null) {
					pw.println("socket_refuse");
					return;
				}
				pw.println(Base64.getEncoder().encodeToString(out));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// undoes the client's two steps: the shuffle of each 10-byte block by the digits of passw, then
	// the swap and inversion of each byte pair
	static String unscramble(byte[] b, String passw) {
		for (int i = 0; i + 10 < b.length; i += 10)
			for (int k = 4; k >= 0; k--) {
				int o = passw.charAt(k) - '0';
				byte t = b[i];
				b[i] = b[i + o];
				b[i + o] = t;
			}
		for (int i = 0; i + 1 < b.length; i += 2) {
			byte t = (byte) (255 - b[i]);
			b[i] = (byte) (255 - b[i + 1]);
			b[i + 1] = t;
		}
		return new String(b, StandardCharsets.UTF_8);
	}

	// the reply's records, or null for a sid that this server did not hand out
	static synchronized byte[] answer(int act, String passw, byte[] body) throws IOException {
		// user id, sid, act id, p1..p5, the lengths of ps1..ps3, then ps1 ps2 ps3
		String[] f = unscramble(body, passw).split(",", 12);
		if (act != 3 && !sids.contains(f[1]))
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (act == 3) {
			String name = f[11].substring(0, Integer.parseInt(f[8]));
			boolean first = !ids.containsKey(name);
			ids.putIfAbsent(name, ids.size() + 1);
			int id = ids.get(name);
			String sid = UUID.randomUUID().toString();
			sids.add(sid);
			out.writeShort(1);
			out.writeInt(id);
			out.writeUTF(sid);
			out.writeUTF(Long.toHexString(new Random().nextLong()));
			byte[] area = "area 1".getBytes(StandardCharsets.UTF_8);
			out.writeShort(2);
			for (int v : new int[] { 1, 0, 1, area.length })
				out.writeShort(v);
			out.write(area);
			out.writeShort(0);
			out.writeUTF("http://127.0.0.1:" + httpPort + "/sanguo_main/sg");
			for (int v : new int[] { 0, 0, 0, socketPort > 0 ? 1 : 0, socketPort })
				out.writeShort(v);
			out.writeUTF("127.0.0.1");
			if (first)
				for (int v : new int[] { 3, 2, 7, 1, 0, 0 })
					out.writeShort(v);
			out.writeShort(4);
			out.writeUTF("n_" + id + ".png");
		} else if (act == 7) {
			for (int v : new int[] { 3, 0, 0, 0, 0, 0 })
				out.writeShort(v);
		}
		out.writeShort(0);
		return bytes.toByteArray();
	}
}
