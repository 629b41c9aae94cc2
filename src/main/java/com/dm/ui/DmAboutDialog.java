/*
 * Builds a modal box with the given name as its title and first line and the version text under
 * it; the OK button only hides the box, leaving its disposal to the caller.
 */
package com.dm.ui;

import com.dm.jconsole.version.Version;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Shows the program's name and its version.
 */
public class DmAboutDialog extends JDialog {

	public DmAboutDialog(Frame owner, String name) {
		super(owner, name, true);
		// Two equal rows, name above version, inside an empty margin that only spaces the labels
		// from the frame.
		JPanel text = new JPanel(new GridLayout(2, 1));
		text.setBorder(BorderFactory.createEmptyBorder(15, 30, 5, 30));
		text.add(new JLabel(name, JLabel.CENTER));
		text.add(new JLabel(Version.getVersion(), JLabel.CENTER));
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(ok);
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// The size is fixed by pack before centring, since centerWindow places the box from its
		// current size.
		pack();
		setResizable(false);
		DmUI.centerWindow(this);
	}
}
