/*
 * Checks which help topic opens. F1 on the tree gives the selected node's class name as the topic.
 * F1 elsewhere, the Help menu's first item and F1 with nothing selected give the default console
 * node's topic. The tests reach DmHelp's private static help broker by reflection and hide its
 * window before each action, so the isDisplayed check proves that the action opened it; the window
 * is hidden again after each test.
 */
package com.dm.jconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dm.help.DmHelp;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.help.HelpBroker;
import javax.swing.FocusManager;

import org.junit.After;
import org.junit.Test;

public class HelpTest {

	static HelpBroker broker() throws Exception {
		java.lang.reflect.Field f = DmHelp.class.getDeclaredField("helpBroker");
		f.setAccessible(true);
		return (HelpBroker) f.get(null);
	}

	/**
	 * The topic the help window shows after the runnable, which must open it.
	 */
	static String shown(Runnable r) throws Exception {
		broker().setDisplayed(false);
		Gui.edt(r);
		assertTrue(broker().isDisplayed());
		return broker().getCurrentID().id;
	}

	static Runnable f1(final Component c) {
		return new Runnable() {
			public void run() {
				// Hands an F1 key press with c as its source to the current focus manager on the
				// event thread, so help is looked up for c.
				FocusManager.getCurrentManager().processKeyEvent(c, new KeyEvent(c, KeyEvent.KEY_PRESSED,
						System.currentTimeMillis(), 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
			}
		};
	}

	@After
	public void closeTheHelp() throws Exception {
		broker().setDisplayed(false);
	}

	@Test
	public void f1AndTheHelpMenuShowTheNodeOrTheDefaultTopic() throws Exception {
		final JConsoleFrame cf = Gui.console();
		JConsoleTest.select(AgentLogNode.class);
		assertEquals("com.dm.jconsole.AgentLogNode", shown(f1(cf.getConsoleTree())));
		assertEquals("com.dm.ui.DmDefaultConsoleNode", shown(f1(cf.getMainToolBar())));
		assertEquals("com.dm.ui.DmDefaultConsoleNode", shown(new Runnable() {
			public void run() {
				cf.getMenu(JConsole.res.getString("menu.help")).getItem(0).doClick();
			}
		}));
		// With no node selected, F1 on the tree must fall back to the default topic.
		Gui.edt(new Runnable() {
			public void run() {
				cf.getConsoleTree().clearSelection();
			}
		});
		assertEquals("com.dm.ui.DmDefaultConsoleNode", shown(f1(cf.getConsoleTree())));
	}
}
