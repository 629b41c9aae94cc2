package com.dm.jconsole;

import com.dm.help.DmHelp;
import com.dm.jconsole.backup.JBackupFrame;
import com.dm.jconsole.backup.SysPath;
import com.dm.ui.DmDefaultConsoleNode;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JOptionPane;

/**
 * The BackupNode is the node for the backup wizard, it has a
 * JBackupFrame embedded to do the work.
 */

public class BackupNode extends DmDefaultConsoleNode {

    /**
     * Create the node with a resource bundle for NLs
     *
     * @param name
     *            the node name
     */
    public BackupNode(String name) {
        super(name, JConsole.res);
        // getContentPane is the override below, so construction already runs the server check and
        // builds a frame. removeAll then leaves the pane empty until the next call.
        getContentPane().removeAll();
    }

    /**
     * return the content pane for a node; when the server is running it
     * points out that the server should be closed first and leaves the pane
     * empty, otherwise it embeds a JBackupFrame.
     */
    public Container getContentPane() {
        Container pan = super.getContentPane();
        try {
            // The dialog branch needs the main frame to exist. Before that, the backup frame is
            // embedded whatever the server state.
            if (SysPath.isServerRunning() && JConsole.cf != null) {
                JOptionPane.showMessageDialog(pan, "  "
                        + JBackupFrame.res.getString("error.server.close")
                        + "\n", JBackupFrame.res
                        .getString("error.server.close1"),
                        JOptionPane.ERROR_MESSAGE);
                pan.removeAll();
            } else {
                // Each call builds a new JBackupFrame. If construction throws, the error is
                // printed and the pane keeps its previous content.
                try {
                    JBackupFrame frame = new JBackupFrame();
                    pan.removeAll();
                    pan.setLayout(new BorderLayout());
                    pan.add(frame, BorderLayout.CENTER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return pan;
    }

    /**
     * set enable helpID for help key
     *
     */
    void initHelp() {
        // This goes through the override, so it rebuilds the backup frame and may show the server
        // dialog.
        DmHelp.enableHelpKey(getContentPane(),
                "com.dm.jconsole.BackupNode");
    }

}
