/*
 * An embeddable Swing panel that plays a YouTube video inside a JavaFX WebView hosted in a
 * JFXPanel. The constructor builds the Swing layout and defers scene creation to the FX thread.
 * playVideo() validates a watch URL and loads an iframe page; cancel() blanks it. A click on the
 * panel disables the FX scene for a few seconds, and a reload task restores the iframe page if the
 * content has changed. The timers, the WebView, the root group and the activo flag are static, so
 * every instance shares them.
 */
package tds.video;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.Serializable;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;

public class VideoWeb extends SwingVisor implements Serializable {

	/**
	 * Static, so the hd constructor changes the size for every VideoWeb built afterwards and for
	 * the iframe size in playVideo.
	 */
	private static int ANCHO_VIDEO = 356;
	private static int ALTO_VIDEO = 200;
	/**
	 * Extra height added around the video in every size calculation, e.g. default height 200 + 20
	 * = 220.
	 */
	private final int bordeVAdd = 20;
	private String reproducir; // html url youtube
	/**
	 * Set when a video is loaded and cleared by cancel(), so the reload task only restores the
	 * iframe while a video is meant to be showing.
	 */
	private boolean iniciadoVideo = false;

	private static final Group root = new Group();
	private JFXPanel jFXPanel;
	/**
	 * True while clicks may start a new disable period; it is reset to true only when the
	 * scheduled task runs.
	 */
	private static boolean activo = true;
	private static WebView webView;
	private static Timer timerRecarga;
	private static TimerTask taskRecarga;
	/**
	 * A cancelled java.util.Timer cannot schedule again, so every scheduling site below replaces
	 * it with a new Timer.
	 */
	private static Timer timer = new Timer();
	private static TimerTask task = new TimerTask() {
		@Override
		public void run() {

			root.setDisable(false);
			timer.cancel();
			timer.purge();
			activo = true;
		}
	};

	/**
	 * Must run on the FX thread; it assigns the shared static webView, so each new instance
	 * replaces the one all methods act on.
	 */
	private static void initFxLater(JFXPanel panel) {

		// scene creation
		Scene scene = new Scene(root, ANCHO_VIDEO, ALTO_VIDEO);

		webView = new WebView();

		((Group) scene.getRoot()).getChildren().add(webView);

		panel.setScene(scene);

	}

	public VideoWeb() {
		VideoWebIni();
	}

	/**
	 * With hd the size becomes 534x300, keeping the 16:9 ratio of the default 356x200.
	 */
	public VideoWeb(boolean hd) {
		if (hd) {
			ANCHO_VIDEO = 534; // 16:9
			ALTO_VIDEO = 300;
		}
		VideoWebIni();
	}

	public void VideoWebIni() {
		Platform.setImplicitExit(false);
		// The spec version is parsed as a float, e.g. "1.8" gives 1.8f and passes, while "1.7"
		// gives 1.7f and ends the process.
		if (Float.parseFloat(System.getProperty("java.vm.specification.version")) < 1.8f) {
			System.out.println("Requiere version Java 1.8.0_181 o superior (1):"
					+ Float.parseFloat(System.getProperty("java.vm.specification.version")));
			System.exit(1);
		}

		// The rigid areas of 1 and 9 pixels on either side of the JFXPanel account for the +10 in
		// every width, e.g. 356 + 10 = 366.
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		setMinimumSize(new Dimension((ANCHO_VIDEO + 10), ALTO_VIDEO + bordeVAdd));
		setMaximumSize(new Dimension((ANCHO_VIDEO + 10), ALTO_VIDEO + bordeVAdd));
		this.setBackground(Color.WHITE);

		jFXPanel = new JFXPanel();
		jFXPanel.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Only the first click in a period acts; the scene is disabled at once and
				// re-enabled by the timer task 3 seconds later.
				if (activo) {
					Platform.runLater(new Runnable() {

						@Override
						public void run() {
							root.setDisable(true);
							activo = false;
							// A TimerTask cannot be scheduled twice, so fresh tasks are built on
							// every click.
							task = new TimerTask() {
								@Override
								public void run() {
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											root.setDisable(false);
										}
									});
									timer.cancel();
									timer.purge();
									activo = true;
								}
							};
							// Runs 2 seconds after the click, before the 3-second re-enable, and
							// hops back to the FX thread because WebEngine may only be used there.
							taskRecarga = new TimerTask() {
								@Override
								public void run() {
									timerRecarga.cancel();
									timerRecarga.purge();
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											if (iniciadoVideo) {
												String contenidoActual = (String) webView.getEngine()
														.executeScript("document.documentElement.outerHTML");
												// The loaded iframe is compared against the full
												// serialized document the engine reports, wrapped in
												// an empty head and body.
												String debeser = "<html><head></head><body>" + reproducir
														+ "</body></html>";
												// si el contenido ya no es el video, se vuelve a cargar
												if (!contenidoActual.equals(debeser)) {
													webView.getEngine().loadContent(reproducir);
												}
											}
										}
									});

								}
							};

							// Cancelling first drops any pending re-enable from an earlier click
							// or from playVideo before the new one is scheduled.
							timer.cancel();
							timer = new Timer();
							timer.schedule(task, 3000L);
							if (timerRecarga != null) {
								timerRecarga.cancel();
							}
							timerRecarga = new Timer();
							timerRecarga.schedule(taskRecarga, 2000L);
						}
					});

				}
			}

			@Override
			public void mousePressed(MouseEvent e) {

			}

			@Override
			public void mouseReleased(MouseEvent e) {

			}

			@Override
			public void mouseEntered(MouseEvent e) {

			}

			@Override
			public void mouseExited(MouseEvent e) {

			}

		});

		jFXPanel.setBounds(0, 0, ANCHO_VIDEO + 20, ALTO_VIDEO);

		add(Box.createRigidArea(new Dimension(1, ALTO_VIDEO + bordeVAdd)));
		add(jFXPanel);
		add(Box.createRigidArea(new Dimension(9, ALTO_VIDEO + bordeVAdd)));
		this.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));

		// Scene creation is deferred, so webView stays null until this runnable has run on the FX
		// thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				initFxLater(jFXPanel);
			}
		});

	}

	/**
	 * An invalid URL ends the whole process instead of throwing.
	 */
	public void playVideo(String url) {
		if (!url.startsWith("https://www.youtube.com/watch?v=")) {
			System.out.println("Error de url de youtube: debe empezar por https://www.youtube.com/watch?v=");
			System.exit(1);
		}
		// The 32-character prefix plus an 11-character id gives the required length of 43.
		if (url.length() != 43) {
			System.out.println("Error de longitud 43");
			System.exit(1);
		}

		// se escapa la url para no romper el atributo src del iframe
		String url_embed = url.replace("watch?v=", "embed/").replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");

		// The iframe is sized from the current static video size, and its query parameters are
		// already escaped with &amp; for HTML.
		reproducir = "<iframe frameborder=\"0\" scrolling=\"no\" marginheight=\"0\" marginwidth=\"0\" width=\""
				+ ANCHO_VIDEO + "\" height=\"" + ALTO_VIDEO
				+ "\" type=\"text/html\" src=\"" + url_embed
				+ "?autoplay=1&amp;fs=0&amp;iv_load_policy=3&amp;showinfo=0&amp;rel=0&amp;cc_load_policy=0&amp;start=0&amp;end=0&amp;origin=undefined&amp;modestbranding=1\"></iframe>";

		Platform.setImplicitExit(false);

		// After loading, input is blocked for 5 seconds through the same static task and timer
		// used by clicks.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				iniciadoVideo = true;
				webView.getEngine().loadContent(reproducir);
				root.setDisable(true);
				activo = false;
				task = new TimerTask() {
					@Override
					public void run() {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								root.setDisable(false);
							}
						});
						timer.cancel();
						timer.purge();
						activo = true;
					}
				};
				timer.cancel();
				timer = new Timer();
				timer.schedule(task, 5000L);
			}
		});

	}

	/**
	 * Clearing iniciadoVideo keeps a pending reload task from putting the video back.
	 */
	public void cancel() {
		String blanco = "<html><body bgcolor=\"white\"></body></html>";

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				webView.getEngine().loadContent(blanco);
				iniciadoVideo = false;
			}
		});

	}

	public String getVersion() {
		return "version 1.1 - Ana Ejemplo - (c) 2018-2021 Instituto Ejemplo";
	}

	public ImageIcon getThumb(String urlyoutube) {
		// The bundled image is the fallback when the URL fails validation or the remote URL cannot
		// be built.
		ImageIcon imgThumb = new ImageIcon(this.getClass().getResource("/noThumb.jpg"));
		if (urlyoutube.startsWith("https://www.youtube.com/watch?v=") && urlyoutube.length() == 43) {
			// The id is everything after the first '=', which is the one in "?v=".
			String idvideo = urlyoutube.substring((urlyoutube.indexOf('=') + 1));
			try {
				imgThumb = new ImageIcon(new URL("http://img.youtube.com/vi/" + idvideo + "/0.jpg"));
			} catch (Exception e) { // no tiene miniatura
			}
		}
		Image image = imgThumb.getImage(); // transform it
		// The result is always 120x90, whatever size was loaded.
		Image nueva = image.getScaledInstance(120, 90, java.awt.Image.SCALE_SMOOTH); // scale it the smooth way
		imgThumb = new ImageIcon(nueva); // transform it back

		return imgThumb;
	}

	/**
	 * Same as getThumb but scaled to 60x45.
	 */
	public ImageIcon getSmallThumb(String urlyoutube) {
		ImageIcon imgThumb = new ImageIcon(this.getClass().getResource("/noThumb.jpg"));
		if (urlyoutube.startsWith("https://www.youtube.com/watch?v=") && urlyoutube.length() == 43) {
			String idvideo = urlyoutube.substring((urlyoutube.indexOf('=') + 1));
			try {
				imgThumb = new ImageIcon(new URL("http://img.youtube.com/vi/" + idvideo + "/0.jpg"));
			} catch (Exception e) { // no tiene miniatura
			}
		}
		Image image = imgThumb.getImage(); // transform it
		Image nueva = image.getScaledInstance(60, 45, java.awt.Image.SCALE_SMOOTH); // scale it the smooth way
		imgThumb = new ImageIcon(nueva); // transform it back

		return imgThumb;
	}

	@Override
	public Dimension getPreferredSize() {
		// Fixed size from the static dimensions, e.g. 366x220 by default or 544x320 in hd.
		return new Dimension((ANCHO_VIDEO + 10), ALTO_VIDEO + bordeVAdd);
	}

	@Override
	public void setMinimumSize(Dimension x) {
		// The argument is ignored, so the panel's limits always match the preferred size.
		super.setMinimumSize(new Dimension((ANCHO_VIDEO + 10), ALTO_VIDEO + bordeVAdd));
	}

	@Override
	public void setMaximumSize(Dimension x) {
		super.setMaximumSize(new Dimension((ANCHO_VIDEO + 10), ALTO_VIDEO + bordeVAdd));
	}

}
