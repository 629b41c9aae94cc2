/*
 * Modal dialog that gathers a backup name, description, target path and full-or-incremental type
 * for one database, then runs the backup through the native BackupDLL calls. The constructor
 * builds the form and loads the default backup directory into bakDirData. setBakInfo must be
 * called afterwards to fill the database label, the name and the path from that directory. The OK
 * action (button or Enter) runs doBackup, which disables the inputs and checks its preconditions.
 * It then runs dll_bak_exec on a SwingWorker, whose finished step maps the returned code to a
 * message, re-enables the inputs and closes the dialog. dbName, description, backupType and
 * pathBytes are the state the form hands to the worker.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class BackupWizardDlg extends DmDialog
{
	/**
	 * Fixed dialog size; the dialog is made non-resizable, so the grid layout must fit within
	 * 500x400.
	 */
	private Dimension frameSize = new Dimension(500, 400);

	private JTextField nameField = new JTextField();

	private JTextField descField = new JTextField();

	private JTextField spareField = new JTextField();

	private JTextField extraField = new JTextField();

	private JButton extraButton = new JButton();

	private JLabel dbNameLabel;

	private JLabel pathLabel = new JLabel();

	private JLabel infoLabel = new JLabel("  ");

	private JTextField pathField = new JTextField();

	private JButton browseButton = new JButton();

	private JFileChooser fileChooser;

	private JRadioButton fullRadio = new JRadioButton();

	private JRadioButton incRadio = new JRadioButton();

	private JProgressBar progressBar = new JProgressBar();

	/**
	 * Passed to every native call as its default-charset bytes; set by the constructor and
	 * replaced by setBakInfo.
	 */
	private String dbName = "";

	/**
	 * Copy of the description text, refreshed on each key release in descField and read by the
	 * worker when the backup runs.
	 */
	private String description = "";

	private OkAction okAction = new OkAction();

	private CancelAction cancelAction = new CancelAction();

	private Dimension buttonSize = new Dimension(90, 35);

	private JPanel contentPane = null;

	/**
	 * Filled by the native directory query in the constructor; setBakInfo reads its bytes to build
	 * the default target path.
	 */
	private BackupData bakDirData = new BackupData();

	private byte[] unusedBytes;

	/**
	 * Set in doBackup just before the worker starts (0 for full, 1 for incremental) and passed
	 * unchanged to dll_bak_exec.
	 */
	private int backupType;

	/**
	 * Captured once in doBackup, so the worker uses the path text as it was when OK was pressed.
	 */
	private byte[] pathBytes;

	private String baseBakName = "";

	public static ResourceBundle res = JConsole.res;

	public BackupWizardDlg()
	{
		try
		{
			initialize();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Contructor.
	 */
	public BackupWizardDlg(JFrame frame, String DBname)
	{
		// Modal, so the caller blocks until the dialog is disposed.
		super(frame, true);
		dbName = DBname;
		contentPane = (JPanel) this.getContentPane();
		this.setSize(frameSize);
		this.setResizable(false);
		this.setTitle(res.getString("string.database.bak"));
		this.setImage("a.gif");
		addAction(okAction);
		addAction(cancelAction);
		// Title-bar closing goes through the listener below, which disposes only while okAction is
		// enabled; setInputsEnabled(false) disables it for a running backup, so the window cannot
		// be closed mid-backup.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if (okAction.isEnabled())
					dispose();
			}
		});

		try
		{
			// Must run before setBakInfo, since it creates dbNameLabel, which setBakInfo writes
			// to.
			layoutComponents();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		DmUI.centerWindow(this);
		//get the bakpath
		BackupDLL.dll_bak_dir_get(dbName.getBytes(), dbName.getBytes().length,
				bakDirData);

		try
		{
			// Throwable is caught so a failure in help setup only prints a trace, and the key
			// bindings below are still installed.
			DmHelp.enableHelpKey(this.getRootPane(), "offlinebackup");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		// Escape and Enter are bound at window level to the same action objects as the buttons;
		// Swing skips disabled actions, so both keys do nothing while a backup runs.
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");
		this.getRootPane().getActionMap().put("Cancel", cancelAction);
		this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "OK");
		this.getRootPane().getActionMap().put("OK", okAction);
	}

	/**
	 * Builds a six-row grid with labels in column 0 and inputs spanning columns 1 to 3. The path
	 * row puts the field over columns 1-2 and the browse button in column 3, and the type row puts
	 * one radio each in columns 1 and 2. Row 5 holds the status label and a progress bar that
	 * stays hidden until doBackup starts the worker.
	 */
	private void layoutComponents()
	{
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

		contentPane.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		int widthL = 50;
		int widthR = 230;
		int height = 20;
		Dimension labelSize1 = new Dimension(80, 32);
		JLabel labela = new JLabel(res.getString("label.database.text"));
		labela.setPreferredSize(new Dimension(widthL, height));
		dbNameLabel = new JLabel("");
		dbNameLabel.setPreferredSize(new Dimension(widthR, height));
		setConstraints(c, 0, 0, 1, 1, 0d, 0d, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 30, 0);
		contentPane.add(labela, c);
		setConstraints(c, 1, 0, 3, 1, 1.0, 0d, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(dbNameLabel, c);

		JLabel labelname = new JLabel(res.getString("label.name.text"));
		labelname.setPreferredSize(new Dimension(widthL, height));
		nameField.setPreferredSize(new Dimension(widthR, height));
		setConstraints(c, 0, 1, 1, 1, 0d, 0d, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(labelname, c);
		setConstraints(c, 1, 1, 3, 1, 1.0, 0d, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(nameField, c);

		JLabel labelDesc = new JLabel(res.getString("label.desc.text"));
		labelDesc.setPreferredSize(new Dimension(widthL, height));
		descField.setText("");
		descField.setEditable(true);
		descField.setPreferredSize(new Dimension(widthR, height));
		descField.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e) {
				// Length is counted in bytes of the platform default charset, not characters: a
				// 261-character ASCII text exceeds the 260-byte limit, and with a multibyte
				// charset fewer characters can. The whole field is cleared rather than truncated.
				if (descField.getText().getBytes().length > 260) {
					descField.setText("");
					JOptionPane.showMessageDialog(BackupWizardDlg.this, res.getString("error.input.num"), res.getString("Common.exception"),
							JOptionPane.WARNING_MESSAGE);
				}
				// Runs after the check, so a cleared field leaves description empty.
				BackupWizardDlg.this.description = descField.getText();
			}
		});
		setConstraints(c, 0, 2, 1, 1, 0d, 0d, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(labelDesc, c);
		setConstraints(c, 1, 2, 3, 1, 1.0, 0d, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(descField, c);

		pathLabel.setText(res.getString("label.path.text"));
		pathField.setMinimumSize(new Dimension(widthR, height));
		pathField.setPreferredSize(new Dimension(widthR, height));
		pathField.setText("");
		browseButton.setText("...");
		browseButton.setMinimumSize(new Dimension(20, height));
		browseButton.setPreferredSize(new Dimension(20, height));
		browseButton
				.addActionListener(new BackupWizardDlg_pathButton_actionAdapter(
						this));
		setConstraints(c, 0, 3, 1, 1, 0d, 0d, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(pathLabel, c);
		setConstraints(c, 1, 3, 2, 1, 1.0, 0d, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(pathField, c);
		setConstraints(c, 3, 3, 1, 1, 0d, 0d, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(browseButton, c);

		JLabel labelb = new JLabel(res.getString("label.type.text"));
		labelb.setPreferredSize(new Dimension(widthL, height));
		fullRadio.setText(res.getString("button.backup.full"));
		fullRadio
				.addActionListener(new BackupWizardDlg_fullRadioButton_actionAdapter(
						this));
		incRadio.setText(res.getString("button.backup.increase"));
		incRadio
				.addActionListener(new BackupWizardDlg_incRadioButton_actionAdapter(
						this));
		// Incremental backup is offered only when the native check reports a previous backup for
		// this database (nonzero); with none, only full backup can be chosen.
		if (BackupDLL.dll_bak_db_has_backup(dbName.getBytes(), dbName.getBytes().length) == 0)
			incRadio.setEnabled(false);
		setConstraints(c, 0, 4, 1, 1, 0d, 0d, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(labelb, c);
		setConstraints(c, 1, 4, 1, 1, 1.0, 0d, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(fullRadio, c);
		setConstraints(c, 2, 4, 1, 1, 1.0, 0d, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(incRadio, c);
		// Full is the default selection, which keeps doBackup's backupType at 0 unless the user
		// picks incremental.
		fullRadio.setSelected(true);

		setConstraints(c, 0, 5, 1, 1, 0d, 0d, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(infoLabel, c);
		progressBar.setVisible(false);
		setConstraints(c, 1, 5, 3, 1, 1.0, 0d, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(10, 0, 5, 0), 0, 0);
		contentPane.add(progressBar, c);

	}

	/**
	 * Overwrites every field of the shared constraints object on each call, so values from the
	 * previous component never carry over; GridBagLayout copies the constraints when a component
	 * is added, so the same object can serve the next component.
	 */
	private void setConstraints(GridBagConstraints c, int gridx, int gridy,
			int gridwidth, int gridheight, double weightx, double weighty,
			int anchor, int fill, Insets insets, int ipadx, int ipady)
	{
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
	 * Toggles all user inputs together with both actions around a backup. The incremental radio is
	 * touched only when the database has a backup, so re-enabling never turns it on when
	 * layoutComponents disabled it.
	 */
	private void setInputsEnabled(boolean enabled) {
		nameField.setEditable(enabled);
		descField.setEditable(enabled);
		pathField.setEditable(enabled);
		browseButton.setEnabled(enabled);
		fullRadio.setEnabled(enabled);
		if (BackupDLL.dll_bak_db_has_backup(dbName.getBytes(), dbName.getBytes().length) > 0)
			incRadio.setEnabled(enabled);
		okAction.setEnabled(enabled);
		cancelAction.setEnabled(enabled);
	}

	/**
	 * Must be called after construction. The path is the trimmed backup directory, plus a
	 * separator if one is missing, plus bakName: with "/" as separator, "/data/bak" or
	 * "/data/bak/" with name "b1" both give "/data/bak/b1". trim also strips any trailing NUL
	 * bytes from the native buffer, since it removes every char up to space.
	 */
	public void setBakInfo(String DBname, String baseBakName, String bakName)
	{
		dbName = DBname;
		dbNameLabel.setText(dbName);
		this.baseBakName = baseBakName;
		nameField.setText(bakName);
		String str = new String(bakDirData.getByteArray()).trim();
		if (str.endsWith(System.getProperty("file.separator")))
			pathField.setText(str + bakName);
		else
			pathField.setText(str + System.getProperty("file.separator")
					+ bakName);
	}
	
	/**
	 * Runs on the event thread from OkAction. Inputs are disabled first, and each early return
	 * re-enables them: a running server, an IOException from the check, a blank name, or a native
	 * re-initialisation that does not return 1. Only after these checks is the worker started.
	 */
	public void doBackup() throws Exception
	{
		setInputsEnabled(false);
		//判断服务器是否开启
		try {
			if (SysPath.isServerRunning()) {
				JOptionPane.showMessageDialog(null, "   " + res.getString("error.server.close") + "\n", res.getString("Common.error"), JOptionPane.ERROR_MESSAGE);
				setInputsEnabled(true);
				return;
			}
		} catch (IOException ex1) {
			JOptionPane.showMessageDialog(null, "   " + res.getString("error.controlFile.read") + "\n", res.getString("Common.error"), JOptionPane.ERROR_MESSAGE);
			setInputsEnabled(true);
			return;
		}

		if (nameField.getText().trim().equals(""))
		{
			JOptionPane.showMessageDialog(this, res
					.getString("error.input.bakName"), res.getString("Common.error"),
					JOptionPane.ERROR_MESSAGE);
			setInputsEnabled(true);
			return;
		}

		// Read here on the event thread; the worker later uses pathBytes, backupType and
		// description.
		pathBytes = pathField.getText().getBytes();

		if (fullRadio.isSelected())
			backupType = 0;
		else
			backupType = 1;

		// When the backup frame flags that the native layer needs re-initialising, it is torn down
		// and initialised again from the INI path; any result other than 1 aborts without a
		// message.
		if (JBackupFrame.needReInit)
		{
			BackupDLL.dll_sys_destroy();
			if (BackupDLL.dll_sys_init(SysPath.INI_FILE_PATH.getBytes(),
					SysPath.INI_FILE_PATH.getBytes().length) != 1)
			{
				setInputsEnabled(true);
				return;
			}
		}
		// construct runs dll_bak_exec off the event thread and boxes its int result; finished
		// reads that result with get() and reports it.
		SwingWorker sw = new SwingWorker()
		{
			public Object construct()
			{
				int result = BackupDLL.dll_bak_exec(dbName.getBytes(),
						dbName.getBytes().length, nameField.getText().trim()
								.getBytes(), nameField.getText().trim()
								.getBytes().length, description.getBytes(),
						description.getBytes().length, backupType, pathBytes,
						pathBytes.length);
				return new Integer(result);
			}

			public void finished()
			{
				// Resets the status row that doBackup showed before reporting.
				infoLabel.setText("  ");
				progressBar.setVisible(false);
				progressBar.setIndeterminate(false);
				int result = ((Integer) get()).intValue();
				String errInfo = "";
				// 1 means success; 0 and any unlisted code fall back to the generic unknown-error
				// text, and each code from -1 to -19 selects its own resource message.
				switch (result)
				{
				case 1:
					break;
				case 0:
					errInfo = res.getString("error.bak.unknown");
					break;
				case -1:
					errInfo = res.getString("error.bak.noLog");
					break;
				case -2:
					errInfo = res.getString("error.bak.noPigeonhole");
					break;
				case -3:
					errInfo = res.getString("error.controlFile.access");
					break;
				case -4:
					errInfo = res.getString("error.baseBak.read");
					break;
				case -5:
					errInfo = res.getString("error.systemFile.collection");
					break;
				case -6:
					errInfo = res.getString("error.bakFile.create");
					break;
				case -7:
					errInfo = res.getString("error.logfile.backup");
					break;
				case -8:
					errInfo = res.getString("error.controlFile.backup");
					break;
				case -9:
					errInfo = res.getString("error.bakInfo.write");
					break;
				case -10:
					errInfo = res.getString("error.system.start");
					break;
				case -11:
					errInfo = res.getString("error.dataFile.backup");
					break;
				case -12:
					errInfo = res.getString("error.backup.parameter");
					break;
				case -13:
					errInfo = res.getString("error.bakFile.repeat");
					break;
				case -14:
					errInfo = res.getString("error.bak.repeat");
					break;
				case -15:
					errInfo = res.getString("error.bak.increase");
					break;
				case -16:
					errInfo = res.getString("error.bakinfo.record");
					break;
				case -17:
					errInfo = res.getString("error.bakinfo.invalidPathname");
					break;
				case -18:
					errInfo = res.getString("error.bakinfo.noPrivilege");
					break;
				case -19:
					errInfo = res.getString("error.bakinfo.baseFileVersionNotMatch");
					break;
				default:
					errInfo = res.getString("error.bak.unknown");
				}
				if (result == 1)
					JOptionPane.showMessageDialog(BackupWizardDlg.this, res
									.getString("string.bak.success"), res.getString("string.bak.success"),
									JOptionPane.INFORMATION_MESSAGE);
				else
				{
					JOptionPane.showMessageDialog(BackupWizardDlg.this,
							errInfo, res.getString("error.bak.failed"),
							JOptionPane.ERROR_MESSAGE);
				}
				// Inputs are re-enabled before dispose, and the dialog closes after success and
				// failure alike.
				setInputsEnabled(true);
				dispose();
			}
		};

		sw.start();
		// Status text and an indeterminate bar show that the backup is running until finished
		// hides them.
		infoLabel.setText(res.getString("label.back.info"));
		progressBar.setVisible(true);
		progressBar.setIndeterminate(true);
	}

	/**
	 * Bound to the OK button and to Enter; any exception thrown by doBackup is shown in a message
	 * box and the dialog is closed.
	 */
	class OkAction extends AbstractAction
	{
		public OkAction()
		{
			super(res.getString("Common.OK"), null);
		}

		public void actionPerformed(ActionEvent e)
		{
			try
			{
				doBackup();
			}
			catch (Exception ex)
			{
				JOptionPane.showMessageDialog(BackupWizardDlg.this, ex);
				dispose();
			}
		}
	}

	/**
	 * Closes without backing up; setInputsEnabled disables it during a backup, so neither the
	 * button nor Escape can interrupt one.
	 */
	class CancelAction extends AbstractAction
	{
		public CancelAction()
		{
			super(res.getString("Common.Cancel"), null);
		}

		public void actionPerformed(ActionEvent e)
		{
			dispose();
		}
	}

	//路径按钮的Action Listener
	class BackupWizardDlg_pathButton_actionAdapter implements ActionListener
	{
		BackupWizardDlg adaptee;

		BackupWizardDlg_pathButton_actionAdapter(BackupWizardDlg adaptee)
		{
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e)
		{
			adaptee.pathButton_actionPerformed(e);
		}
	}

	//路径按钮的Action Performed
	void pathButton_actionPerformed(ActionEvent e)
	{

		String path = "";
		// The chooser accepts files only; a chosen file's full path replaces the path field, and
		// cancelling leaves the field unchanged.
		int value = fileChooser.showOpenDialog(this);
		if (value == JFileChooser.APPROVE_OPTION)
		{
			path = fileChooser.getSelectedFile().getPath();
			pathField.setText(path);
		}
	}

	//全备拍纽的Action Listener
	class BackupWizardDlg_fullRadioButton_actionAdapter implements
			ActionListener
	{
		BackupWizardDlg adaptee;

		BackupWizardDlg_fullRadioButton_actionAdapter(BackupWizardDlg adaptee)
		{
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e)
		{
			adaptee.fullRadioButton_actionPerformed(e);
		}
	}

	//全备拍纽的Action Performed
	void fullRadioButton_actionPerformed(ActionEvent e)
	{
		// The two radios share no ButtonGroup, so each handler clears the other to keep exactly
		// one selected.
		incRadio.setSelected(false);
		fullRadio.setSelected(true);
	}

	//增量备份按钮的Action Listener
	class BackupWizardDlg_incRadioButton_actionAdapter implements
			ActionListener
	{
		BackupWizardDlg adaptee;

		BackupWizardDlg_incRadioButton_actionAdapter(BackupWizardDlg adaptee)
		{
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e)
		{
			adaptee.incRadioButton_actionPerformed(e);
		}
	}

	//增量备份按钮的Action Performance
	void incRadioButton_actionPerformed(ActionEvent e)
	{
		// Mirror of the full handler; it can only fire while the incremental radio is enabled.
		fullRadio.setSelected(false);
		incRadio.setSelected(true);
	}

	private void initialize() throws Exception
	{
	}
}
