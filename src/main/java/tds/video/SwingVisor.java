package tds.video;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Subclasses inherit the empty update, so any call to update draws nothing.
 */
public class SwingVisor extends JPanel {

	// update vacio: no se borra el fondo antes de repintar
	@Override
	public void update(Graphics g) {

	}

}
