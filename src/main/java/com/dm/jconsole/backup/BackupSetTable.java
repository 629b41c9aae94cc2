/*
 * A read-only table of one database's backup sets. refresh asks the native library to rescan,
 * clears the rows, then for each index fetches the set's path by id and its details by path. Each
 * detail is read into a fixed-size byte buffer and trimmed into one of seven columns. The column
 * headers come from the resource bundle, and the time and path columns are made wider.
 */
package com.dm.jconsole.backup;

import com.dm.jconsole.JConsole;

import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class BackupSetTable extends JTable {
	private JBackupFrame frame = null;

	private ResourceBundle bundle = JConsole.res;

	/**
	 * Every cell reports itself non-editable, so the table is display-only.
	 */
	DefaultTableModel backSetTableModel = new DefaultTableModel() {
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}
	};

	private int selectedRow = -1;

	private byte dbNameBuf[] = new byte[129];

	private byte backNameBuf[] = new byte[129];

	private byte descBuf[] = new byte[261];

	/**
	 * These two holders are reused across every row and every refresh, unlike the byte buffers,
	 * which are reallocated for each row.
	 */
	private BackupData typeData = new BackupData();

	private BackupData tempData = new BackupData();

	private byte timeBuf[] = new byte[129];

	private byte baseBakBuf[] = new byte[129];

	/**
	 * Constructor of BackupSetTable.
	 */
	public BackupSetTable(JBackupFrame f) {
		this.setModel(backSetTableModel);
		this.frame = f;

		// 设置表格为多选模式
		this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		backSetTableModel.addColumn(bundle.getString("string.database.name"));
		backSetTableModel.addColumn(bundle.getString("string.bak.name"));
		backSetTableModel.addColumn(bundle.getString("string.bak.desc"));
		backSetTableModel.addColumn(bundle.getString("string.bak.type"));
		backSetTableModel.addColumn(bundle.getString("string.bak.path"));
		backSetTableModel.addColumn(bundle.getString("string.bak.time"));
		backSetTableModel.addColumn(bundle.getString("string.baseBak.name"));
		// 加宽备份时间和备份路径列
		TableColumn column = null;
		// Column identifiers are the header strings added above, so the match is done on the
		// translated labels.
		for (int i = 0; i < this.getColumnModel().getColumnCount(); i++) {
			column = this.getColumnModel().getColumn(i);
			if ((column.getIdentifier().equals(
						bundle.getString("string.bak.time")))||(column
							.getIdentifier().equals(
									bundle.getString("string.bak.path")))) {
				column.setPreferredWidth(120);
			}
		}
	}

	/**
	 * A null name is ignored. If the rescan returns 0, an error dialog is shown and the previous
	 * rows stay, because setRowCount(0) comes after that check.
	 */
	public void refresh(String dbName) {
		if (dbName == null)
			return;
		int num;
		Object [] temp;
		
		if (0 == BackupDLL.dll_bak_refresh()){
			JOptionPane.showMessageDialog(frame,bundle.getString("error.bak.refresh"),"Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		backSetTableModel.setRowCount(0);
		
		// getBytes uses the platform charset for both the name and its length. A count of n reads
		// ids 0 to n-1.
		num = BackupDLL.dll_bak_get_num(dbName.getBytes(),dbName.getBytes().length);
		
		for (int i = 0; i < num; i++) {
			BackupData pathData = new BackupData();
			// Fresh buffers stop a shorter value from keeping the tail of the previous row's
			// value. trim also strips the NUL padding: "bak1" in a 129-byte buffer decodes with
			// 125 NULs after it and trims to "bak1".
			dbNameBuf = new byte[129];

			backNameBuf = new byte[129];

			descBuf = new byte[261];

			timeBuf = new byte[129];

			baseBakBuf = new byte[129];
			BackupDLL.dll_bak_get_by_id(i, dbName.getBytes(),dbName.getBytes().length, pathData);
			String path = new String(pathData.getByteArray()).trim();
			BackupDLL.dll_bak_info_get(path.getBytes(),path.getBytes().length, dbNameBuf, backNameBuf,
			         descBuf, typeData, tempData, timeBuf, baseBakBuf);
			String backName = new String(backNameBuf).trim();
			String baseName = new String(baseBakBuf).trim();
			  temp = new Object[7];
				   temp[0] = new String(dbNameBuf).trim();
				   temp[1] = backName;
				   temp[2] = new String(descBuf).trim();
				   // The type column shows typeData's counter value.
				   temp[3] = new Integer(typeData.get_value());
				   temp[4] = path;
				   temp[5] = new String(timeBuf).trim();
				   temp[6] = baseName;
				   backSetTableModel.addRow(temp);
		}
	}
}
