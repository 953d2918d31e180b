package com.nokia.mid.ui;

/** Stand-in for the maker's device class: a device that has no lights to set, so it does nothing. */
public class DeviceControl {
    /**
     * Ignores both arguments, unlike Nokia's class, which sets the lights.
     */
    public static void setLights(int light, int level) {
    }
}
