/*
 * Stand-in for the phone's com.nokia.mid.ui.badge.Badge (menu badge support). The code only checks
 * that this class exists (MiscUtils.isBadgeSupported); it sets and removes the badges through the
 * nokia.notifications local-message service.
 */
package com.nokia.mid.ui.badge;

public class Badge {
}
