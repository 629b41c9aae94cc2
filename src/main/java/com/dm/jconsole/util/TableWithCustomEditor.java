/*
 * A table that hands out one editor for every cell and gives each row a tooltip. The tooltip is
 * found by matching the trimmed first-column text of the row under the mouse against configs, then
 * returning the tooltip at the same index. It can also hold one component whose enabled state
 * callers switch through setButton.
 */
package com.dm.jconsole.util;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class TableWithCustomEditor extends JTable {
	
	public boolean isEditSaved = true;
	private Component button;
	
	public TableWithCustomEditor(TableCellEditor customEditor, String[] cons, String[] tipTexts) {
		super();
		tooltipTexts = tipTexts;
		defaultCellEditor = customEditor;
		this.configs = cons;
	}

	public TableCellEditor defaultCellEditor = null;

	/**
	 * Row and column are ignored, so every cell gets the editor passed to the constructor.
	 */
	public synchronized TableCellEditor getCellEditor(int row, int column) {
		return defaultCellEditor;
	}
	
    String[] tooltipTexts = null;	
    String[] configs = null;
    public String getToolTipText(MouseEvent evt)
    {
    	if ((configs == null) || (tooltipTexts == null))
    		return null;
    	Point p = new Point(evt.getX(),evt.getY());
        int i= rowAtPoint(p);
        int j= columnAtPoint(p);
        // Below the last row there is no row, and a row without a name has no tooltip.
        if (i < 0 || getValueAt(i,0) == null)
            return null;
        String config = getValueAt(i,0).toString().trim();

        // Linear search where the first equal name wins; tooltipTexts must be at least as long as
        // configs for every match to have an entry.
        for (int y = 0; y < configs.length; y++) {
        	if (configs[y].equals(config))
        		return tooltipTexts[y];        	
        }
        return null;
    }

	public void addButton(Component button) {
		this.button = button;
	}
	
	/**
	 * Does nothing until addButton has supplied a component.
	 */
	public void setButton(boolean enable){
		if (button == null)
			return;
		button.setEnabled(enable);
	}
	
}
