/*
 * Stand-in for the phone's com.nokia.mid.ui.VirtualKeyboard (touch phones' on-screen keypad).
 * MicroEmulator shows no on-screen keypad, so there is no "open keypad" command to hide.
 */
package com.nokia.mid.ui;

public class VirtualKeyboard {

	public static void hideOpenKeypadCommand(boolean hide) {
	}
}
