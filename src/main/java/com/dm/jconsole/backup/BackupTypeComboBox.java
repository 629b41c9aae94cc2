/*
 * A combo box of the database names reported by the native library, leaving out ROLL, TMPDB000 and
 * TMPDB001. refresh rebuilds the list and tries to keep the earlier choice, using "SYSTEM" when
 * nothing was selected.
 */
package com.dm.jconsole.backup;

import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;

public class BackupTypeComboBox extends JComboBox {
	private Vector dbNames = new Vector();

	public BackupTypeComboBox() {

	}

	public void refresh() {
		String currentSelected = null;
		Object o = getSelectedItem();
		if (o == null) {
			currentSelected = "SYSTEM";
		} else {
			currentSelected = o.toString().trim();
		}
		// Item listeners are detached while the list is rebuilt, so removeAllItems and addItem
		// fire no item events. They are reattached before the final setSelectedItem call, which
		// does notify them.
		ItemListener[] listeners = getItemListeners();
		for (int i = 0; i < listeners.length; i++) {
			removeItemListener(listeners[i]);
		}
		this.removeAllItems();
		dbNames.clear();
		int num = BackupDLL.dll_bak_get_db_num();
		for (int i = 0; i < num; i++) {
			BackupData db_name = new BackupData();
			// Only a return of 1 adds a name; other results skip that index.
			if (BackupDLL.dll_bak_get_nth_db_name(i, db_name) == 1)
				dbNames.add(new String(db_name.getByteArray()).trim());
		}
		if (dbNames.size() != 0)
			for (int i = 0; i < dbNames.size(); i++) {
				if (!((String) dbNames.get(i)).equals("ROLL")
						&& !((String) dbNames.get(i)).equals("TMPDB000")
						&& !((String) dbNames.get(i)).equals("TMPDB001"))
					addItem(((String) dbNames.get(i)));
			}
		for (int i = 0; i < listeners.length; i++) {
			addItemListener(listeners[i]);
		}
		// On a non-editable box, a name no longer in the list leaves the selection on the first
		// item added.
		setSelectedItem(currentSelected);
	}
}
