// Stand-in for YouTube's thumbnail server (img.youtube.com), which these machines can't reach.
// GET /vi/<11-character id>/0.jpg gets a 480x360 JPEG filled with a colour drawn from the id;
// anything else gets 404. Start it with: java stubs/ThumbServer.java PORT
// and point a JVM at it with: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

public class ThumbServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Pattern thumb = Pattern.compile("/vi/([\\w-]{11})/0\\.jpg");
		server.createContext("/", exchange -> {
			// a proxy client sends the absolute URL; getPath() is the same for both forms
			Matcher m = thumb.matcher(exchange.getRequestURI().getPath());
			// Only GET for 0.jpg is served here; img.youtube.com also serves other thumbnail names
			// such as default.jpg for the same id.
			if (!exchange.getRequestMethod().equals("GET") || !m.matches()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(new Color(m.group(1).hashCode()));
			g.fillRect(0, 0, 480, 360);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, jpeg.size());
			exchange.getResponseBody().write(jpeg.toByteArray());
			exchange.close();
		});
		server.start();
		System.out.println("ThumbServer listening on 127.0.0.1:" + port);
	}

}
