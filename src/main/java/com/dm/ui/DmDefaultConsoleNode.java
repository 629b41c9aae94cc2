package com.dm.ui;

import java.awt.Container;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTree;

/**
 * A node of the console tree: its label (node.&lt;name&gt;.text in the bundle), the content pane
 * the frame shows while it is selected, its children, its actions (on its right-click menu) and
 * its icon.
 */
public class DmDefaultConsoleNode {

	private String text;

	private Container contentPane = new JPanel();

	Vector children = new Vector();

	Vector actions = new Vector();

	ImageIcon nodeIcon = null;

	/**
	 * The tree showing this node, set by DmConsoleFrame.setRootNode.
	 */
	JTree tree = null;

	public DmDefaultConsoleNode(String name, ResourceBundle res) {
		text = res.getString("node." + name + ".text");
	}

	public Container getContentPane() {
		return contentPane;
	}

	public void addChild(DmDefaultConsoleNode child) {
		children.add(child);
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	public void setNodeIcon(ImageIcon icon) {
		nodeIcon = icon;
		if (tree != null)
			tree.repaint();
	}

	/**
	 * 0 when the node is put in the tree, 1 when it is selected, 2 when it is left.
	 */
	public void setNodeStatus(int status) {
	}

	public String toString() {
		return text;
	}
}
