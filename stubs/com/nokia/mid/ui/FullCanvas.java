/*
 * Stand-in for the phone maker's UI extension, which no registry serves: a Canvas that takes the
 * whole screen. Only the members this game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
