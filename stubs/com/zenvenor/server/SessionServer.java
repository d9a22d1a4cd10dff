// Stand-in for the game's session server, which is not rebuilt here: on 127.0.0.1, POST /check_session
// answers {"valid":"true"} when the com.ledi.util stand-in issued that session_id to that uid.
package com.zenvenor.server;

import com.ledi.util.Operate;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SessionServer {

	/** Starts the server on a free port and returns its base URL. */
	public static String start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/check_session", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			byte[] body = ("{\"valid\":\"" + Operate.issued(form.get("uid"), form.get("session_id")) + "\"}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
