/*
 * Stand-in for the phone maker's device control: the emulator has no back light or vibra to
 * drive, so both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int light, int level) {
	}

	public static void stopVibra() {
	}
}
