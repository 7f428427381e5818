// Stand-in for the Siemens API's Light, which no registry serves. The backlight is the phone's
// device: each call prints what the phone would do.
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
        System.out.println("light on");
    }

    public static void setLightOff() {
        System.out.println("light off");
    }
}
