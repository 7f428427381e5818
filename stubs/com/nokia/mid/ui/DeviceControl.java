// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibra and the
// lights are the phone's devices: each call prints what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int freq, long duration) {
        System.out.println("vibra " + duration + " ms");
    }

    public static void setLights(int num, int level) {
        System.out.println("lights " + num + " level " + level);
    }
}
