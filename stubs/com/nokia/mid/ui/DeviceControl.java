// Stand-in for the Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
// The phone's backlight: the emulator has none, so setting it does nothing.
package com.nokia.mid.ui;

/**
 * Nokia's class also has flashLights and vibra methods.
 */
public final class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
    }
}
