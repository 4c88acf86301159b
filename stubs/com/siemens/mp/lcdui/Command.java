/*
 * Stand-in for the Siemens phone's own API, which only the phone provides: a MIDP Command that
 * also takes an icon for the soft key. The emulator shows no icons, so the icon is not kept.
 */
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Image;

public class Command extends javax.microedition.lcdui.Command {

	public Command(String label, int commandType, int priority, Image icon) {
		super(label, commandType, priority);
	}
}
