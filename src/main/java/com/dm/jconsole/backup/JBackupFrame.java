/*
 * Builds the backup-and-restore panel and loads the native backup library it drives. The
 * constructor builds the library path under the DM home directory and checks that the file exists.
 * It then loads the library through BackupDLL, initialises it with the ini path and fills
 * backupData before building the UI. The UI is a table of backup sets filtered by the database
 * chosen in a combo box. Popup menus and the Delete key route to inner action classes, which open
 * wizard dialogs or call native delete. Most of those actions end by calling filterBackSetTable to
 * reload the table.
 */
package com.dm.jconsole.backup;

import com.dm.jconsole.JConsole;
import com.dm.ui.DmAction;
import com.dm.util.DmUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * 备份与恢复frame
 */
public class JBackupFrame extends JPanel {

   /**
    * Actions read rows by column index: 0 is the database name, 1 the backup name and 4 the backup
    * path.
    */
   private BackupSetTable backupSetTable = null;

   private JLabel dbLabel = null;
   private BackupTypeComboBox backupTypeComboBox = null;

   private JScrollPane scrollPane = new JScrollPane();
   private JPopupMenu popupMenu = new JPopupMenu();
   private BackupData backupData = new BackupData();

   /**
    * Each action is created once and shared by both popup menus; deleteAction is also bound to the
    * Delete key.
    */
   BackupAction backAction = new BackupAction();
   RestoreAction restoreAction = new RestoreAction();
   RecoveryFromSpecialAction recoveryFromSpecialAction = new
       RecoveryFromSpecialAction();
   SetDefaultDirAction setDefaultDirAction = new SetDefaultDirAction();
   RefreshAction refreshAction = new RefreshAction();
   private DeleteAction deleteAction = new DeleteAction();

   static boolean needReInit = false;
   public static ResourceBundle res = JConsole.res;

   /**
    * 构造 备份与恢复frame
    * @throws Exception
    */
   public JBackupFrame() throws Exception {

	   // setwindow path first.
	   File cf = DmUtil.getPackageFile( JConsole.class );
	   // When the JConsole package file is found, user.dir is set to its parent directory;
	   // otherwise user.dir is left unchanged and curDir stays ".".
	   String curDir = ".";
	   
	   if( cf != null ){
		   curDir = cf.getParentFile().getAbsolutePath();
		   System.setProperty("user.dir", curDir);
	   }

	   
	   String lib_name = "";

	   // An os.name starting with "WIN" in any case picks the DLL; every other system picks the
	   // shared object.
	   String os_name = System.getProperty("os.name");
	   if (os_name.toUpperCase().startsWith("WIN")) {
		   lib_name = "dmBack.dll";
	   }
	   else {
		   lib_name = "libdmBack.so";
	   }

	   // 校验dll加载路径正确性
	   String lib_path = DmUtil.getDM_HOME();
	   // The path ends with a separator so lib_name can be appended directly, e.g. DM_HOME
	   // "/opt/dm" on Linux gives "/opt/dm/dm/dmTools/dmDll/libdmBack.so".
	   lib_path += File.separator;
	   lib_path += "dm";
	   lib_path += File.separator;
	   lib_path += "dmTools";
	   lib_path += File.separator;
	   lib_path += "dmDll";
	   lib_path += File.separator;

	   // A missing library shows a dialog only when JConsole.cf exists, then aborts construction
	   // with a message-less Exception before any native call.
	   if (this.checkFileExists(lib_path + lib_name) == false) {
		   if (JConsole.cf != null) {
			   JOptionPane.showMessageDialog(JConsole.cf,
					   res.getString("error.loaddll") + " '" + lib_path +
					   lib_name + "'",
					   "JConsole", JOptionPane.ERROR_MESSAGE);
		   }

		   throw new Exception();
	   }

	   // load dll
	   BackupDLL.load(lib_path + lib_name);
	   

	   // 初始化
	   int head = BackupDLL.dll_sys_init(SysPath.INI_FILE_PATH.getBytes(),
			   SysPath.INI_FILE_PATH.getBytes().length);

	   // Native init must return 1; the library must already be loaded above. Any other value
	   // shows an error and ends the JVM with status 0.
	   if (1 != head) {
		   JOptionPane.showMessageDialog(this,
				   res.getString("error.init.failed") + "\n",
				   "Error", JOptionPane.ERROR_MESSAGE);
		   System.exit(0);
	   }

	   // Native code fills the backupData object once per construction.
	   BackupDLL.dll_backupdata(backupData);

	   URL url = this.getClass().getResource("images/backup.gif");
	   // Preloads the image through the Toolkit; the returned Image is discarded.
	   this.getToolkit().getImage( url ); // Load it now .
	   initUI();
   }

   
   /**
    * A blank or whitespace-only path returns false without touching the file system; otherwise
    * File.exists decides, so a directory at that path also counts.
    */
   private boolean checkFileExists( String path ){
	   if( path.trim().equals( "" ) ) return false;
	   
	   File f = new File( path );
	   
	   if ( f.exists() ) return true;
	   
	   return false;
   }
   
   /**
    * Reloads the table for the combo box's current selection and relies on the combo box having
    * one. Exceptions become a warning dialog instead of propagating, so each action can call this
    * unconditionally after its work.
    */
   public void filterBackSetTable() {

      String dbName = backupTypeComboBox.getSelectedItem().toString();
      try {
        backupSetTable.refresh(dbName);
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(this, ex, res.getString("Common.exception"),
				      JOptionPane.WARNING_MESSAGE);
      }
    }

    private void initUI() {

	setLayout(new BorderLayout());
	this.backupSetTable = new BackupSetTable(this);
	this.backupSetTable.addMouseListener( new MouseAdapter() {
	    public void mousePressed(MouseEvent e) {
		// Both pressed and released delegate here because platforms differ on which of the two
		// events is the popup trigger.
		if (!e.isPopupTrigger())
		    return;
		
		int row = backupSetTable.rowAtPoint(e.getPoint());
		int column = backupSetTable.columnAtPoint(e.getPoint());
		
		if ( row >= 0 || column >= 0 ) {
		    // Right-clicking an unselected row replaces the selection with that row;
		    // right-clicking a selected row keeps a multi-row selection, so Delete acts on all of
		    // it.
		    if ( !backupSetTable.getSelectionModel().isSelectedIndex( row ) )
			backupSetTable.getSelectionModel().setSelectionInterval( row, row );
		    
		    // The menu is rebuilt each time because the same popupMenu is also filled with a
		    // shorter list by the scroll pane listener.
		    popupMenu.removeAll();
		    popupMenu.add( backAction );
		    popupMenu.add( restoreAction );
		    popupMenu.add( recoveryFromSpecialAction );
		    popupMenu.add( deleteAction );
		    popupMenu.add( setDefaultDirAction );
		    popupMenu.add( refreshAction );
		    
		    popupMenu.show( backupSetTable, e.getX(), e.getY() );
		}
	    }

	    public void mouseReleased(MouseEvent e) {
		mousePressed(e);
	    }
	});
	// Binds Delete in the table's focused input map to deleteAction under the key "del".
	this.backupSetTable.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "del" );
	this.backupSetTable.getActionMap().put( "del", deleteAction );

        this.scrollPane = new JScrollPane(this.backupSetTable);
	this.scrollPane.addMouseListener( new MouseAdapter() {
	    public void mousePressed(MouseEvent e) {
		if (e.isPopupTrigger()) {
		    // This menu omits restore and delete, the two actions that read a selected row.
		    popupMenu.removeAll();
		    popupMenu.add( backAction );
		    popupMenu.add( recoveryFromSpecialAction );
		    popupMenu.add( setDefaultDirAction );
		    popupMenu.add( refreshAction );
		    
		    popupMenu.show( scrollPane, e.getX(), e.getY() );
		}
	    }
	    
	    public void mouseReleased(MouseEvent e) {
		mousePressed(e);
	    }
	});

      this.dbLabel = new JLabel("");
      this.dbLabel.setText(res.getString("label.database.text"));
      this.dbLabel.setPreferredSize(new Dimension(80, 20));

      backupTypeComboBox = new BackupTypeComboBox();
      backupTypeComboBox.addItemListener(new ItemListener() {
	      public void itemStateChanged(ItemEvent e) {
		  // Only SELECTED events with an item reload the table; the DESELECTED event that
		  // accompanies each change is ignored, giving one reload per change.
		  if (e.getStateChange() == ItemEvent.SELECTED &&
		      e.getItem() != null) {
		      
		      filterBackSetTable();
		  }
              }
      });
      backupTypeComboBox.setPreferredSize(new Dimension(190, 20));

      JPanel panel = new JPanel();
      panel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 10));
      panel.setSize(300, 25);
      panel.add(this.dbLabel);
      panel.add(backupTypeComboBox);
      this.add("North", panel);
      this.add("Center", scrollPane);

      // The combo box must hold its items before filterBackSetTable reads the selected one.
      backupTypeComboBox.refresh();
      // Initial fill of the table for the first selected database.
      filterBackSetTable();
  }

   //设置缺省路径
   class SetDefaultDirAction
       extends AbstractAction {
       
       SetDefaultDirAction() {
	   putValue(Action.NAME, res.getString("string.setdir.text"));
       }

       public void actionPerformed(ActionEvent e) {
	   // get the selected database item.
	   String dbName = backupTypeComboBox.getSelectedItem().toString();
	   SetDefaultBakPathDlg dlg =  new SetDefaultBakPathDlg(dbName);
	   dlg.show();
       }
   }

   //恢复
   class RestoreAction
       extends AbstractAction {

       RestoreAction() {
	   putValue(Action.NAME, res.getString("string.resume.text"));
       }

       public void actionPerformed(ActionEvent e) {

	   // retrieve the selected row 
	   int selectedRow = backupSetTable.getSelectedRow();
	   if (selectedRow < 0) {
	       return;
	   }

	   // get the selected database item.
	   String db_name = backupSetTable.getValueAt( selectedRow, 0).toString().trim();
	   // get the selected backup path.
	   String path = backupSetTable.getValueAt( selectedRow, 4).toString().trim();

	   // 显示恢复向导
	   RecoveryWizardDlg recoveryWizardDlg = new RecoveryWizardDlg( JConsole.cf, db_name, path );
	   // error loading recovery wizard.
	   if( !(recoveryWizardDlg.getErrorString().equals( "" )) ) {
	       JOptionPane.showMessageDialog(JBackupFrame.this, recoveryWizardDlg.getErrorString(),
					     "JBackup", JOptionPane.ERROR_MESSAGE);
	       BackupDLL.dll_res_release();
	       recoveryWizardDlg.dispose();
	   }
	       // error loading table of recovery.
	   else if( !( recoveryWizardDlg.recoveryListTable.getErrorString().equals("") ) ){
	       JOptionPane.showMessageDialog(JBackupFrame.this, recoveryWizardDlg.recoveryListTable.getErrorString(),
					     "JBackup", JOptionPane.ERROR_MESSAGE);
	       BackupDLL.dll_res_release();
	       recoveryWizardDlg.dispose();
	   }
	   else{
	       recoveryWizardDlg.show();
	   }

	   // 刷新结果
	   filterBackSetTable();

       }
   }

   //删除
   class DeleteAction
       extends AbstractAction {
       
       DeleteAction() {
	   putValue(Action.NAME, res.getString("string.delete.text"));
       }

       public void actionPerformed(ActionEvent e) {

	   int selectedRow = backupSetTable.getSelectedRow();
	   if (selectedRow >= 0) {

	   // With DEFAULT_OPTION and custom options the result is the chosen index, so OK at index 0
	   // matches OK_OPTION (0). Cancel gives 1 and closing gives -1, and neither deletes.
	   Object[] option = {res.getString("Common.OK"), res.getString("Common.Cancel")};

	   // delete one row data then refresh the table data.
	   int result = JOptionPane.showOptionDialog(JBackupFrame.this, "    " + res.getString(
	       "error.bak.del") +
	       "\n " + "                   " +
	       res.getString("Warning.delete.confirm"),
	       res.getString("Common.warning"),
	       JOptionPane.DEFAULT_OPTION,
	       JOptionPane.WARNING_MESSAGE, null,
	       option,
	       option[1]);

	   // if the user clicked "OK", then delete.
	   if (result == JOptionPane.OK_OPTION) {
	       try {
		   // Server在线时，是不能删除的
		   if( SysPath.isServerRunning() ){
		       JOptionPane.showMessageDialog( JBackupFrame.this,
			   "  "+res.getString("error.server.close") + "\n",
			   res.getString("error.server.close1"), JOptionPane.ERROR_MESSAGE);
		       // Returning here also skips the refresh at the end.
		       return;
		   }

		   // delete the selected rows, then refresh the table data.
		   int[] selectedRows = backupSetTable.getSelectedRows();
		   for (int i = 0; i < selectedRows.length; i++) {
		       // get the selected database item.
		       String db_name = backupSetTable.getValueAt(selectedRows[i], 0).
			   toString().trim();
		       // get the selected backup item.
		       String name = backupSetTable.getValueAt(selectedRows[i], 1).
			   toString().trim();
		       BackupDLL.dll_bak_del(name.getBytes(), name.getBytes().length,
					     db_name.getBytes(), db_name.getBytes().length);
		   }
	       }
	       catch (Exception ex) {
		  // An exception stops the remaining deletions; the refresh below still runs.
		  ex.printStackTrace();
	       }
	   }
	   }

	   // Reached also when no row is selected or the user cancels.
	   filterBackSetTable();
       }
   }

   //刷新
   class RefreshAction
       extends AbstractAction {

       RefreshAction() {
	   putValue(Action.NAME, res.getString("string.refresh.text"));
       }

       public void actionPerformed(ActionEvent e) {
	   try {
	       filterBackSetTable();
	   }
	   catch (Exception ex) {
	     ex.printStackTrace();
	   }
       }
   }

   //备份
   class BackupAction
       extends AbstractAction {

       BackupAction() {
	   putValue(Action.NAME, res.getString("string.backup.text"));
       }

       /**
        * Tries <db>_BAK01, _BAK02 and so on, zero-padding counts below 10. Each case-insensitive
        * match in column 1 bumps the count and restarts the scan. Example: database "SYSTEM" with
        * rows "SYSTEM_BAK01" and "system_bak02" returns "SYSTEM_BAK03"; from 10 on there is no
        * padding, as in "_BAK10".
        */
       private String getNewBakName() {

	   boolean doFlag = true;
	   int tempCount = 1;
	   String tempBakCount = "";
	   String tempBakName = "";
	   while (doFlag) {
	       doFlag = false;
	       tempBakCount = "" + tempCount;
	       if (tempCount < 10)
		   tempBakCount = "0" + tempCount;

	       tempBakName = backupTypeComboBox.getSelectedItem().toString() +
				  "_BAK" + tempBakCount;
	       for (int i = 0; i < backupSetTable.getRowCount(); i++) {
		   if (tempBakName.equalsIgnoreCase((String) backupSetTable.getValueAt(i, 1))) {
		       doFlag = true;
		       tempCount++;
		       break;
		   }
	       }
	   }
	   return tempBakName;
       }

       public void actionPerformed(ActionEvent e) {

	   // open backup wizard dialog

	   try {
	       BackupWizardDlg backupWizardDlg = new BackupWizardDlg( JConsole.cf,
		   backupTypeComboBox.getSelectedItem().toString());
	  
	       //pre and current backup name.
	       if( backupSetTable.getRowCount() != 0 )
		   backupWizardDlg.setBakInfo( backupTypeComboBox.getSelectedItem().toString(),
		       (String) backupSetTable.getValueAt( backupSetTable.getRowCount()-1, 1 ), getNewBakName() );
	       else
		   backupWizardDlg.setBakInfo( backupTypeComboBox.getSelectedItem().toString(),
		       "", getNewBakName() );
 
	       backupWizardDlg.setModal(true);
	       // Modal, so show blocks until the wizard closes and the refresh below sees the new
	       // backup. Any exception returns without refreshing.
	       backupWizardDlg.show();
	   }
	   catch (Exception ex) {
	     ex.printStackTrace();
	     return;
	   }

	   filterBackSetTable();
       }
   }

   //从特定备份集恢复
   class RecoveryFromSpecialAction
       extends AbstractAction {

       public RecoveryFromSpecialAction() {
	   putValue(Action.NAME, res.getString("string.resume.fromBak"));
       }

       public void actionPerformed(ActionEvent e) {

	   RecFromSpeWizardDlg recFromSpeWizardDlg = new RecFromSpeWizardDlg(
				 JConsole.cf);

	   // The table is reloaded after show returns.
	   recFromSpeWizardDlg.show();
       filterBackSetTable();
   }
   }

   //系统退出
   class SystemExitAction
       extends DmAction {
       public SystemExitAction() {
	   super("exit", JConsole.res);
       }

       public void actionPerformed(ActionEvent e) {

	   // The native library is destroyed before the JVM exits.
	   BackupDLL.dll_sys_destroy();
	   System.exit(0);
       }
   }

   //删除数据库文件
   class DbFileRemoveAction
       extends AbstractAction {
       public DbFileRemoveAction() {
	   putValue(Action.NAME, "");
       }

       public void actionPerformed(ActionEvent e) {
       }
   }
}
