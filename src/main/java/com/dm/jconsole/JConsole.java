/*
 * Starts the console application in a fixed order: it loads the resource bundle, reads an optional
 * version argument, sets the look and feel, registers help, builds and shows the main frame, then
 * attaches context help and sizes the toolbar. res and cf are static and shared. Nodes read
 * strings from res, InstanceNode.parentFrame is set to cf, and BackupNode tests cf. res must load
 * before the frame is built, and cf must exist before initHelp and the toolbar code run.
 */
package com.dm.jconsole;

import com.dm.help.DmHelp;
import com.dm.jconsole.util.Util;
import com.dm.ui.DmUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.DefaultFocusManager;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * <p>
 * This is main class of Jconsole
 * it initializes the UI and sets the LAF etc.
 */
public class JConsole {

  public static ResourceBundle res = null;
  public static JConsoleFrame cf = null;

  /**
   * main method, actual entry point for application
   *
   * @param args - optional version number as the first argument
   */
  public static void main(String[] args) {
    System.out.println("system is begin");

    try {
      // If loading fails the program exits with -1, since every node and action reads its text
      // from res.
      res = ResourceBundle.getBundle("resource.ResJConsole");
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit( -1);
    }

    // An argument of "4" sets Util.version to 4. A non-numeric argument is printed and leaves
    // Util.version as it was.
    if (args != null && args.length >= 1) {
      try {
        Util.version = Integer.parseInt(args[0]);
      } catch (NumberFormatException ex) {
        ex.printStackTrace();
      }
    }

    DmUI.setLookAndFeel(4);
     //注册console工具的helpSet，helpset中设置了ContextHelp
    try {
      // Help failures are caught, so the console still starts without help.
      initHelpSet();
    } catch (Throwable y) {
      y.printStackTrace();
      Util.sysOut(" Throwable on initHelpSet");
    }
   //cf is JConsoleFrame
    try {
      cf = new JConsoleFrame();
      //InstanceNode.parentFrame is static value, used to get JFrame object
      InstanceNode.parentFrame = cf;

      cf.setResourceBundle(res);
      cf.pack();
      cf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      cf.setExtendedState(JFrame.MAXIMIZED_BOTH);
      cf.setVisible(true);
    }
    catch (Throwable t) {
      // Any failure while building or showing the frame exits with -1. This guarantees that cf is
      // non-null in the finally block below.
      t.printStackTrace();
      System.exit( -1);
    }
   //初始化help
    try {
      initHelp();
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {

      // Pre-size the toolbar after adding all the controls
      cf.getMainToolBar().setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      // With left-aligned FlowLayout and zero gaps the buttons sit flush together. The preferred
      // height is 30, which leaves room for 28-pixel buttons.
      cf.getMainToolBar().setPreferredSize(new Dimension(2000, 30));
      cf.getMainToolBar().setBorder(null);

      for (int i = 0; i < cf.getMainToolBar().getComponentCount(); i++) {
        // Every toolbar component must be a JButton, otherwise this cast throws.
        JButton b = (JButton) cf.getMainToolBar().getComponent(i);
        b.setPreferredSize(new Dimension(30, 28));
      }
      cf.show();
    }
  }

  static void initHelpSet() {
    // the url of HelpSet and HelpMap file
    URL helpSetUrl = null;
    URL helpMapUrl = null;
    //initial helpbroker
    DmHelp.loadHelpBroker("com.dm.help.DmDefaultHelpBroker");
   //objHelpInfo包括3个值：help集，帮助文件路径，以及帮助包名
    Object[] o = new Object[3];
    // Both URLs are still null, so only the broker and the package name give DmHelp real values.
    o[0] = helpSetUrl; //help开始文件
    o[1] = helpMapUrl; //帮助文件
    o[2] = "dm.jconsole";
    DmHelp.setHelpInfo(o);
  }

  //把context HelpKey放到菜单和工具栏
  static void initHelp() {
    // ---------  context help ---------
    // set default HelpID for concole tools
    DmHelp.setDefaultHelpID("com.dm.ui.DmDefaultConsoleNode");

    // enable help key for main menu
    DmHelp.enableHelp(cf.getMainMenuBar(), "consoletools");
    // enable help key for submenus
    JMenuBar mb = cf.getMainMenuBar();
    // The menu bar needs at least two components, or getComponent throws.
    DmHelp.enableHelp(mb.getComponent(0), "com.dm.ui.DmDefaultConsoleNode");
    DmHelp.enableHelp(mb.getComponent(1), "com.dm.ui.DmDefaultConsoleNode");

    // enable help key for tool bar
    DmHelp.enableHelp(cf.getMainToolBar(), "consoletools");
    // enable help for certain button
    DmHelp.enableHelpOnButton(cf.getMenu(res.getString("menu.help")).
                              getItem(0), "com.dm.ui.DmDefaultConsoleNode");
    // The toolbar item at index 1 must be a JButton.
    DmHelp.enableHelpOnButton( (JButton) cf.getMainToolBar().
                              getComponentAtIndex(1),
                              "com.dm.ui.DmDefaultConsoleNode");

    JButton but = null;
    int i = cf.getMainToolBar().getComponentCount();
    // Each guard checks the component count first. With exactly 5 components, only index 4 gets
    // "backup" help.
    if (i >= 5) {
        but = (JButton) cf.getMainToolBar().getComponent(4);
       if (but != null) {
           DmHelp.enableHelp(but, "backup");
       }
    }
    if (i >= 6) {
       but = (JButton) cf.getMainToolBar().getComponent(5);
       if (but != null) {
           DmHelp.enableHelp(but, "removefile");
       }
    }
    final JTree tree = cf.getConsoleTree();
    // This replaces the global focus manager so F1 is caught anywhere. Calling super first keeps
    // normal key handling intact.
    FocusManager.setCurrentManager(new DefaultFocusManager() {
      public void processKeyEvent(Component c, KeyEvent e) {
        super.processKeyEvent(c, e);
        if (e.getID() != KeyEvent.KEY_PRESSED) {
           return;
        }
        if (e.getKeyCode() != KeyEvent.VK_F1)  {
           return;
        }

        // F1 outside the console tree, or with no usable selection, opens the default help ID.
        if (!c.equals(tree)) {
           DmHelp.showDefaultHelpID();
           return;
        }
        TreePath treePath = tree.getSelectionPath();
        if (treePath == null) {
           DmHelp.showDefaultHelpID();
           return;
        }
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) treePath.
            getLastPathComponent();
        if (treeNode == null) {
         DmHelp.showDefaultHelpID();
         return;
        }
        Object dmConsoleNode = treeNode.getUserObject();
        if (dmConsoleNode == null) {
         DmHelp.showDefaultHelpID();
         return;
        }
        // The help ID is the class name of the selected node's user object. A BackupNode gives
        // "com.dm.jconsole.BackupNode", the ID that BackupNode.initHelp registers.
        DmHelp.showID(dmConsoleNode.getClass().getName().trim());
      }
    });
  }
}
