package com.dm.jconsole.util;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Accepts a text field holding a whole number from min to max.
 */
public class IntVerifier extends InputVerifier {

	public static int maximum = Integer.MAX_VALUE;

	private int min;

	private int max;

	public IntVerifier(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public boolean verify(JComponent input) {
		try {
			int value = Integer.parseInt(((JTextComponent) input).getText().trim());
			return value >= min && value <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
