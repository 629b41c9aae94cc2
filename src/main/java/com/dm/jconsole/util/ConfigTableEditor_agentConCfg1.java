package com.dm.jconsole.util;

import javax.swing.JFrame;

/**
 * Cell editor of the agent's settings table: the ports are checked as port numbers, the email
 * password is changed through the change-password dialog against ConfigTableModel.pass[0], the
 * other settings are plain text.
 */
public class ConfigTableEditor_agentConCfg1 extends ConfigTableEditor_dm4Ini {

	public ConfigTableEditor_agentConCfg1(JFrame showMesIn) {
		super(showMesIn);
	}

	protected void setupEditor(String key) {
		currentEditor = textFieldEditor;
		if (key.equalsIgnoreCase("dm_port") || key.equalsIgnoreCase("agent_port")) {
			currentEditor.setInputVerifier(new IntVerifier(1025, 65535));
		} else if (key.equalsIgnoreCase("email_password")) {
			usePasswordDialog = true;
			passindex = 0;
			textFieldEditor.setEditable(false);
		}
	}
}
