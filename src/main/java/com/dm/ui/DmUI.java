package com.dm.ui;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.UIManager;

public class DmUI {

	/**
	 * 4 is the platform's own look and feel; any other number keeps Java's cross-platform one.
	 */
	public static void setLookAndFeel(int type) {
		try {
			UIManager.setLookAndFeel(type == 4 ? UIManager.getSystemLookAndFeelClassName()
					: UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void centerWindow(Window w) {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = w.getSize();
		w.setLocation(Math.max(0, (screen.width - size.width) / 2),
				Math.max(0, (screen.height - size.height) / 2));
	}
}
