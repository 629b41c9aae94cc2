/*
 * Edits the value column of a configuration table, choosing an editor from the row's key in column
 * 0: a text field checked by an IntVerifier range, a combo box of fixed choices, a directory
 * chooser, or no editor at all. The table calls getTableCellEditorComponent first, which resets
 * per-edit state, runs setupEditor and then addEditorListeners. Dialogs are not opened there:
 * addCellEditorListener, which JTable calls once editing begins, queues them on the event thread.
 * stopCellEditing decides the final currentText, and getCellEditorValue hands that value back to
 * the table. Every path sets the table's isEditSaved flag and calls setButton, so the save control
 * follows unsaved changes.
 */
package com.dm.jconsole.util;

import com.dm.jconsole.JConsole;
import com.dm.util.DmUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public class ConfigTableEditor_dm4Ini extends AbstractCellEditor implements TableCellEditor {
	
	/**
	 * Only an approved directory choice sets these two public fields, so callers can read which
	 * path was picked.
	 */
	public boolean ctlPathChanged=false;
	public String ctlDestinationPath=null;
	
   /**
    * Scans all rows and keeps overwriting the result, so it returns column 1 of the last row whose
    * trimmed key matches, or null when no row matches. It needs currentTable, which is only set
    * once getTableCellEditorComponent has run.
    */
   private String getConfigValue(String configName){

		int row=currentTable.getRowCount();
		String configValue=null;
		for(int i=0; i<row; i++){
			
			if(currentTable.getValueAt(i,0).toString().trim().equals(configName)){
				
				configValue=currentTable.getValueAt(i,1).toString().trim();
			}
		}
		return configValue;
	}
	/**
	 * Returns -1 both when the key is missing and when its text is not an integer; for example "2"
	 * gives 2 and "x" gives -1.
	 */
	private int getCommMode()
	{
		String s = getConfigValue("COMM_MODE");
		if(s == null)
		{
			return -1;
		}
		
		try
		{
			return Integer.parseInt(s);
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	

	private int getCtlBakNum()
	{
		String s = getConfigValue("CTL_BAK_NUM");
		if(s == null)
		{
			return -1;
		}
		
		try
		{
			return Integer.parseInt(s);
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	/**
	 * currentText is the value being edited and is what getCellEditorValue returns. oldText is a
	 * snapshot taken when an edit stops, so a rejected value can be rolled back.
	 */
	boolean ctlPath3Changed=false;
	JComponent currentEditor = null;
	JTextField textFieldEditor = null;
	JComboBox comboboxEditor = null;
	JFileChooser fileChooser = null;
	boolean usePasswordDialog = false;
	int passindex = 0;
	JFrame parentFrame = null;
	int fileChooserResult = 0;
	String currentText = "";
	InputVerifier currentInputVerify = null;
	boolean editValid = false;
	String oldText = "";
	
	TableWithCustomEditor currentTable = null;
	
	
	public ConfigTableEditor_dm4Ini(JFrame showMesIn) {
		super();
	    textFieldEditor = new JTextField();
	    parentFrame = showMesIn;
	}
	
	public void fireEditingCanceled() {
		super.fireEditingCanceled();

	}
	
	/**
	 * Only a double click starts an edit; single clicks and keystrokes never do.
	 */
	public boolean isCellEditable(EventObject evt) {
		boolean re = false;
		if (evt instanceof MouseEvent)
			if (((MouseEvent) evt).getClickCount() == 2)
				re = true;
	
		return re;
	
	}
	
	/**
	 * Besides registering the listener, this is where a directory chooser prepared by setupEditor
	 * gets shown. invokeLater defers the dialog until the table has installed the editor
	 * component.
	 */
	public void addCellEditorListener(CellEditorListener l) {

		super.addCellEditorListener(l);
		if (fileChooser != null) {
			
			SwingUtilities.invokeLater(new Runnable() {
			public void run() 
			{
				fileChooserResult = fileChooser.showDialog(parentFrame, Util.res.getString("other.ok"));
				
				// On approval the chosen absolute path becomes the cell value and the edit counts
				// as unsaved. On cancel currentText keeps the value the cell had when editing
				// began.
				if (fileChooserResult==JFileChooser.APPROVE_OPTION ) 
				{
					currentText = fileChooser.getSelectedFile().getAbsolutePath();
					
					ctlPathChanged = true;
					ctlDestinationPath = currentText;
					currentTable.isEditSaved=false;
					currentTable.setButton(true);
				}
				else
				{
					currentTable.isEditSaved=true;	
					currentTable.setButton(false);
				}
				textFieldEditor.setText(currentText);
			
			}
		});
		
		}
		else if  (usePasswordDialog) {
	
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
	
				// The change is accepted only when the old password matches pass[passindex] and
				// both new entries are equal with lengths inside PASS_MINLENGTH..PASS_MAXLENGTH.
				// The new password then goes into the static array that ConfigTableModel shares.
				int re = Util.showChangePasswordDlg(parentFrame, null);
				if (re == JOptionPane.OK_OPTION) {
					String old = ((String) Util.getData(Util.PASS_OLD)).trim();
					String new1 = ((String) Util.getData(Util.PASS_NEW1)).trim();
					String new2 = ((String) Util.getData(Util.PASS_NEW2)).trim();
					
					if (old.equals(ConfigTableModel.pass[passindex])
							&& ((new1.length() >= Util.PASS_MINLENGTH) && (new1.length() <= Util.PASS_MAXLENGTH))
							&& ((new2.length() >= Util.PASS_MINLENGTH) && (new2.length() <= Util.PASS_MAXLENGTH))
							&& new1.equals(new2)) {
						ConfigTableModel.pass[passindex] = new1;
						currentTable.isEditSaved=false;
						currentTable.setButton(true);
						editValid = true;
					} else {
						currentTable.isEditSaved=true;
						currentTable.setButton(false);
						editValid = true;
						String s = Util.res.getString("status.invalidinput");
						JOptionPane.showMessageDialog(parentFrame, s + "!", s,
								JOptionPane.ERROR_MESSAGE);
					}
				} else {
					currentTable.isEditSaved=true;
					currentTable.setButton(false);
				}
				textFieldEditor.setEnabled(true);
				textFieldEditor.setEditable(false);
				// The field always shows a fixed mask, so no real password is ever placed in the
				// cell.
				textFieldEditor.setText("******");
				// Ends the edit, so that the cell can be edited again.
				fireEditingStopped();
			}
		});
	
	}
	
	}

	/**
	 * oldText is taken before anything else, so it holds the value from the start of this edit and
	 * a failed check can restore it. The method returns true on every path, so editing ends even
	 * after an invalid entry.
	 */
	public boolean stopCellEditing() {
		
		oldText = currentText;

		if (usePasswordDialog) {
			return true;
		}
	
		// For a chooser edit the value was already set by the dialog callback, so all that is left
		// is ending the edit.
		if (fileChooser != null) {

			super.fireEditingStopped();

	
			return true;
		}
		
	
		if (currentEditor.equals(comboboxEditor)) 
		{
			currentText = (String) comboboxEditor.getSelectedItem();
			super.fireEditingStopped();
			return true;
	
		}
	
			// A text edit passes when its verifier accepts it, or, when no verifier is set, when
			// it is not empty. For example "" fails a key that has no range check.
			editValid = false;
		// 编辑器类型不是下拉列表
	
			currentText = textFieldEditor.getText();
	
			
			currentInputVerify=textFieldEditor.getInputVerifier();
			if (currentInputVerify != null) {
	
				if (currentInputVerify.verify(textFieldEditor)) {
						editValid=true;
				}
	
			}
	
			else if (currentText.length()!=0) 
				
					editValid=true;
			
			if (!(editValid)) {
				currentTable.isEditSaved=true;
				currentTable.setButton(false);
				
				// Rolling back currentText means the table receives the old value rather than the
				// rejected text.
				currentText = oldText;


				// Because the message dialog is modal, the editor stays red while it is visible
				// and gets its old colour back once the dialog closes.
				Color oldColor = textFieldEditor.getBackground();
				currentEditor.setBackground(Color.red);
				String s = Util.res.getString("status.invalidinput");
				JOptionPane.showMessageDialog(parentFrame, s + "!", s,
						JOptionPane.ERROR_MESSAGE);
				currentEditor.requestFocus();
				currentEditor.setBackground(oldColor);
			} else
			{
				 currentTable.isEditSaved=false;
				 currentTable.setButton(true);
			}
	
		super.fireEditingStopped();
	return true;
	
	}


	public Object getCellEditorValue() {
		return currentText;
	}
	/**
	 * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(JTable,
	 *      Object, boolean, int, int)
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	
		// The same editor object serves every row, so state from the last edit is cleared here.
		// The save button stays disabled until something actually changes.
		fileChooser = null;
		usePasswordDialog = false;
		((TableWithCustomEditor)table).isEditSaved=true;
		((TableWithCustomEditor)table).setButton(false);
		textFieldEditor.setText(value.toString());
		textFieldEditor.setInputVerifier(null);
		textFieldEditor.setEditable(true);
		textFieldEditor.setEnabled(true);
		currentEditor = null;
		currentTable = (TableWithCustomEditor)table;
		// The cell value must be a String, because it is cast directly.
		currentText = (String) value;
		String key = (String) table.getModel().getValueAt(row, 0);
		setupEditor(key);
		addEditorListeners();
		return currentEditor;
	}
	
	private void addEditorListeners()
	{
		// The text field is shared by every edit, so its key listener is added once.
		if(currentEditor == textFieldEditor && textFieldEditor.getKeyListeners().length == 0)
			currentEditor.addKeyListener(new KeyAdapter()
			{

			// Any typed character marks the table as unsaved.
			public void keyTyped(KeyEvent e)
			{
				currentTable.isEditSaved=false;
				currentTable.setButton(true);
			}

			public void keyReleased(KeyEvent e)
			{
				// Delete counts as a change only when the text now differs from the value the edit
				// started with.
				if(e.getKeyCode() == KeyEvent.VK_DELETE && !currentText.equals(textFieldEditor.getText()))
				{
					currentTable.isEditSaved=false;
					currentTable.setButton(true);
				}
			}

		});
		// Combo boxes are created fresh in setupEditor for each edit, so this listener goes on the
		// new box rather than piling up.
		if(currentEditor instanceof JComboBox)
		{
			((JComboBox)currentEditor).addItemListener(new ItemListener() 
			{
				public void itemStateChanged(ItemEvent e) 
				{
					currentTable.isEditSaved=false;
					currentTable.setButton(true);
				}


			});
		}
	}
	/**
	 * Keys are matched case-insensitively. Numeric keys reuse the shared text field with an
	 * IntVerifier built from the given bounds. CTL_PATH1, TEMP_PATH and every unlisted key leave
	 * currentEditor null.
	 */
	protected void setupEditor(String key)
	{
		
		if (key.equalsIgnoreCase("MEMORY_POOL")) 
			{
				currentEditor = textFieldEditor;
				currentEditor.setInputVerifier(new IntVerifier(5,10000));
			}
		else if (key.equalsIgnoreCase("BUFFER")) 
		{
			currentEditor = textFieldEditor;
			currentEditor.setInputVerifier(new IntVerifier(100,1048576));
		}		
		
		else if (key.equalsIgnoreCase("WORKER_THREADS")) 
			{
				currentEditor = textFieldEditor;
				currentEditor.setInputVerifier(new IntVerifier(1,1000));
			} 

		else if (key.equalsIgnoreCase("MAX_SESSIONS")) 
		{
			currentEditor = textFieldEditor;
			currentEditor.setInputVerifier(new IntVerifier(1,1048576));
		} 
		else if (key.equalsIgnoreCase("LOG_RECV_BUF_SIZE"))
		{
			currentEditor = textFieldEditor;
			currentEditor.setInputVerifier(new IntVerifier(1,4096));
		}
		else if (key.equalsIgnoreCase("LOG_BUF_POOL_SIZE"))
		{
			currentEditor = textFieldEditor;
			currentEditor.setInputVerifier(new IntVerifier(4,1024));
		}
		else if (key.equalsIgnoreCase("LOG_BUF_SIZE"))
		{
			currentEditor = textFieldEditor;
			currentEditor.setInputVerifier(new IntVerifier(1,32768));
		}
		else if (key.equalsIgnoreCase("LOG_SLOT_NUM"))
		{
			currentEditor = textFieldEditor;
			currentEditor.setInputVerifier(new IntVerifier(4,1024));
		}
		else if (key.equalsIgnoreCase("CTL_PATH1")){
			// no editor for CTL_PATH1
		}
		else if (key.equalsIgnoreCase("CTL_PATH2")){
			//置editText
			textFieldEditor.setText("Editing");
			// The field is disabled while the chooser is pending. The real value arrives later,
			// when the chooser dialog callback in addCellEditorListener sets it.
			textFieldEditor.setEnabled(false);
			String dir = (String) getCellEditorValue();
	
			// An empty value starts the chooser in DM_HOME/dmdata. If the start directory does not
			// exist, the chooser opens in the user's home directory instead.
			if(dir == null || dir.length() == 0)
				dir = DmUtil.getDM_HOME()+File.separator+"dmdata";
			File file = new File(dir);
			
			if(!file.exists())
				file = new File(System.getProperty("user.home"));
			fileChooser = 
				new JFileChooser(file)
				{
				public void approveSelection()
				{
					// A typed path that does not exist triggers a warning and keeps the dialog
					// open rather than approving it.
					if(!getSelectedFile().exists())
					{
	
						JOptionPane.showMessageDialog(this, JConsole.res.getString("error.invaliddir"), JConsole.res.getString("status.warning"), JOptionPane.WARNING_MESSAGE);
					return;	
					} 
					else
					{
						super.approveSelection();
						
						return;
					}
				}
	
			};
	
			fileChooser.addChoosableFileFilter(new DirectoryFileFilter());
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setDialogTitle(
	
		JConsole.res.getString("other.selection") + "CTL_PATH2");
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			currentEditor = textFieldEditor;
		}
		else if (key.equalsIgnoreCase("TEMP_DBS"))
		{
			currentEditor = textFieldEditor;
			currentEditor.setInputVerifier(new IntVerifier(1, 20));
		} else if (key.equalsIgnoreCase("TEMP_SIZE"))
		{
			currentEditor = textFieldEditor;			
			currentEditor.setInputVerifier(new IntVerifier(0, IntVerifier.maximum));
		} else if (key.equalsIgnoreCase("TEMP_PATH"))
		{
			// no editor for TEMP_PATH
		}	
		
		else if (key.equalsIgnoreCase("SPIN_TIME"))
		{
			currentEditor = textFieldEditor;
			currentEditor.setInputVerifier(new IntVerifier(1, 4000));
		} else if (key.equalsIgnoreCase("PORT_NUM"))
		{
			currentEditor = textFieldEditor;			
			currentEditor.setInputVerifier(new IntVerifier(1025, 65535));
		} 
		else if (key.equalsIgnoreCase("DDL_AUTO_COMMIT") 
				|| key.equalsIgnoreCase("FUNC_ERR_PROCESS") 
				|| key.equalsIgnoreCase("IGNORE_MUTATING_CHECK") 
				|| key.equalsIgnoreCase("PK_WITH_CLUSTER") 
				|| key.equalsIgnoreCase("SP_REBUILD") 
				|| key.equalsIgnoreCase("DYN_DDL_PERMIT") 
				|| key.equalsIgnoreCase("REMOTE_OSAUTH") 
				|| key.equalsIgnoreCase("ENABLE_AUDIT")
				|| key.equalsIgnoreCase("ENABLE_POLICY")
				|| key.equalsIgnoreCase("ENABLE_OBJ_REUSE"))
        	{
				// For a 0/1 flag the current value is listed first, so it shows as the selection.
				// Any other current text gives an empty list.
				Vector v = new Vector();
				if (currentText.equals("0")) {
				    v.add("0");
				    v.add("1");
			    }
			    if (currentText.equals("1")) {
				    v.add("1");
				    v.add("0");
			    }				
			    comboboxEditor = new JComboBox(v);
			    currentEditor = comboboxEditor;
        	}
        	else if (key.equalsIgnoreCase("ENABLE_ENCRYPT") || key.equalsIgnoreCase("PWD_POLICY"))
        	{
		    	Vector v = new Vector(3);
		    	v.add("0");
		    	v.add("1");
		    	v.add("2");			
		    	comboboxEditor = new JComboBox(v);
		    	// The current value, from "0" to "2", is preselected among the three choices.
		    	comboboxEditor.setSelectedItem(currentText);
		    	currentEditor = comboboxEditor;
        	}
        	else if (key.equalsIgnoreCase("CHKPNT_INTERVAL")){
				currentEditor = textFieldEditor;				
				currentEditor.setInputVerifier(new IntVerifier(0, IntVerifier.maximum));
			} 
			else if (key.equalsIgnoreCase("LOGIN_FAIL_TIMES")){
				currentEditor = textFieldEditor;				
				currentEditor.setInputVerifier(new IntVerifier(1, 9));
			} 
			else if (key.equalsIgnoreCase("RESULT_SET_COUNT")){
				currentEditor = textFieldEditor;				
				currentEditor.setInputVerifier(new IntVerifier(1, 1000));
			} 
			else if (key.equalsIgnoreCase("WORK_THRD_STACK_SIZE")){
				currentEditor = textFieldEditor;				
				currentEditor.setInputVerifier(new IntVerifier(256, IntVerifier.maximum));
			} 
			else if (key.equalsIgnoreCase("EXPR_N_LEVEL")){
				currentEditor = textFieldEditor;				
				currentEditor.setInputVerifier(new IntVerifier(20, IntVerifier.maximum));
			} 
			else
				currentEditor = null;
	
		
	}
}
