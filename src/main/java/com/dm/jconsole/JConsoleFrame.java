/*
 * Builds the main console window and its tree of nodes. dmInit sets the icon, title and split
 * divider, wires the exit and about actions into the menus and toolbar, then builds the tree under
 * the static root. Before any child node is created, checkEnvironment can end the process through
 * System.exit when dm_home or the ini file cannot be found. InstanceNode.parentFrame is set to
 * this frame first, because the dialogs and the StatusWriter use it. The button, menu items and
 * root are static and shared by every frame, so each dmInit call adds another listener to the same
 * components.
 */
package com.dm.jconsole;

import com.dm.jconsole.util.FileLocater;
import com.dm.jconsole.util.StatusWriter;
import com.dm.jconsole.util.Util;
import com.dm.ui.DmAboutDialog;
import com.dm.ui.DmAction;
import com.dm.ui.DmConsoleFrame;
import com.dm.ui.DmDefaultConsoleNode;
import com.dm.util.ImageFactory;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

public class JConsoleFrame extends DmConsoleFrame {

	/**
	 * Read from JConsole.res when the class is initialised, so that bundle must be ready before
	 * the static menu item labels below are built.
	 */
	private static ResourceBundle bundle = JConsole.res;

	/**
	 * Starts with no text; dmInit gives it its icon, tooltip and exit listener.
	 */
	static JButton exitBtn = new JButton("");

	static JMenuItem exitMenuItem = new JMenuItem(bundle
			.getString("action.exit.text"));

	static JMenuItem aboutMenuItem = new JMenuItem(bundle
			.getString("action.about.text"));

	/**
	 * A new root is made on each dmInit call, with the local station node as its only direct
	 * child.
	 */
	static DmDefaultConsoleNode root = null;

	private ConfigManagerNode configManagerNode = null;

	private AgentNode agentNode = null;	

	private BackupNode backupNode = null;

	/**
	 * Built with the frame as its owner, and the same dialog is shown again on each About action.
	 */
	private DmAboutDialog aboutDialog = new DmAboutDialog(this, "JConsole");

	public ResourceBundle getResourceBundle() {

		return JConsole.res;
	}

	public void dmInit() throws Exception {

		Image image = ImageFactory.getIcon("JConsole.png").getImage();

		this.setIconImage(image);

		ResourceBundle res = this.getResourceBundle();

		this.setTitle(res.getString("app.title"));

		JSplitPane splitPane = this.getSplitPane();

		// Puts the divider 200 pixels from the split pane's leading edge, which leaves room for
		// the tree.
		splitPane.setDividerLocation(200);

		// sys menu
		JMenu systemMenu = new JMenu(res.getString("menu.system"));
		this.getMainMenuBar().add(systemMenu);
		// action
		ImageIcon exitIcon = ImageFactory.getIcon("exit.png");

		exitBtn.setIcon(exitIcon);
		exitBtn.setToolTipText(res.getString("action.exit.tooltips"));
		exitBtn.addActionListener(new SystemExitAction());

		exitMenuItem.setIcon(exitIcon);
		exitMenuItem.setToolTipText(res.getString("action.exit.tooltips"));
		// Alt+X fires the same exit action as the toolbar button.
		exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_DOWN_MASK, false));

		exitMenuItem.addActionListener(new SystemExitAction());
		systemMenu.add(exitMenuItem);
		this.getMainToolBar().add(exitBtn);

		// help menu
		ImageIcon aboutIcon = ImageFactory.getIcon("about.png");
		addAction(new HelpHelpAction());
		aboutMenuItem.setIcon(aboutIcon);
		aboutMenuItem.setToolTipText(res.getString("action.about.tooltips"));
		aboutMenuItem.addActionListener(new HelpAboutAction());
		// Treats the last component of the menu bar as the help menu. If that component is not a
		// JMenu, the cast throws ClassCastException.
		JMenu helpMenu = (JMenu) this.getMainMenuBar().getComponent(
				this.getMainMenuBar().getComponentCount() - 1);
		helpMenu.add(aboutMenuItem);

		// tree
		root = new DmDefaultConsoleNode("root", JConsole.res) {
		};
		this.getConsoleTree().setRowHeight(20);
		LocalStationNode local = new LocalStationNode();

		// Must be set before checkEnvironment and StatusWriter, because both take parentFrame as
		// the dialog owner.
		InstanceNode.parentFrame = this;

		root.addChild(local);

		InstanceNode dm = new InstanceNode("dm");

		checkEnvironment();
		
		StatusWriter sw = new StatusWriter(InstanceNode.parentFrame);
		
		printStartInfo();

		this.configManagerNode = new ConfigManagerNode(dm);

		local.addChild(configManagerNode);
		
		// The personal edition has no agent node.
		if (Util.version != Util.personalVersion) {
			this.agentNode = new AgentNode(dm);
			
			local.addChild(agentNode);
		}

		this.backupNode = new BackupNode("backup");
		
		local.addChild(backupNode);

		// The tree is handed to the frame only after every child node has been attached.
		setRootNode(root);

	}// dmInit;

	/**
	 * Accepts every ini file.
	 */
	public static boolean validDm4Ini() {
		return true;
	}

	/**
	 * Logs dm_home and the ini path through Util.sysOut, framed by separator lines.
	 */
	private void printStartInfo(){
		Util.sysOut("print when create instance node___________________________");
		Util.sysOut("dm_home  is:" + InstanceNode.dm_home);
		Util.sysOut("Dbini_File_PATH      is: " + InstanceNode.Dbini_File_PATH);
		Util.sysOut("__________________________________________________________");
	}
	
	/**
	 * Returns true only when dm_home is non-null and File.exists finds something at that path. A
	 * plain file passes the check as well as a folder.
	 */
	private boolean dmHomeExists() {
		File file = null;
		if (InstanceNode.dm_home == null) {
			return false;
		}
		file = new File(InstanceNode.dm_home);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every failure path shows a dialog and calls System.exit(0). A dm_home that is unset or names
	 * no folder counts as missing here.
	 */
	private void checkEnvironment() {
		// 检查dm_home是否存在
		if (!dmHomeExists()) {
			JOptionPane.showMessageDialog(
					InstanceNode.parentFrame,
					bundle.getString("error.systemPara.notExist") + "\n"
							+ bundle.getString("String.config.dm_home"),
					bundle.getString("String.dm_home.unknown"),
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		// 检查dm.ini
		if (FileLocater.locateFilePath(InstanceNode.Dbini_File_PATH,
				InstanceNode.Dbini_File_PATH
						+ bundle.getString("error.system.run"),
				InstanceNode.parentFrame, true) == null)
			System.exit(0);
		if (!validDm4Ini()) {
			int re = JOptionPane.showConfirmDialog(
					InstanceNode.parentFrame,
					bundle.getString("String.path.text")
							+ InstanceNode.Dbini_File_PATH
							+ bundle.getString("String.dm_ini.invalid") + "\n"
							+ bundle.getString("error.dm_ini.invalid") + "\n"
							+ bundle.getString("String.replace.dm_ini"),
					bundle.getString("error.ini.invalid"),
					JOptionPane.OK_CANCEL_OPTION);
			// Only Cancel exits here. Closing the dialog returns CLOSED_OPTION (-1), which goes on
			// into the replacement loop.
			if (re == JOptionPane.CANCEL_OPTION)
				System.exit(0);
			// 替换
			while (true) {
				String sdb = FileLocater.appointNewPath(
						InstanceNode.Dbini_File_PATH, null,
						InstanceNode.parentFrame, false);
				if (sdb == null)
					System.exit(0);
				FileLocater.recoveryFile(sdb, InstanceNode.Dbini_File_PATH);
				// 再次校验
				if (validDm4Ini())
					break;
				else {
					re = JOptionPane.showConfirmDialog(
							InstanceNode.parentFrame,
							bundle.getString("error.dm_ini.appoint") + "\n"
									+ bundle.getString("String.dm_ini.reappoint"),
							bundle.getString("error.ini.invalid"),
							JOptionPane.OK_CANCEL_OPTION);
					if (re == JOptionPane.CANCEL_OPTION)
						System.exit(0);
				}
			}// while1;
		}// if;dm.ini无效
	}

	/**
	 * Exits with status 0 and no further checks. It is shared by the toolbar button and the menu
	 * item.
	 */
	class SystemExitAction extends DmAction {
		public SystemExitAction() {
			super("exit", JConsole.res);
		}

		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	}

	class HelpAboutAction extends DmAction {
		public HelpAboutAction() {
			super("about", JConsole.res);
		}

		public void actionPerformed(ActionEvent e) {
			aboutDialog.setVisible(true);
		}
	}

	class HelpHelpAction extends DmAction {
		public HelpHelpAction() {
			super("help", JConsole.res);
		}

		public void actionPerformed(ActionEvent e) {
		}
	}

}
