/*
 * Drives one real VideoWeb panel from both Swing and JavaFX and checks its behaviour. fx runs a
 * call on the FX thread and blocks until it returns, script and page read the WebView through
 * executeScript, and waitFor polls for up to 20 s. Every test shares the static panel and the
 * disableSetOffFxThread flag, so each test waits for input blocking to end before it moves on. The
 * bad-URL cases run in child JVMs through this class's main, because those cases must end the JVM
 * with status 1.
 */
package tds.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One panel for the whole class: the scene root is static, so a JVM holds only one panel.
 */
class VideoWebTest {

	static final String ID = "dQw4w9WgXcQ";
	/**
	 * WATCH is 32 + 11 = 43 characters long; the bad-length case adds one character to make 44.
	 */
	static final String WATCH = "https://www.youtube.com/watch?v=" + ID;
	/**
	 * This is the exact outerHTML the tests expect once cancel has blanked the page.
	 */
	static final String BLANK = "<html><head></head><body bgcolor=\"white\"></body></html>";
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	static VideoWeb video;
	/**
	 * This field is volatile because the listener writes it on whatever thread changes the disable
	 * property, and the test thread reads it. The |= keeps it true once any change happens off the
	 * FX thread, until click or playAndWait resets it.
	 */
	static volatile boolean disableSetOffFxThread;

	// the child JVM of playWithBadUrlEndsTheJvm
	public static void main(String[] args) {
		new VideoWeb().playVideo(args[0]);
	}

	@BeforeAll
	static void showPanel() throws Exception {
		video = show(false);
	}

	/**
	 * The panel is built and shown on the event thread. Its JavaFX scene is attached later, so the
	 * method polls for the scene before it installs the disable listener on the FX thread.
	 */
	static VideoWeb show(boolean hd) throws Exception {
		// A one-element array lets the lambda hand the panel back to this thread.
		VideoWeb[] panel = new VideoWeb[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new VideoWeb(hd);
			JFrame frame = new JFrame();
			frame.add(panel[0]);
			frame.pack();
			frame.setVisible(true);
		});
		waitFor(() -> fx(() -> fxPanel(panel[0]).getScene() != null));
		fx(() -> {
			fxPanel(panel[0]).getScene().getRoot().disableProperty().addListener(
					(property, was, now) -> disableSetOffFxThread |= !Platform.isFxApplicationThread());
			return null;
		});
		return panel[0];
	}

	static JFXPanel fxPanel(VideoWeb panel) {
		// The code expects the JFXPanel to be the panel's second child; a different layout fails
		// here with a ClassCastException.
		return (JFXPanel) panel.getComponent(1);
	}

	static <T> T fx(Supplier<T> call) {
		// Passing Platform::runLater as the executor runs the supplier on the FX thread, and join
		// blocks until it finishes. Calling this from the FX thread would therefore never return.
		return CompletableFuture.supplyAsync(call, Platform::runLater).join();
	}

	static Object script(VideoWeb panel, String script) {
		return fx(() -> {
			Parent root = fxPanel(panel).getScene().getRoot();
			// The code expects the WebView to be the scene root's first child.
			return ((WebView) root.getChildrenUnmodifiable().get(0)).getEngine().executeScript(script);
		});
	}

	static String page(VideoWeb panel) {
		return (String) script(panel, "document.documentElement.outerHTML");
	}

	static boolean disabled(VideoWeb panel) {
		return fx(() -> fxPanel(panel).getScene().getRoot().isDisabled());
	}

	/** Polls until the condition holds, for at most 20 s. */
	static void waitFor(BooleanSupplier condition) throws Exception {
		long start = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			// fail throws, which ends the loop once 20 s have passed.
			if (System.currentTimeMillis() - start > 20000) {
				fail("condition not met within 20 s");
			}
			Thread.sleep(50);
		}
	}

	static void click(VideoWeb panel) throws Exception {
		disableSetOffFxThread = false;
		JFXPanel jfx = fxPanel(panel);
		// An AWT click at (10, 10) is dispatched on the event thread, and the JFXPanel passes it
		// on into the scene.
		SwingUtilities.invokeAndWait(() -> jfx.dispatchEvent(new MouseEvent(jfx, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 10, 10, 1, false, MouseEvent.BUTTON1)));
	}

	static String playAndWait(VideoWeb panel) throws Exception {
		disableSetOffFxThread = false;
		panel.playVideo(WATCH);
		// The disabled check is queued behind any runLater work that playVideo has already posted,
		// so the block must be set or queued before playVideo returns.
		assertTrue(disabled(panel));
		waitFor(() -> page(panel).contains("<iframe"));
		String page = page(panel);
		// The body must hold one iframe and nothing else, and it must have lost the bgcolor
		// attribute that the blank page has.
		assertTrue(page.matches("<html><head></head><body><iframe [^<]*></iframe></body></html>"), page);
		return page;
	}

	@Test
	void sizeIsFixed() {
		video.setMinimumSize(new Dimension(1, 1));
		video.setMaximumSize(new Dimension(2000, 2000));
		Dimension size = new Dimension(366, 220);
		assertEquals(size, video.getPreferredSize());
		assertEquals(size, video.getMinimumSize());
		assertEquals(size, video.getMaximumSize());
	}

	@Test
	void playLoadsTheIframeAndBlocksInputFor5Seconds() throws Exception {
		long start = System.currentTimeMillis();
		String page = playAndWait(video);
		assertTrue(page.contains(" width=\"356\" height=\"200\" "), page);
		// In outerHTML, & inside an attribute is written as &amp;; autoplay=1 must be the first
		// query parameter.
		assertTrue(page.contains(" src=\"https://www.youtube.com/embed/" + ID + "?autoplay=1&amp;"), page);
		waitFor(() -> !disabled(video));
		long blocked = System.currentTimeMillis() - start;
		// The 100 ms below 5 s allows for timer granularity, and the 15 s cap fails a block that
		// lasts far too long.
		assertTrue(blocked >= 4900 && blocked < 15000, "blocked " + blocked + " ms");
		assertFalse(disableSetOffFxThread);
	}

	@Test
	void playWithBadUrlEndsTheJvm() throws Exception {
		// The first case uses http instead of https. The second appends one character, making the
		// URL 44 characters against the 43 expected.
		String[][] cases = { { "http://www.youtube.com/watch?v=" + ID, "Error de url de youtube" },
				{ WATCH + "x", "Error de longitud 43" } };
		for (String[] c : cases) {
			// The child runs this class's main with the classpath that Surefire gives the tests.
			Process child = new ProcessBuilder(JAVA, "-cp", System.getProperty("surefire.test.class.path"),
					"tds.video.VideoWebTest", c[0]).redirectErrorStream(true).start();
			// Output is read to the end before waitFor, so the child cannot stall on a full pipe;
			// stderr is merged into the same stream.
			String out = new String(child.getInputStream().readAllBytes());
			assertEquals(1, child.waitFor(), out);
			assertTrue(out.contains(c[1]), out);
		}
	}

	@Test
	void stopBlanksThePageAndClicksNoLongerReload() throws Exception {
		playAndWait(video);
		waitFor(() -> !disabled(video));
		video.cancel();
		// After cancel, a click still blocks input and then releases it, but it must leave the
		// page blank instead of reloading the video.
		waitFor(() -> page(video).equals(BLANK));
		click(video);
		waitFor(() -> disabled(video));
		waitFor(() -> !disabled(video));
		assertEquals(BLANK, page(video));
	}

	@Test
	void clickBlocksInputFor3SecondsAndReloadsALostVideo() throws Exception {
		String played = playAndWait(video);
		waitFor(() -> !disabled(video));
		// Replacing the body makes the page look as if the video were lost, and the click must
		// restore exactly the page that was played.
		script(video, "document.body.innerHTML = 'otro'");
		assertNotEquals(played, page(video));
		long start = System.currentTimeMillis();
		click(video);
		waitFor(() -> disabled(video));
		waitFor(() -> page(video).equals(played));
		long reloaded = System.currentTimeMillis() - start;
		waitFor(() -> !disabled(video));
		long blocked = System.currentTimeMillis() - start;
		// The reload is expected no sooner than about 2 s after the click, and the block to last
		// about 3 s.
		assertTrue(reloaded >= 1900, "reloaded after " + reloaded + " ms");
		assertTrue(blocked >= 2900 && blocked < 15000, "blocked " + blocked + " ms");
		assertFalse(disableSetOffFxThread);
	}

	@Test
	void thumbnails() throws Exception {
		// A URL that is not a YouTube URL must give a white 120x90 thumbnail, and the small one is
		// half that, 60x45.
		assertThumb(video.getThumb("https://example.org/"), 120, 90, Color.WHITE);
		assertThumb(video.getSmallThumb("https://example.org/"), 60, 45, Color.WHITE);
		int port;
		// Binding port 0 picks a free port, which is released so that ThumbServer can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The JVM runs ThumbServer as a single-file source program, with its path relative to the
		// working directory.
		Process server = new ProcessBuilder(JAVA, "stubs/ThumbServer.java", "" + port).start();
		try {
			// The server's first line of output is printed after start, so reading it means the
			// server is ready.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + port);
			// (240, 180) is the centre of the 480x360 image that is served.
			BufferedImage served = ImageIO.read(new URL("http://img.youtube.com/vi/" + ID + "/0.jpg"));
			Color color = new Color(served.getRGB(240, 180));
			assertThumb(video.getThumb(WATCH), 120, 90, color);
			assertThumb(video.getSmallThumb(WATCH), 60, 45, color);
		} finally {
			server.destroy();
		}
	}

	/**
	 * This checks that loading completed, the size is right, and the centre pixel is within a
	 * summed RGB distance of 30 of the colour, which leaves room for JPEG and scaling error. A
	 * white thumbnail passes only if the centre is close to white.
	 */
	static void assertThumb(ImageIcon icon, int width, int height, Color color) {
		assertEquals(MediaTracker.COMPLETE, icon.getImageLoadStatus());
		assertEquals(width, icon.getIconWidth());
		assertEquals(height, icon.getIconHeight());
		BufferedImage drawn = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		icon.paintIcon(null, drawn.getGraphics(), 0, 0);
		Color middle = new Color(drawn.getRGB(width / 2, height / 2));
		assertTrue(Math.abs(middle.getRed() - color.getRed()) + Math.abs(middle.getGreen() - color.getGreen())
				+ Math.abs(middle.getBlue() - color.getBlue()) < 30, middle + " is not " + color);
	}

	@Test
	void version() {
		assertEquals("version 1.1 - Ana Ejemplo - (c) 2018-2021 Instituto Ejemplo", video.getVersion());
	}

}
