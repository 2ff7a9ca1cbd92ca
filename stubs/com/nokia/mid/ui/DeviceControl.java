package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's UI API DeviceControl, which no registry serves. The phone's vibrator is a
 * device, so this only writes one line to standard output for each call.
 */
public class DeviceControl {

    /**
     * No range check on freq or duration, unlike Nokia's.
     */
    public static void startVibra(int freq, long duration) {
        System.out.println("vibra: freq " + freq + ", duration " + duration + " ms");
    }
}
