/*
 * Only the request path's last segment picks the file, so a range end past the file is clipped to
 * its last byte, a start past the end gets 416, and the body streams 8 KB at a time.
 */
package com.hj.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the files host: serves the files of a folder by their names under
 * /resource/enzcbd/android/, whole or by one "bytes=a-b" Range, with Content-Length. chunkDelay,
 * in milliseconds after each 8 KB sent, gives a slow link.
 */
public class FilesStandIn implements HttpHandler {
	private final File folder;
	public volatile int chunkDelay;

	public FilesStandIn(File folder) {
		this.folder = folder;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
		if (!file.isFile()) {
			StubHosts.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		long length = file.length(), from = 0, to = length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		int code = 200;
		if (range != null && range.startsWith("bytes=")) {
			String[] ends = range.substring(6).split("-", 2);
			from = Long.parseLong(ends[0]);
			if (ends.length > 1 && ends[1].length() > 0)
				to = Math.min(to, Long.parseLong(ends[1]));
			if (from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
				StubHosts.send(exchange, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(code, to - from + 1);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		OutputStream out = exchange.getResponseBody();
		try {
			in.seek(from);
			byte[] buffer = new byte[8192];
			long left = to - from + 1;
			int len;
			while (left > 0 && (len = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
				out.write(buffer, 0, len);
				out.flush();
				left -= len;
				if (chunkDelay > 0)
					Thread.sleep(chunkDelay);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			in.close();
			out.close();
		}
	}
}
