/*
 * Checks that the HD panel's preferred and maximum sizes are both 544x320 and that the iframe it
 * loads matches, using the shared helpers in VideoWebTest.
 */
package tds.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

/**
 * In a JVM of its own: the HD sizes are static and change every panel.
 */
class VideoWebHdTest {

	@Test
	void hdPanelAndIframe() throws Exception {
		VideoWeb video = VideoWebTest.show(true);
		assertEquals(new Dimension(544, 320), video.getPreferredSize());
		assertEquals(new Dimension(544, 320), video.getMaximumSize());
		String page = VideoWebTest.playAndWait(video);
		// The iframe is 10 px narrower and 20 px shorter than the panel, the same margins as the
		// standard 366x220 panel and its 356x200 iframe.
		assertTrue(page.contains(" width=\"534\" height=\"300\" "), page);
	}

}
