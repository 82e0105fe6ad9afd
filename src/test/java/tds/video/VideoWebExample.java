/*
 * Shows a VideoWeb panel stacked above a row of controls in one window. Play passes the field's
 * text to playVideo and then reloads both thumbnails from that same text; Stop calls cancel. All
 * of the window is built inside invokeLater, on the Swing event thread.
 */
package tds.video;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Example program: a VideoWeb in a window, with a URL field, Play, Stop and the two thumbnails.
 * The argument "hd" builds the HD panel.
 */
public class VideoWebExample {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			// Any argument other than exactly "hd" in first place, or no argument at all, gives
			// the standard panel.
			VideoWeb video = new VideoWeb(args.length > 0 && args[0].equals("hd"));
			JTextField url = new JTextField("https://www.youtube.com/watch?v=", 30);
			// Before anything is played, both thumbnails are asked for with an empty URL.
			JLabel thumb = new JLabel(video.getThumb(""));
			JLabel smallThumb = new JLabel(video.getSmallThumb(""));
			JButton play = new JButton("Play");
			play.addActionListener(e -> {
				video.playVideo(url.getText());
				thumb.setIcon(video.getThumb(url.getText()));
				smallThumb.setIcon(video.getSmallThumb(url.getText()));
			});
			JButton stop = new JButton("Stop");
			stop.addActionListener(e -> video.cancel());

			JPanel controls = new JPanel();
			controls.add(url);
			controls.add(play);
			controls.add(stop);
			controls.add(thumb);
			controls.add(smallThumb);

			// The window title is the panel's version text.
			JFrame frame = new JFrame(video.getVersion());
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			// The Y_AXIS layout puts the video above the controls, in the order they are added.
			frame.getContentPane().setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
			frame.add(video);
			frame.add(controls);
			frame.pack();
			frame.setVisible(true);
		});
	}

}
