package com.dm.util;

import javax.swing.ImageIcon;

/**
 * Loads the console's icons from the images folder beside this class.
 */
public class ImageFactory {

	public static ImageIcon getIcon(String name) {
		return new ImageIcon(ImageFactory.class.getResource("images/" + name));
	}
}
