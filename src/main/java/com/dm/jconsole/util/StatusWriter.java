/*
 * Shows a status message on the frame and clears it five seconds later; each write restarts one
 * shared one-shot timer, so only the last message is cleared and earlier timeouts are cancelled. A
 * null frame makes writing and clearing do nothing.
 */
package com.dm.jconsole.util;

import com.dm.jconsole.JConsoleFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Timer;

public class StatusWriter {
	private JConsoleFrame frame = null;
	private int delayMillis = 5000;	

	// clears the status text once the timer fires
	private AbstractAction clearAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if (frame == null)
				return;
			frame.setStatus("");			
		}
	};
	/**
	 * The timer reads delayMillis when this field is set, which works only because delayMillis is
	 * declared above it; changing delayMillis later does not change the timer.
	 */
	private Timer statusTimer = new Timer(delayMillis, clearAction);

	public StatusWriter(JConsoleFrame writeTo) {
		super();
		frame = writeTo;
		statusTimer.setRepeats(false);
	}
	
	public void writeStatus(String status) {
		if (frame == null)
			return;
		frame.setStatus(status);
		Util.sysOut("status");
		// restart rather than start, so two quick writes leave the second message up for the full
		// delay.
		statusTimer.restart();
	}
	
	public static void main(String[] args) {
		JConsoleFrame f = null;
		StatusWriter e = new StatusWriter(f);
		e.writeStatus("sfsfsdfsd");
		e.writeStatus("sfsfsdfsd");
	}
	
	

}
