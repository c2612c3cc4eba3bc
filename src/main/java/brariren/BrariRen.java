package brariren;

import javax.swing.JFrame;

public class BrariRen {
    // opens the message console window

	public static void main(String[] args) {
		// The frame is held as a plain JFrame, so only JFrame methods are called on it.
		JFrame window = new JTrapFrame();
		window.setTitle("SNMP Message Console");
		// show() makes the window visible, the same as setVisible(true).
		window.show();
	}

}
