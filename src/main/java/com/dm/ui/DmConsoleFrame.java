package com.dm.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The console window: a menu bar, a toolbar, the console tree on the left of a split pane with
 * the selected node's content on the right, and a status line. Subclasses build their menus and
 * tree in dmInit, which the constructor calls last.
 */
public abstract class DmConsoleFrame extends JFrame {

	private JMenuBar mainMenuBar = new JMenuBar();

	private JToolBar mainToolBar = new JToolBar();

	private JTree consoleTree = new JTree(new DefaultMutableTreeNode());

	private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

	private JLabel statusLabel = new JLabel(" ");

	private ResourceBundle resourceBundle = null;

	private DmDefaultConsoleNode selectedNode = null;

	public DmConsoleFrame() {
		setJMenuBar(mainMenuBar);
		mainToolBar.setFloatable(false);
		consoleTree.setCellRenderer(new DefaultTreeCellRenderer() {
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
					boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				DmDefaultConsoleNode node = getConsoleNode(value);
				if (node != null && node.nodeIcon != null)
					setIcon(node.nodeIcon);
				return this;
			}
		});
		consoleTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				TreePath path = consoleTree.getSelectionPath();
				selectNode(path == null ? null : getConsoleNode(path.getLastPathComponent()));
			}
		});
		consoleTree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showActions(e);
			}

			public void mouseReleased(MouseEvent e) {
				showActions(e);
			}
		});
		splitPane.setLeftComponent(new JScrollPane(consoleTree));
		splitPane.setRightComponent(new JPanel());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainToolBar, BorderLayout.NORTH);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		getContentPane().add(statusLabel, BorderLayout.SOUTH);
		try {
			dmInit();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public abstract void dmInit() throws Exception;

	public JMenuBar getMainMenuBar() {
		return mainMenuBar;
	}

	public JToolBar getMainToolBar() {
		return mainToolBar;
	}

	public JSplitPane getSplitPane() {
		return splitPane;
	}

	public JTree getConsoleTree() {
		return consoleTree;
	}

	public void setResourceBundle(ResourceBundle res) {
		resourceBundle = res;
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public void setStatus(String status) {
		statusLabel.setText(status == null || status.length() == 0 ? " " : status);
	}

	/**
	 * The menu of the menu bar with this text; a new one is added at the end when there is none.
	 */
	public JMenu getMenu(String text) {
		for (int i = 0; i < mainMenuBar.getMenuCount(); i++) {
			if (mainMenuBar.getMenu(i).getText().equals(text))
				return mainMenuBar.getMenu(i);
		}
		return mainMenuBar.add(new JMenu(text));
	}

	/**
	 * Adds a console-wide action to the help menu (menu.help) and to the toolbar.
	 */
	public void addAction(Action action) {
		getMenu(getResourceBundle().getString("menu.help")).add(action);
		mainToolBar.add(action);
	}

	/**
	 * Shows the tree of console nodes; each is told setNodeStatus(0) as it is put in the tree.
	 */
	public void setRootNode(DmDefaultConsoleNode root) {
		consoleTree.setModel(new DefaultTreeModel(createTreeNode(root)));
		for (int i = 0; i < consoleTree.getRowCount(); i++)
			consoleTree.expandRow(i);
	}

	private DefaultMutableTreeNode createTreeNode(DmDefaultConsoleNode node) {
		DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(node);
		node.tree = consoleTree;
		node.setNodeStatus(0);
		for (int i = 0; i < node.children.size(); i++)
			treeNode.add(createTreeNode((DmDefaultConsoleNode) node.children.get(i)));
		return treeNode;
	}

	private static DmDefaultConsoleNode getConsoleNode(Object treeNode) {
		Object node = ((DefaultMutableTreeNode) treeNode).getUserObject();
		return node instanceof DmDefaultConsoleNode ? (DmDefaultConsoleNode) node : null;
	}

	/**
	 * The node left is told setNodeStatus(2); the node selected shows its content pane and is told
	 * setNodeStatus(1).
	 */
	private void selectNode(DmDefaultConsoleNode node) {
		if (node == selectedNode)
			return;
		if (selectedNode != null)
			selectedNode.setNodeStatus(2);
		selectedNode = node;
		int divider = splitPane.getDividerLocation();
		Container content = node == null ? null : node.getContentPane();
		splitPane.setRightComponent(content == null ? new JPanel() : content);
		splitPane.setDividerLocation(divider);
		if (node != null)
			node.setNodeStatus(1);
	}

	private void showActions(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		TreePath path = consoleTree.getPathForLocation(e.getX(), e.getY());
		if (path == null)
			return;
		consoleTree.setSelectionPath(path);
		DmDefaultConsoleNode node = getConsoleNode(path.getLastPathComponent());
		if (node == null || node.actions.isEmpty())
			return;
		JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < node.actions.size(); i++)
			menu.add((Action) node.actions.get(i));
		menu.show(consoleTree, e.getX(), e.getY());
	}
}
