/*
 * Stand-in for the notification type of Umeng's feedback SDK, an outside service that can't be
 * had here.
 */
package com.umeng.fb;

public enum NotificationType {
	AlertDialog
}
