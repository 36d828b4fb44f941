/*
 * Stand-in for the phone's com.nokia.mid.ui.theme.ThemeManager: gives the active UI theme. The
 * stand-in phone has one theme.
 */
package com.nokia.mid.ui.theme;

public class ThemeManager {

	private static final ThemeManager instance = new ThemeManager();

	private final Theme activeTheme = new Theme();

	public static ThemeManager getInstance() {
		return instance;
	}

	public Theme getActiveTheme() {
		return activeTheme;
	}
}
