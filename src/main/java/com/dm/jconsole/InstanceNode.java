/*
 * Resolves the paths of a local DM installation from the DM home directory and from the CTL_PATH1
 * entry of dm.ini, and keeps them in static fields for other nodes to use. Static initializers run
 * top to bottom: dm_home comes first, then getCtrlFilePath1 reads dm.ini under it, then each
 * control file path is built from that folder. Each control file path is null when the folder
 * cannot be read. checkInstanceFiles shows dialogs owned by parentFrame and ends the JVM with
 * status 0 when dm_home or dm.ini cannot be found.
 */
package com.dm.jconsole;

import com.dm.jconsole.util.FileLocater;
import com.dm.jconsole.util.PropsMaster;
import com.dm.jconsole.util.Util;
import com.dm.ui.DmDefaultConsoleNode;
import com.dm.util.DmUtil;

import java.io.File;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * InstanceNode is the node associated with an instance and it is
 * basically used to give details about the instance.
 */

public class InstanceNode extends DmDefaultConsoleNode {
    private ResourceBundle bundle = JConsole.res;

    static String se = System.getProperty("file.separator");

    static String dm_home = DmUtil.getDM_HOME();

    static String backupAndRecovery_exeFile_PATH = dm_home + se + "dm" + se
            + "dmTools" + se + "JBackup" + se + "JBackup.jar";

    /* dm.ini 配置文件路径 */
    public static String Dbini_File_PATH = dm_home + se + "dm" + se
            + "dmServer" + se + "dm.ini";

    /**
     * This must stay below dm_home, because getBasePath reads it. Above it, dm_home would still be
     * null and the lookup would search "null/dm/dmServer".
     */
    static String Ctl_Folder_Path1 = getCtrlFilePath1();

    /**
     * With CTL_PATH1 = /data/ctl on Unix, this becomes /data/ctl/dm_db.ctl.
     */
    static String Ctl_Dbfile_Path = Ctl_Folder_Path1 == null ? null
            : Ctl_Folder_Path1 + se + "dm_db.ctl";

    /* 日志控制文件路径 */
    public static String Ctl_Logfile_Path = Ctl_Folder_Path1 == null ? null
            : Ctl_Folder_Path1 + se + "dm_log.ctl";

    static String Ctl_Devfile_Path = Ctl_Folder_Path1 == null ? null
            : Ctl_Folder_Path1 + se + "dm_dev.ctl";

    static String Ctl_Bakfile_Path = Ctl_Folder_Path1 == null ? null
            : Ctl_Folder_Path1 + se + "dm_bak.ctl";

    /**
     * This is assigned by JConsole.main right after the frame is built, and it parents this
     * class's dialogs.
     */
    public static JConsoleFrame parentFrame = null;

    private ConfigManagerNode configManagerNode = null;

    private AgentNode agentNode = null;

    private BackupNode backupNode = null;

    public static boolean validDm4Ini() {
        return true;
    }

    private void printCreateInfo() {
        Util
                .sysOut("print when create instance node___________________________");
        Util.sysOut("dm_home  is:" + dm_home);
        Util.sysOut("Dbini_File_PATH      is: " + Dbini_File_PATH);
        Util
                .sysOut("__________________________________________________________");
    }

    /**
     * Returns false when dm_home is null or names nothing on disk. It does not tell a file from a
     * directory.
     */
    private boolean dmHomeExists() {
        File file = null;
        if (dm_home == null) {
            return false;
        }
        file = new File(dm_home);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    private void checkInstanceFiles() {
        /* 检查dm_home */
        if (!dmHomeExists()) {
            JOptionPane.showMessageDialog(InstanceNode.parentFrame, bundle
                    .getString("error.systemPara.notExist")
                    + "\n" + bundle.getString("String.config.dm_home"), bundle
                    .getString("String.dm_home.unknown"),
                    JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        // A null result from locateFilePath means dm.ini was not located, so the application
        // exits.
        if (FileLocater.locateFilePath(Dbini_File_PATH, Dbini_File_PATH
                + bundle.getString("error.system.run"), InstanceNode.parentFrame,
                true) == null)
            System.exit(0);

        if (!validDm4Ini()) {
            int re = JOptionPane.showConfirmDialog(InstanceNode.parentFrame,
                    bundle.getString("String.path.text") + Dbini_File_PATH
                            + bundle.getString("String.dm_ini.invalid") + "\n"
                            + bundle.getString("error.dm_ini.invalid") + "\n"
                            + bundle.getString("String.replace.dm_ini"),
                    bundle.getString("error.ini.invalid"),
                    JOptionPane.OK_CANCEL_OPTION);
            // Only Cancel exits. Closing the dialog returns a different value and falls through
            // into the replacement loop.
            if (re == JOptionPane.CANCEL_OPTION)
                System.exit(0);

            // Each pass asks for a replacement file, copies it over dm.ini and re-validates. The
            // loop ends on a valid file, on a null path or on Cancel.
            while (true) {
                String sdb = FileLocater.appointNewPath(Dbini_File_PATH, null,
                        InstanceNode.parentFrame, false);

                if (sdb == null)
                    System.exit(0);
                FileLocater.recoveryFile(sdb, Dbini_File_PATH);

                if (validDm4Ini())
                    break;

                re = JOptionPane.showConfirmDialog(InstanceNode.parentFrame,
                        bundle.getString("error.dm_ini.appoint") + "\n"
                                + bundle.getString("String.dm_ini.reappoint"),
                        bundle.getString("error.ini.invalid"),
                        JOptionPane.OK_CANCEL_OPTION);
                if (re == JOptionPane.CANCEL_OPTION)
                    System.exit(0);
            }
        }
    }

    public InstanceNode(String name) {
        super(name, JConsole.res);
    }

    public static String getBasePath() {
        // This builds dm_home/dm/dmServer and returns its absolute form, or null if it is absent.
        File path = new File(dm_home + "/dm" + "/dmServer");
        if (!path.exists()) {
            return null;
        } else {
            return path.getAbsolutePath();
        }
    }

    /**
     * Returns null when dmServer or dm.ini is missing, when the key is absent or when reading
     * throws.
     */
    public static String getCtrlFilePath1() {
        Properties props = new Properties();
        try {
            if (getBasePath() == null) {
                return null;
            }
            File f = new File(getBasePath(), "dm.ini");

            if (!f.exists()) {
                return null;
            }
            props = PropsMaster.getProps(f.getAbsolutePath(), true);

            String path = props.getProperty("CTL_PATH1");
            // A '#' after the value starts a comment, as in "CTL_PATH1 = /data/ctl #control files".
            if (path != null && path.indexOf('#') >= 0)
                path = path.substring(0, path.indexOf('#')).trim();

            return path;
        } catch (Exception ex) {
            ex.printStackTrace();
            DmUtil.debug(ex);
            return null;
        }
    }

}
