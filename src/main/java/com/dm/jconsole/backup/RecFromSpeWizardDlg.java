/*
 * Asks the user for the location of a backup set, either typed into a field or picked with a file
 * chooser. On Next it opens RecoveryWizardDlg for that path. The path is kept in the static
 * backPath: the browse button writes it from the chooser and Next overwrites it from the trimmed
 * field. If the wizard reports a load error, the error is shown, native resources are released and
 * the wizard is disposed. On success this dialog is hidden and the wizard shown.
 */
package com.dm.jconsole.backup;

import com.dm.help.DmHelp;
import com.dm.jconsole.JConsole;
import com.dm.ui.DmDialog;
import com.dm.ui.DmUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class RecFromSpeWizardDlg
    extends DmDialog {

    private final Dimension dialogSize = new Dimension(450, 400);
    /**
     * Static, so the value is shared by every instance of this dialog.
     */
    private static String backPath = "";

    private JPanel contentPane = null;
    private JTextField backPathField = null;
    /**
     * Copied from SysPath.se once, at construction.
     */
    private String seValue = SysPath.se;
    public static ResourceBundle res = JConsole.res;

    public RecFromSpeWizardDlg(JFrame frame) {
	super(frame, true);
	this.contentPane = (JPanel)this.getContentPane();

	this.setSize(dialogSize);
	this.setResizable(false);
	this.setTitle(res.getString("string.resume.bak"));
	this.getImagePane().setPreferredSize(new Dimension(150, 300));
	this.setImage("b.gif");

	this.addAction(new NextAction());
	this.addAction(new CancelAction());
	
	this.initContentPane();
	DmUI.centerWindow(this);
	// Any Throwable from enabling the help key is printed so the dialog still opens.
	try { DmHelp.enableHelpKey( this.getRootPane(), "revlocate" );
	} catch( Throwable e ) { 
	    e.printStackTrace(); 
	}
    }

    public void initContentPane() {
	// One chooser is reused across browse clicks, though its start directory is reset on each
	// click.
	JFileChooser fileChooser = new JFileChooser();

	int widthL = 70;
	int widthR = 130;
	int height = 20;
	this.contentPane.setPreferredSize(new Dimension(150, 300));
	this.contentPane.setLayout(new FlowLayout(FlowLayout.LEFT, 20, 30));

	JTextArea notifyArea = new JTextArea(" " + res.getString("string.notify.txt1") +
					     "\n" +
					     " " + res.getString("string.notify.txt2") +
					     "\n" +
					     " " + res.getString("string.notify.txt3") +
					     "\n" +
					     " " + res.getString("string.notify.txt4") +
					     "\n" +
					     "   " + res.getString("string.notify.txt5"));

	notifyArea.setBackground(this.getBackground());
	notifyArea.setEditable(false);
	notifyArea.setMargin(new Insets(5, 5, 5, 5));
	// 70 + 48 + 130 = 248 pixels wide and 5 × 20 = 100 high, one row per notice line.
	notifyArea.setPreferredSize(new Dimension(widthL + 48 + widthR,
						  height * 5));

	this.contentPane.add(notifyArea);

	JLabel label = new JLabel(res.getString("label.resume.bakPos"));
	label.setPreferredSize(new Dimension(200, height));

	this.backPathField = new JTextField();
	this.backPathField.setText("");
	backPathField.setEditable(true);
	this.backPathField.setBackground(Color.white);
	this.backPathField.setPreferredSize(new Dimension(widthL + 50 + widthR,
	    height));

	JButton browseButton = new JButton();
	browseButton.setText("...");
	browseButton.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Both files and directories may be chosen, starting from SysPath.getCtrlFilePath1().
		    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		    fileChooser.setCurrentDirectory(new File(SysPath.
							 getCtrlFilePath1()));

		    fileChooser.setDialogTitle(
			res.getString("label.select.bakPos"));

		    int result = fileChooser.showDialog(RecFromSpeWizardDlg.this,
			res.getString("Common.OK"));

		    // Cancelling the chooser keeps the path already in the field.
		    String temp = backPathField.getText();
		    if (result == JFileChooser.APPROVE_OPTION) {
			temp = fileChooser.getSelectedFile().getPath();
		    }

		    // backPath is written even on cancel, then holding the field's current text.
		    backPath = temp;
		    backPathField.setText(backPath);
		}
	    });

	this.contentPane.add(label);
	this.contentPane.add(browseButton);
	this.contentPane.add(backPathField);

    }

    /**
     * 取消
     */
    class CancelAction
	extends AbstractAction {
	public CancelAction() {
	    super(res.getString("Common.Cancel"), null);
	}

	public void actionPerformed(ActionEvent e) {
	    dispose();
	}
    }

    /**
     * 下一步
     */
    class NextAction
	extends AbstractAction {
	public NextAction() {
	    super(res.getString("string.next.text"), null);
	}

	public void actionPerformed(ActionEvent e) {
	    // 得到备份集路径
	    backPath = backPathField.getText().trim();
	    if (backPath.equals("") || backPath == null) {
		JOptionPane.showMessageDialog(RecFromSpeWizardDlg.this,
		    "  " + res.getString("error.appoint.bak") + "\n",
		    res.getString("Common.error"), JOptionPane.ERROR_MESSAGE);
		return;
	    }

	    // 显示恢复向导
	    RecoveryWizardDlg recoveryWizardDlg = new RecoveryWizardDlg(
		RecFromSpeWizardDlg.this, backPath);

	    // error loading recovery wizard.
	    if( !( recoveryWizardDlg.getErrorString().equals("") ) ) {
		JOptionPane.showMessageDialog(RecFromSpeWizardDlg.this, recoveryWizardDlg.getErrorString(),
					      "JBackup", JOptionPane.ERROR_MESSAGE);
		BackupDLL.dll_res_release();
		recoveryWizardDlg.dispose();
		return;
	    }

	    // error loading table of recovery.
	    if( !(recoveryWizardDlg.recoveryListTable.getErrorString().equals("")) ) {
		JOptionPane.showMessageDialog(RecFromSpeWizardDlg.this, recoveryWizardDlg.recoveryListTable.getErrorString(),
					      "JBackup", JOptionPane.ERROR_MESSAGE);
	      
		BackupDLL.dll_res_release();
		recoveryWizardDlg.dispose();
		return;
	    }

	    // This dialog is hidden, not disposed, before the wizard is shown.
	    RecFromSpeWizardDlg.this.setVisible( false );
	    recoveryWizardDlg.show();
	}
    }

    public static void main(String[] args) {
	// Constructs the dialog without showing it.
	new RecFromSpeWizardDlg(null);
    }

}
