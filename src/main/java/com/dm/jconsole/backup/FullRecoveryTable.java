/*
 * Single-column table whose rows are blank placeholders the user can type into while the editable
 * flag is set. The constructor adds the column if the model has none, widens it to 150 pixels,
 * empties the model and adds eight blank rows. setEditable then switches editing for every cell at
 * once.
 */
package com.dm.jconsole.backup;

import com.dm.jconsole.JConsole;

import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * @see javax.swing.JTable
 */
public class FullRecoveryTable extends JTable
{

	private ResourceBundle resources = JConsole.res;

	private boolean editable = true;

	/**
	 * Editability is read from the flag on each call, so setEditable takes effect for all cells
	 * without rebuilding the model.
	 */
	DefaultTableModel FullRecoveryTableModel = new DefaultTableModel()
	{

		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return editable;
		}
	};

	public FullRecoveryTable()
	{
		setModel(FullRecoveryTableModel);
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		this.setRowHeight(20);

		if (FullRecoveryTableModel.getColumnCount() == 0)
		{
			int i = 0;
			FullRecoveryTableModel.addColumn(resources
					.getString("string.pigeonhole.directory"));

			TableColumn column = null;
			for (i = 0; i < getColumnModel().getColumnCount(); i++)
			{
				column = getColumnModel().getColumn(i);
				if (column.getIdentifier().equals(
						resources.getString("string.pigeonhole.directory")))
					column.setPreferredWidth(150);
			}

		}

		int count = FullRecoveryTableModel.getRowCount();
		for (int i = (count - 1); i >= 0; i--)
		{
			FullRecoveryTableModel.removeRow(i);
		}

		FullRecoveryTableModel.setRowCount(0);

		// Eight rows with an empty string in the single column are added, so the table starts with
		// blank cells.
		Object[] temp = new Object[2];
		temp[0] = "";
		//补齐空行
		for (int i = 0; i < 8; i++)
		{
			FullRecoveryTableModel.addRow(temp);
		}
	}

	public void setEditable(boolean isEditable)
	{
		editable = isEditable;
	}

	public boolean isEditable()
	{
		return editable;
	}
}
