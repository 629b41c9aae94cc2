package com.dm.ui;

import com.dm.util.ImageFactory;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A wizard dialog: an image pane on the left, the content pane in the middle and a row of buttons
 * at the bottom. getContentPane returns the middle panel, which the wizards lay out.
 */
public class DmDialog extends JDialog {

	private JPanel imagePane = new JPanel(new BorderLayout());

	private JLabel imageLabel = new JLabel();

	private JPanel contentPane = new JPanel();

	private JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 6));

	public DmDialog() {
		init();
	}

	public DmDialog(Frame owner, boolean modal) {
		super(owner, modal);
		init();
	}

	public DmDialog(Dialog owner, boolean modal) {
		super(owner, modal);
		init();
	}

	private void init() {
		Container pane = super.getContentPane();
		pane.setLayout(new BorderLayout());
		imagePane.add(imageLabel, BorderLayout.NORTH);
		pane.add(imagePane, BorderLayout.WEST);
		pane.add(contentPane, BorderLayout.CENTER);
		pane.add(buttonPane, BorderLayout.SOUTH);
	}

	public Container getContentPane() {
		return contentPane == null ? super.getContentPane() : contentPane;
	}

	public JPanel getImagePane() {
		return imagePane;
	}

	public void setImage(String name) {
		imageLabel.setIcon(ImageFactory.getIcon(name));
	}

	public void addAction(Action action) {
		buttonPane.add(new JButton(action));
	}
}
