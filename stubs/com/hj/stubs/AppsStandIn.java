package com.hj.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the apps host under /app/api/: get_more_app answers the JSON array of a data file,
 * whose icons it serves from the same folder as plain bytes; update answers {"ver","url"} from
 * its settings; the usage reports and error logs that arrive are kept for reading.
 */
public class AppsStandIn implements HttpHandler {
	private final File appsFile;
	public volatile String version;
	public volatile String updateUrl;
	public final List<String> reports = new CopyOnWriteArrayList<String>();
	public final List<String> errors = new CopyOnWriteArrayList<String>();

	public AppsStandIn(File appsFile, String version, String updateUrl) {
		this.appsFile = appsFile;
		this.version = version;
		this.updateUrl = updateUrl;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = StubHosts.readBody(exchange);
		Map<String, String> form = StubHosts.form(exchange, body);
		String page = path.substring(path.lastIndexOf('/') + 1);
		if (page.equals("client_Utility.ashx")) {
			reports.add(new String(body, "UTF-8"));
			StubHosts.send(exchange, 200, "text/plain", "1".getBytes("UTF-8"));
		} else if (page.equals("mobile_Update.ashx") && "update".equals(form.get("action"))) {
			String json = "{\"ver\":\"" + version + "\",\"url\":\"" + updateUrl + "\"}";
			StubHosts.send(exchange, 200, "application/json", json.getBytes("UTF-8"));
		} else if (page.equals("mobile_AppUtility.ashx") && "get_more_app".equals(form.get("action"))) {
			StubHosts.send(exchange, 200, "application/json", Files.readAllBytes(appsFile.toPath()));
		} else if (page.equals("mobile_AppUtility.ashx") && "error_log".equals(form.get("action"))) {
			errors.add(form.get("error"));
			StubHosts.send(exchange, 200, "text/plain", "1".getBytes("UTF-8"));
		} else if (new File(appsFile.getParentFile(), page).isFile() && !page.equals(appsFile.getName())) {
			StubHosts.send(exchange, 200, "application/octet-stream",
					Files.readAllBytes(new File(appsFile.getParentFile(), page).toPath()));
		} else {
			StubHosts.send(exchange, 404, "text/plain", new byte[0]);
		}
	}
}
