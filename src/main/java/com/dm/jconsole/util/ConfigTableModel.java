/*
 * Holds key/value rows for a configuration file and mirrors them into a Properties object that is
 * later saved. readFileToModel loads the file through PropsMaster and keeps only the requested
 * keys. For agent files it also decrypts email_password into the static pass array, which the cell
 * editor shares. setValueAt copies each cell edit into the properties. writeModelToFile
 * re-encrypts the password and writes everything back.
 */
package com.dm.jconsole.util;

import com.dm.util.DmUtil;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ConfigTableModel extends DefaultTableModel 
{

	public static String pass[] = new String[5];
	JTable configTable = null;
	String configNames[] = null;
	Properties properties = new Properties();

	public ConfigTableModel(JTable ta) 
	{
		super();
		configTable = ta;
		configTable.setRowHeight(22);
		
	}
	


	/**
	 * Only column 1, the value column, is editable.
	 */
	public boolean isCellEditable(int row, int column)
	{

		if(column==1)
		{

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Null values are ignored. Otherwise the new value is stored under the row's trimmed key, so
	 * writeModelToFile saves it.
	 */
	public void setValueAt(Object aValue, int row, int column)
	{
		if(aValue == null)
		{
			return;
		}
		Vector rowVector = (Vector)dataVector.elementAt(row);
		rowVector.setElementAt(aValue, column);
		String s	=(String)getValueAt(row, 0);
		String key = null;
		if(s==null)
		{
			return;
		}
		else
		{
			key = s.trim();
		}
		properties.setProperty(key, (String)aValue);
		
		fireTableCellUpdated(row, column);
	}

	public boolean readFileToModel(String filePath, Vector columns, String configs[])
	{							
		boolean re = false;
		setColumnIdentifiers(columns);
		File f = new File(filePath);
		if(!f.exists())
		{
			return false;
		}

		// Any path containing "agent" is treated as the agent file; every other path is read as
		// the core file.
		boolean isCoreFile=filePath.indexOf("agent") == -1;
		
		properties = PropsMaster.getProps(filePath,isCoreFile);

		if(properties == null) 
			return false;

		if(!isCoreFile)
		{
			// The decrypted password stays in pass[0], while the property keeps only "******", or
			// "" when no password is set.
			pass[0] =DmUtil.decryptPassword(properties.getProperty("email_password"));
			if(pass[0] == null || "".equals(pass[0])){
				properties.setProperty("email_password", "");
			}else{
				properties.setProperty("email_password", "******");
			}
		}

		Vector configdataVector = new Vector();
		
		int i = 0;
		for(int j = 0; j < configs.length; j++)
			if(properties.containsKey(configs[j]))
			{
				Vector row = new Vector();
				String t = properties.getProperty(configs[j]);
				if(t == null)
					t = "";
				row.add(configs[j]);
				row.add(t);
				configdataVector.add(row);
				i++;
			}
		
		// Returns true only when every requested key was found. Rows for the keys that were found
		// are loaded either way.
		if(i == configs.length)
			re = true;

		setDataVector(configdataVector, columns);
		configTable.getColumnModel().getColumn(0).setMinWidth(130);
		configTable.getColumnModel().getColumn(1).setMinWidth(100);
	
		
		return re;
	}

	public boolean writeModelToFile(String filePath,  String configs[])
		throws Exception
	{
		try
		{	
			if(filePath.indexOf("agent") != -1)
			{														
				// The masked property value is replaced before saving: the encrypted pass[0] is
				// written, or "" when pass[0] is empty.
				if(pass[0] != null && pass[0].length() != 0){
					properties.setProperty("email_password", DmUtil.encryptPassword(pass[0]));
				}else{
					properties.setProperty("email_password", "");
				}
			}
		    PropsMaster.saveProps(properties,filePath,false);
		}

		catch(Exception e)
		{
			throw e;
		}
		return true;
	}


}
