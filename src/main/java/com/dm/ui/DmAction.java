package com.dm.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * An action named from the bundle: action.&lt;name&gt;.text and action.&lt;name&gt;.tooltips.
 * actionPerformed hands on to the listener set with setActionListener; subclasses override it.
 */
public class DmAction extends AbstractAction {

	private ActionListener actionListener = null;

	public DmAction(String name, ResourceBundle res) {
		super(res.getString("action." + name + ".text"));
		putValue(SHORT_DESCRIPTION, res.getString("action." + name + ".tooltips"));
	}

	public void setActionListener(ActionListener l) {
		actionListener = l;
	}

	public void actionPerformed(ActionEvent e) {
		if (actionListener != null)
			actionListener.actionPerformed(e);
	}
}
