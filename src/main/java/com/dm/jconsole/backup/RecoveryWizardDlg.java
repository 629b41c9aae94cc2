/*
 * Shows a modal dialog that restores a database from a chosen backup file through native calls on
 * BackupDLL. init reads the backup's header into byte buffers, walks the base-backup chain into
 * the shared static backlist, and lays out the info labels, the file-path table and the
 * archive-path table. RecoveryAction refuses to start while SysPath reports a running server;
 * otherwise a worker restores either the chosen set alone or the chain from its last base back to
 * the chosen one, calling prepare, setter and exec functions for each set. setBusy locks the
 * controls for the run, and errorString carries a failed header read or chain walk back to the
 * caller.
 */
package com.dm.jconsole.backup;

import com.dm.help.DmHelp;
import com.dm.jconsole.JConsole;
import com.dm.ui.DmDialog;
import com.dm.ui.DmUI;
import com.dm.ui.SwingWorker;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class RecoveryWizardDlg extends DmDialog {
    /**
     * Stays empty while setup succeeds; init and addBakList set it to a localized message when a
     * header read or base lookup fails, and the second constructor compares it with "" to stop
     * early.
     */
    private String errorString = "";

    public static ResourceBundle res = JConsole.res;
    /**
     * Initial size of the dialog, applied in init before the window is centered.
     */
    private final Dimension dlgSize = new Dimension(600, 450);
    private static Object[] bakInfo = new Object[5];
    private JPanel contentPane = null;

    /**
     * Holds the directory part of the backup path and is set only by the dialog-parent
     * constructor; the constructor and init parameters named path shadow it, hence this.path
     * there.
     */
    BackupData path = new BackupData();
    /**
     * Output buffers that dll_bak_info_get fills for the chosen backup. They are read as text with
     * new String(...).trim(), which also strips trailing zero bytes, so a three-character name in
     * the 129-byte buffer shows as those three characters. db_name is refilled at each step of
     * addBakList and is also passed to dll_arch_dir_get and dll_bak_get_by_name.
     */
    byte[] db_name = new byte[129];
    byte[] name = new byte[129];
    byte[] desc = new byte[261];
    /**
     * type.get_value() selects behaviour throughout: 0 shows the full-backup label, keeps the
     * resume combo disabled and lets the file paths be sent before exec; 1 shows the incremental
     * label.
     */
    BackupData type = new BackupData();
    BackupData level = new BackupData();
    byte[] time = new byte[129];
    byte[] base_name = new byte[129];
    byte[] pathname;   //备份路径
    byte[] base_pathname;
    /**
     * Path given to init; it becomes the first entry of backlist and is the only entry restored
     * when the combo holds true.
     */
    String full_back_path;

    /**
     * Scratch buffers for addBakList, so walking the chain does not overwrite the values shown for
     * the chosen backup; only base_name_tmp is renewed on each pass.
     */
    byte[] name_tmp = new byte[129];
    byte[] desc_tmp = new byte[261];
    BackupData type_tmp = new BackupData();
    BackupData level_tmp = new BackupData();
    byte[] time_tmp = new byte[129];
    byte[] base_name_tmp = new byte[129];
    /**
     * Chain of backup paths built by addBakList: index 0 is the chosen backup, and each later
     * entry is the base of the one before. It is static, so every dialog shares it, and a
     * successful restore clears it.
     */
    static Vector backlist = new Vector();

    private JLabel dbNameLabel = new JLabel();
    private JLabel bakNameLabel = new JLabel();
    private JLabel descLabel = new JLabel();
    private JLabel typeLabel = new JLabel();
    private JLabel timeLabel = new JLabel();
    private JLabel baseNameLabel = new JLabel();
    private JLabel stepLabel = new JLabel();
    private JLabel listLabel = new JLabel();
    private JCheckBox fullLogCheckBox = new JCheckBox();
    /**
     * Built in layoutComponents, so it is null when init stops on a bad header; column 0 of its
     * rows supplies the file paths sent to dll_res_set_file_path.
     */
    public RecoveryListTable recoveryListTable;
    private JScrollPane recoveryListScroll;
    /**
     * Archive-path table; the restore reads column 0 of its first eight model rows, and ticking
     * the full-log checkbox fills row 0 with the default archive directory.
     */
    private FullRecoveryTable fullRecoveryTable;
    private JScrollPane fullRecoveryScroll;
    /**
     * Holds Boolean true and false; true restores only full_back_path, false restores the whole
     * backlist chain.
     */
    private JComboBox resumeCombo = new JComboBox();
    private JLabel infoLabel = new JLabel("  ");
    private JProgressBar progressBar = new JProgressBar();
    private RecoveryAction recoveryAction = new RecoveryAction();
    private CancelAction cancelAction = new CancelAction();
    /**
     * True from setBusy(true) until setBusy(false); onWindowClosing ignores close requests while
     * it is set.
     */
    private boolean busy = false;
    /**
     * Handles Enter and Escape typed inside the tables. Open edits are committed first so their
     * values reach the models, then the same actions as the root-pane bindings run, when enabled.
     */
    private KeyListener keyListener = new KeyAdapter() {

        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (recoveryListTable.isEditing()) {
                    recoveryListTable.getCellEditor().stopCellEditing();
                }
                if (fullRecoveryTable.isEditing()) {
                    fullRecoveryTable.getCellEditor().stopCellEditing();
                }
                if (recoveryAction.isEnabled())
                    recoveryAction.actionPerformed(null);
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if (cancelAction.isEnabled())
                    cancelAction.actionPerformed(null);
            }
        }
    };
    /**
     * Builds the dialog under a frame; the resume combo keeps the defaults set in
     * layoutComponents, false and enabled only when the type is not 0.
     */
    public RecoveryWizardDlg(JFrame frame, String dbname, String path) {
        super(frame, true);
        init(path);
        // Key Binding
        getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    "Cancel");
        getRootPane().getActionMap().put("Cancel", cancelAction);
        getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                    "Recovery");
        getRootPane().getActionMap().put("Recovery", recoveryAction);
    }

    /**
     * Builds the dialog under another dialog, for a backup chosen there, with the combo fixed to
     * restoring that set alone. path must contain the platform file separator, since lastIndexOf
     * returning -1 would make substring(0, -1) throw.
     */
    public RecoveryWizardDlg(JDialog dlg, String path) {
        super(dlg, true);
        // Keeps only the directory: for d/bak/x.bak on a system whose separator is /, the field
        // receives d/bak.
        this.path.set(path.substring(0, path.lastIndexOf(
                System.getProperty("file.separator"))));
        init(path);
        // A path that is no backup set leaves the tables unbuilt; the caller shows errorString.
        if (!errorString.equals(""))
            return;
        // Selecting true fires the combo's listener, which locks the file table and the full-log
        // box; the type check below then sets the final states, and disabling the combo keeps the
        // restore to the chosen set.
        resumeCombo.setSelectedItem(new Boolean(true));
        resumeCombo.setEnabled(false);
        // Type 0 leaves both tables editable and the full-log box enabled; any other type locks
        // all three, so the restore uses the tables as they are.
        if (type.get_value() == 0) {
            recoveryListTable.setEditable(true);
            fullRecoveryTable.setEditable(true);
            fullLogCheckBox.setEnabled(true);
        } else {
            recoveryListTable.setEditable(false);
            fullRecoveryTable.setEditable(false);
            fullLogCheckBox.setEnabled(false);
        }

        // Key Binding
        getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    "Cancel");
        getRootPane().getActionMap().put("Cancel", cancelAction);
        getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                    "Recovery");
        getRootPane().getActionMap().put("Recovery", recoveryAction);


    }

    /**
     * Reads the backup header and, only when that succeeds, sets up the window, the chain in
     * backlist, the components and the help key. addBakList runs before layoutComponents, and the
     * key listener is attached only after layoutComponents has created the tables it needs.
     */
    private void init(String path) {
        /* 判断备份是否存在 */
        full_back_path = path;
        // A return of 0 means the header could not be read; the method then returns before any
        // component is created, leaving the dialog empty.
        if (0 == BackupDLL.dll_bak_info_get(full_back_path.getBytes(), full_back_path.getBytes().length, db_name, name,
                desc,
                type, level, time, base_name)) {
            errorString = res.getString("error.check.BakPath");
            return;
        }
        // Closing is routed through onWindowClosing instead, which can refuse while a restore
        // runs.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        contentPane = (JPanel) getContentPane();

        this.setSize(dlgSize);
        this.setTitle(res.getString("string.recover.database"));
        setResizable(true);
        setModal(true);
        super.getImagePane().setPreferredSize(new Dimension(150, 600));
        this.setImage("a.gif");

        addAction(recoveryAction);
        addAction(cancelAction);

        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                onWindowClosing(e);
            }
        });
        // A failure in the chain walk only sets errorString; layout still goes ahead with the
        // partial list.
        addBakList();
        layoutComponents();
        recoveryListTable.addKeyListener(keyListener);
        fullRecoveryTable.addKeyListener(keyListener);
        DmUI.centerWindow(this);

        // A failure while enabling the help key is printed and ignored, so it cannot stop the
        // dialog from opening.
        try {
            DmHelp.enableHelpKey(getRootPane(), "rev");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every argument into the shared GridBagConstraints; GridBagLayout copies the
     * constraints when a component is added, so one object can be reused for each component.
     */
    private void setConstraints(GridBagConstraints c, int gridx, int gridy,
                                int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill,
                                Insets insets, int ipadx, int ipady) {
        c.gridx = gridx;
        c.gridy = gridy;
        c.gridwidth = gridwidth;
        c.gridheight = gridheight;
        c.fill = fill;
        c.ipadx = ipadx;
        c.ipady = ipady;
        c.insets = insets;
        c.anchor = anchor;
        c.weightx = weightx;
        c.weighty = weighty;
    }

    /**
     * Builds a four-column grid: rows 0 to 2 pair each caption with its value, row 3 holds the
     * resume combo, rows 4 and 5 the file table, rows 6 and 7 the full-log box and archive table,
     * and row 8 the status text and progress bar. Only the two table rows get weighty 1, so they
     * take any extra height when the dialog is resized.
     */
    private void layoutComponents() {

        contentPane.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        dbNameLabel.setText(res.getString("label.database.name")); // 数据库名称
        setConstraints(c, 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(dbNameLabel, c);
        setConstraints(c, 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0);
        // Values are shown through new labels built from the trimmed buffers; no field keeps them,
        // so they cannot be updated later.
        contentPane.add(new JLabel(new String(db_name).trim()), c);

        typeLabel.setText(res.getString("label.bak.type"));
        setConstraints(c, 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(typeLabel, c);
        setConstraints(c, 3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0);

        // Types other than 0 and 1 leave the value cell of row 0 empty.
        if (type.get_value() == 0) {
            contentPane.add(new Label(res.getString("button.backup.full")), c); // 全备
        } else if (type.get_value() == 1) {
            contentPane.add(new Label(res.getString("button.backup.increase")), c); // 增量
        }

        bakNameLabel.setText(res.getString("label.bak.name"));
        setConstraints(c, 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(bakNameLabel, c);
        setConstraints(c, 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0);
        String backname = new String(name).trim();
        contentPane.add(new JLabel(backname), c);

        baseNameLabel.setText(res.getString("label.BaseBak.name")); // 基备份名称：
        setConstraints(c, 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(baseNameLabel, c);

        String basename = new String(base_name).trim();

        setConstraints(c, 3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(new JLabel(basename), c);

        timeLabel.setText(res.getString("label.bak.time")); // 备份时间：
        setConstraints(c, 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(timeLabel, c);
        setConstraints(c, 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(new JLabel(new String(time).trim()), c);

        descLabel.setText(res.getString("label.bak.desc"));
        setConstraints(c, 2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(descLabel, c);

        setConstraints(c, 3, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(new JLabel(new String(desc).trim()), c);

        stepLabel.setText(res.getString("label.Step.name")); // 恢复方式：
        setConstraints(c, 0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(stepLabel, c);

        // The items are added and false is selected before the listener is attached, so this first
        // selection runs no listener.
        resumeCombo.addItem(new Boolean(true));
        resumeCombo.addItem(new Boolean(false));
        resumeCombo.setSelectedItem(new Boolean(false));
        // Only non-zero types may switch to restoring the chosen set alone; for type 0 the combo
        // stays on false.
        if (type.get_value() == 0) {
            resumeCombo.setEnabled(false);
        } else {
            resumeCombo.setEnabled(true);
        }
        resumeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // True locks the file table and the full-log box; false unlocks both again.
                if (((Boolean) resumeCombo.getSelectedItem()).booleanValue()) {
                    recoveryListTable.setEditable(false);
                    fullLogCheckBox.setEnabled(false); // 联机日志恢复
                } else {
                    recoveryListTable.setEditable(true);
                    fullLogCheckBox.setEnabled(true); // 联机日志恢复
                }

            }
        });
        setConstraints(c, 1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(resumeCombo, c);

        listLabel.setText(res.getString("label.recover.list")); // 选择恢复文件
        setConstraints(c, 0, 4, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(listLabel, c);

        // The table is built from the backup path and type, so it cannot be created before the
        // header read succeeds.
        recoveryListTable = new RecoveryListTable(full_back_path, type.get_value());
        recoveryListScroll = new JScrollPane(recoveryListTable);
        setConstraints(c, 0, 5, 4, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(recoveryListScroll, c);

        // Starts read-only; ticking the full-log checkbox unlocks it.
        fullRecoveryTable = new FullRecoveryTable();
        fullRecoveryTable.setEditable(false);
        // These row-6 constraints place the checkbox added below.
        setConstraints(c, 0, 6, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);

        fullLogCheckBox.setText(res.getString("label.full.log"));

        fullLogCheckBox.setEnabled(true);
        fullLogCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (fullLogCheckBox.isSelected()) {
                    fullRecoveryTable.setEditable(true);
                    BackupData defaultArchPath = new BackupData();
                    // Asks the native layer for the database's default archive directory and puts
                    // it, trimmed, into row 0 of the archive table; unticking only locks the table
                    // and leaves the entered paths in place.
                    BackupDLL.dll_arch_dir_get(db_name, db_name.length, defaultArchPath);
                    fullRecoveryTable.setValueAt(new String(defaultArchPath.getByteArray()).trim(), 0, 0);
                } else {
                    fullRecoveryTable.setEditable(false);
                }
            }
        });
        contentPane.add(fullLogCheckBox, c);
        // 联机日志恢复

        setConstraints(c, 0, 6, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
        // The archive table goes in row 7, under the checkbox, across all four columns.
        fullRecoveryScroll = new JScrollPane(fullRecoveryTable);
        setConstraints(c, 0, 7, 4, 1, 1.0, 1.0, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(fullRecoveryScroll, c);

        setConstraints(c, 0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(infoLabel, c);

        // Hidden until setBusy(true) shows it.
        progressBar.setVisible(false);
        setConstraints(c, 1, 8, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0);
        contentPane.add(progressBar, c);

    }

    /**
     * Ignores the close request while a restore runs; otherwise frees the native restore state
     * before disposing, as CancelAction does.
     */
    private void onWindowClosing(WindowEvent e) {
        if (!this.busy) {
            BackupDLL.dll_res_release();
            dispose();
        }
    }

    /**
     * Runs the restore. It commits open cell edits, refuses to start while the server runs or its
     * state cannot be read, and only after these checks locks the dialog and starts the worker.
     */
    class RecoveryAction extends AbstractAction {

        public RecoveryAction() {
            super(res.getString("string.resume.text"), null);
        }

        public void actionPerformed(ActionEvent e) {
            if (recoveryListTable.isEditing()) {
                recoveryListTable.getCellEditor().stopCellEditing();
            }
            if (fullRecoveryTable.isEditing()) {
                fullRecoveryTable.getCellEditor().stopCellEditing();
            }
            try {
                if (SysPath.isServerRunning() == true) {
                    JOptionPane.showMessageDialog(RecoveryWizardDlg.this, "   " + res.getString("error.server.close") +
                            "\n",
                            res.getString("Common.error"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
            } catch (IOException ex1) {
                // An IOException from the check is reported as an unreadable control file, and
                // nothing is started.
                JOptionPane.showMessageDialog(RecoveryWizardDlg.this, "   " + res.getString("error.controlFile.read") +
                        "\n",
                        res.getString("Common.error"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // construct does the native restore and returns Boolean true only when the chain ran
            // to its end and the last exec returned 1. Every exit inside it calls setBusy(false)
            // before showing its message, so the controls are unlocked by the time the message
            // appears.
            SwingWorker sw = new SwingWorker() {
                public Object construct() {
                    String errInfo = "";
                    Vector baklist = new Vector();
                    // 100 matches no case below and is not 1, so an empty list skips the loop and
                    // ends in the failure message with empty text.
                    int result = 100;
                    if (!((Boolean) resumeCombo.getSelectedItem()).booleanValue()) {
                        baklist = getBakList();
                    } else {
                        baklist.add(full_back_path);
                    }

                    try {
                        // Walks the list backwards, so the deepest base goes first and the chosen
                        // backup last: for [I2, I1, F] the order is F, I1, I2, and vector_num
                        // reaches size - 1 only on I2.
                        for (int vector_num = 0; vector_num < baklist.size(); vector_num++) {
                            // Drops any native state left from the previous set before preparing
                            // the next path.
                            BackupDLL.dll_res_release();
                            String path = baklist.elementAt(baklist.size() - 1 - vector_num).toString();
                            int preResult = BackupDLL.dll_res_prepare(path.getBytes(), path.getBytes().length);
                            // Prepare reports success as 1; each listed negative code and 0 has
                            // its own message, while any other value shows an empty one. A failed
                            // prepare stops the whole chain here.
                            if (preResult != 1) {
                                String err = "";
                                switch (preResult) {
                                    case -19:
                                        err = res.getString("error.PreparedRecover.FileVersionNotMatch");
                                        break;
                                    case -18:
                                        err = res.getString("error.PreparedRecover.DBVersionNotMatch");
                                        break;
                                    case -17:
                                        err = res.getString("error.PreparedRecover.NoPrivilege");
                                        break;
                                    case -16:
                                        err = res.getString("error.PreparedRecover.CharNotMatch");
                                        break;
                                    case -15:
                                        err = res.getString("error.PreparedRecover.LogNotMatch");
                                        break;
                                    case -14:
                                        err = res.getString("error.PreparedRecover.TupleNotMatch");
                                        break;
                                    case -13:
                                        err = res.getString("error.PreparedRecover.CaseNotMatch");
                                        break;
                                    case -12:
                                        err = res.getString("error.PreparedRecover.ClusterNotMatch");
                                        break;
                                    case -11:
                                        err = res.getString("error.PreparedRecover.BlockNotMatch");
                                        break;
                                    case -10:
                                        err = res.getString("error.PreparedRecover.BakFile");
                                        break;
                                    case -9:
                                        err = res.getString("error.PreparedRecover.configNextDBNum");
                                        break;
                                    case -8:
                                        err = res.getString("error.PreparedRecover.LogFile");
                                        break;
                                    case -7:
                                        err = res.getString("error.PreparedRecover.DataFile");
                                        break;
                                    case -6:
                                        err = res.getString("error.PreparedRecover.openBakFile");
                                        break;
                                    case -5:
                                        err = res.getString("error.PreparedRecover.getBakList");
                                        break;
                                    case -4:
                                        err = res.getString("error.PreparedRecover.SystemInconsistent");
                                        break;
                                    case -3:
                                        err = res.getString("error.PreparedRecover.MainDatabase");
                                        break;
                                    case -2:
                                        err = res.getString("error.PreparedRecover.CtrlFile");
                                        break;
                                    case -1:
                                        err = res.getString("error.PreparedRecover.DatabaseNotFound");
                                        break;
                                    case 0:
                                        err = res.getString("error.PreparedRecover.unknown");
                                        break;
                                    default:
                                        break;
                                }
                                setBusy(false);
                                JOptionPane.showMessageDialog(RecoveryWizardDlg.this, err, "error",
                                                              JOptionPane.ERROR_MESSAGE);
                                return new Boolean(false);
                            }
                            // For a full backup, the column-0 text of row i is sent as the file
                            // path for index i, read after the edits were committed above.
                            if (type.get_value() == 0 && recoveryListTable.getRowCount() != 0) {
                                for (int i = 0; i < recoveryListTable.getRowCount(); i++) {
                                    byte[] filePath = ((String)recoveryListTable.RecoveryListTableModel.getValueAt(i, 0)).getBytes();
                                    BackupDLL.dll_res_set_file_path(i, filePath, filePath.length);
                                }
                            }
                            BackupDLL.dll_res_set_clear_rlog_flag(0);
                            // Archive paths are only applied to the last backup set restored
                            if (vector_num == baklist.size() - 1) {
                                // Blank rows among the eight are dropped and the rest renumbered
                                // from 0: rows "a", "", "b" give two paths, at indices 0 and 1.
                                if (fullLogCheckBox.isSelected()) {
                                    int i = 0;
                                    Vector arch_path = new Vector();
                                    for (i = 0; i < 8; i++) {

                                        path = fullRecoveryTable.FullRecoveryTableModel.getValueAt(i, 0).toString();
                                        if (!path.equals("")) {
                                            arch_path.add(path);
                                        }
                                    }
                                    // Ticking full-log with all eight rows blank aborts before
                                    // exec.
                                    if (arch_path.size() == 0) {
                                        setBusy(false);
                                        JOptionPane.showMessageDialog(RecoveryWizardDlg.this,
                                                                      res.getString("message.archpath.null"),
                                                                      res.getString("error.resume.failed1"),
                                                                      JOptionPane.ERROR_MESSAGE);
                                        return new Boolean(false);
                                    }
                                    // The count is sent first, then each path by its renumbered
                                    // index; a 0 from any path setter aborts the run and names
                                    // that path in the message.
                                    BackupDLL.dll_res_set_arch_num(arch_path.size());
                                    for (i = 0; i < arch_path.size(); i++) {
                                        byte[] archPath = ((String) arch_path.get(i)).getBytes();
                                        if (BackupDLL.dll_res_set_arch_path(i, archPath, archPath.length) == 0) {
                                            setBusy(false);
                                            JOptionPane.showMessageDialog(RecoveryWizardDlg.this,
                                                                          res.getString("message.archpath.error") + "\n" +
                                                                          arch_path.get(i),
                                                                          res.getString("error.resume.failed1"),
                                                                          JOptionPane.ERROR_MESSAGE);
                                            return new Boolean(false);
                                        }
                                    }
                                }
                            }
                            // Exec returns 1 on success; the first other value stops the loop and
                            // stays in result for the messages below, so the remaining sets of the
                            // chain are not run.
                            result = BackupDLL.dll_res_exec();
                            if (result != 1) {
                                break;
                            }

                        }
                        // Exec codes map to their own message keys, separate from the prepare
                        // ones; unlisted codes leave errInfo empty.
                        switch (result) {
                            case -10:
                                errInfo = res.getString("error.recover.BakFile");
                                break;
                            case -9:
                                errInfo = res.getString("error.recover.configNextDBNum");
                                break;
                            case -8:
                                errInfo = res.getString("error.recover.LogFile");
                                break;
                            case -7:
                                errInfo = res.getString("error.recover.DataFile");
                                break;
                            case -6:
                                errInfo = res.getString("error.recover.openBakFile");
                                break;
                            case -5:
                                errInfo = res.getString("error.recover.getBakList");
                                break;
                            case -4:
                                errInfo = res.getString("error.recover.BakInconsistent");
                                break;
                            case -3:
                                errInfo = res.getString("error.recover.MainDatabase");
                                break;
                            case -2:
                                errInfo = res.getString("error.recover.CtrlFile");
                                break;
                            case -1:
                                errInfo = res.getString("error.recover.DatabaseNotFound");
                                break;
                            case 0:
                                errInfo = res.getString("error.recover.unknown");
                                break;
                            default:
                                break;
                        }
                        if (result == 1) {
                            setBusy(false);
                            JOptionPane.showMessageDialog(RecoveryWizardDlg.this,
                                                          res.getString("string.resume.success"),
                                                          res.getString("string.resume.success"),
                                                          JOptionPane.INFORMATION_MESSAGE);
                            return new Boolean(true);
                        } else {
                            setBusy(false);
                            JOptionPane.showMessageDialog(RecoveryWizardDlg.this,
                                                          errInfo,
                                                          res.getString("error.resume.failed1"),
                                                          JOptionPane.ERROR_MESSAGE);
                            return new Boolean(false);
                        }
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                    	setBusy(false);
                        JOptionPane.showMessageDialog(RecoveryWizardDlg.this, ex.toString(),
                                res.getString("error.resume.failed1"),
                                JOptionPane.ERROR_MESSAGE);
                        return new Boolean(false);
                    } finally {
                    	BackupDLL.dll_res_release();
                    }
                }

                // Reads the Boolean from construct. On success it closes the dialog, empties the
                // shared chain and sets JBackupFrame.needReInit; on failure the dialog stays open
                // with the controls setBusy(false) restored.
                public void finished() {
                	boolean success =  ((Boolean)get()).booleanValue();
                    if (success) {
                        dispose();
                        RecoveryWizardDlg.clearBakList();
                        JBackupFrame.needReInit = true;
                    }
                }
            };
            // setBusy(true) saves the enabled and editable states of the controls, and the
            // setBusy(false) calls in construct restore them. Each run therefore needs one true
            // before its false, so it comes before the worker starts.
            setBusy(true);
            sw.start();
        }

    }

    /**
     * Enabled and editable states captured by setBusy(true) and put back by setBusy(false).
     */
    private boolean savedComboEnabled;
    private boolean savedListEditable;
    private boolean savedLogEnabled;
    private boolean savedFullEditable;

    /**
     * The saved* fields hold meaningful values only after a setBusy(true). Recovery and Cancel are
     * disabled while busy, so the root-pane Enter and Escape bindings do nothing during a run.
     * Called from the worker, it changes the controls on the event thread and waits for that.
     */
    private void setBusy(final boolean isBusy) {
        // Off the event thread it re-enters itself through invokeAndWait; exceptions from that
        // wait are printed and not rethrown.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        setBusy(isBusy);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        this.busy = isBusy;
        if (isBusy) {
            this.infoLabel.setText(res.getString("label.res.info"));
            // The states are read before locking, so a control that was locked before the run
            // stays locked after it: for type 1 with the combo on true, the file table stays
            // read-only.
            savedComboEnabled = this.resumeCombo.isEnabled();
            savedListEditable = this.recoveryListTable.isEditable();
            savedLogEnabled = this.fullLogCheckBox.isEnabled();
            savedFullEditable = this.fullRecoveryTable.isEditable();

            this.resumeCombo.setEnabled(false);
            this.recoveryListTable.setEditable(false);
            this.fullLogCheckBox.setEnabled(false);
            this.fullRecoveryTable.setEditable(false);
        } else {
            this.infoLabel.setText(" ");
            this.resumeCombo.setEnabled(savedComboEnabled);
            this.recoveryListTable.setEditable(savedListEditable);
            this.fullLogCheckBox.setEnabled(savedLogEnabled);
            this.fullRecoveryTable.setEditable(savedFullEditable);
        }

        // Both actions are off while busy, so Recovery cannot start a second worker during a run.
        this.recoveryAction.setEnabled(!isBusy);
        this.cancelAction.setEnabled(!isBusy);
        this.progressBar.setVisible(isBusy);
        this.progressBar.setIndeterminate(isBusy);
    }

    /**
     * Frees the native restore state and closes without asking.
     */
    class CancelAction extends AbstractAction {

        public CancelAction() {
            super(res.getString("Common.Cancel"), null);
        }

        public void actionPerformed(ActionEvent e) {
            BackupDLL.dll_res_release();
            dispose();
        }

    }

    /**
     * Returns slot 1 of the shared bakInfo array, cast to String.
     */
    public static String getBakName() {
        return (String) bakInfo[1];
    }

    /**
     * Follows base names from full_back_path: each pass reads a header, stops when its base name
     * is empty, and otherwise resolves that base by name with db_name and appends the path found.
     * Each failure sets errorString and returns the list built so far, so a partial chain can
     * remain. For I2 based on I1, and I1 based on F with an empty base name, the list becomes [I2,
     * I1, F].
     */
    public Vector addBakList() {
        backlist.clear();
        String full_back_path_tmp = full_back_path;
        backlist.add(full_back_path_tmp);
        while (true) {
        	// A new buffer each pass, so bytes left by a longer earlier base name cannot remain in
        	// it.
        	base_name_tmp = new byte[129];
            // db_name is passed again here and refilled, and the base lookup below then receives
            // it.
            if (0 == BackupDLL.dll_bak_info_get(full_back_path_tmp.getBytes(), full_back_path_tmp.getBytes().length, db_name, name_tmp, desc_tmp, type_tmp, level_tmp, time_tmp, base_name_tmp)) {
                errorString = res.getString("error.check.BakPath");
                return backlist;
            }
            if ("".equals(new String(base_name_tmp).trim())) {
                return backlist;
            }
            BackupData file_path = new BackupData();
            // A 0 means the base name could not be resolved; the message is formatted with the
            // database name and that base name.
            if (0 == BackupDLL.dll_bak_get_by_name(base_name_tmp, base_name_tmp.length, db_name, db_name.length, file_path)) {
                MessageFormat form = new MessageFormat(
                        res.getString("error.addBakList.text"));
                Object[] args = {new String(db_name).trim(), new String(base_name_tmp).trim()};
                errorString = form.format(args);
                return backlist;
            } else {
            	// The found path, trimmed of its padding, is the next header to read and the next
            	// list entry.
            	full_back_path_tmp = new String(file_path.getByteArray()).trim();
            	backlist.add(full_back_path_tmp);
            }
        }
    }

    /**
     * Non-empty when the header read or the chain walk failed.
     */
    public String getErrorString() {
        return errorString;
    }

    /**
     * Returns the shared list itself, so callers see later changes made by addBakList and
     * clearBakList.
     */
    public static Vector getBakList() {
        return backlist;
    }

    /**
     * Empties the shared list; finished calls it after a successful restore.
     */
    public static void clearBakList() {
        backlist.removeAllElements();
    }
}
