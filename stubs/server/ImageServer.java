/*
 * Stand-in for the picture list server that ViewMM asks for its pages, serving a folder of
 * pictures: java stubs/server/ImageServer.java FOLDER PORT
 * GET /i?...&pn=P&rn=N answers, in GB2312, {"data":[...]} with the pictures sorted by name from
 * P to P+N-1, then one empty {} last; GET /img/NAME answers that picture's bytes, or 404.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ImageServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("ImageServer on port " + server.getAddress().getPort());
	}

	/** Starts the server on the loopback address; port 0 takes a free one. */
	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/i", exchange -> list(exchange, folder));
		server.createContext("/img/", exchange -> picture(exchange, folder));
		server.start();
		return server;
	}

	private static void list(HttpExchange exchange, File folder) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		int pn = Integer.parseInt(query.get("pn"));
		int rn = Integer.parseInt(query.get("rn"));
		File[] files = folder.listFiles(File::isFile);
		Arrays.sort(files);
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/";
		StringBuilder json = new StringBuilder("{\"data\":[");
		for (int i = pn; i < Math.min(pn + rn, files.length); i++) {
			String name = files[i].getName();
			String url = base + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
			BufferedImage image = ImageIO.read(files[i]);
			int dot = name.lastIndexOf('.');
			json.append("{\"id\":").append(i)
					.append(",\"site_name\":").append(quote(folder.getName()))
					.append(",\"thumbnail_url\":").append(quote(url))
					.append(",\"image_width\":").append(image == null ? 0 : image.getWidth())
					.append(",\"image_height\":").append(image == null ? 0 : image.getHeight())
					.append(",\"image_url\":").append(quote(url))
					.append(",\"from_url\":").append(quote(url))
					.append(",\"tags\":").append(quote(dot > 0 ? name.substring(0, dot) : name))
					.append(",\"obj_url\":").append(quote(url)).append("},");
		}
		json.append("{}]}");
		send(exchange, 200, json.toString().getBytes("GB2312"));
	}

	private static void picture(HttpExchange exchange, File folder) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath().substring("/img/".length()));
		if (file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "not found".getBytes("UTF-8"));
		}
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
