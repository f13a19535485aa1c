package com.hj.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the accounts host: action=user.id answers the user id of a uid/pwd pair that it
 * holds, and an empty body for any other pair.
 */
public class AccountsStandIn implements HttpHandler {
	private final Map<String, String> ids = new ConcurrentHashMap<String, String>();

	public AccountsStandIn add(String uid, String pwd, String userId) {
		ids.put(uid + "\n" + pwd, userId);
		return this;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = StubHosts.form(exchange, StubHosts.readBody(exchange));
		String userId = "user.id".equals(form.get("action"))
				? ids.get(form.get("uid") + "\n" + form.get("pwd")) : null;
		StubHosts.send(exchange, 200, "text/plain", (userId == null ? "" : userId).getBytes("UTF-8"));
	}
}
