// Stand-in for the Siemens API's Vibrator, which no registry serves. The vibrator is the phone's
// device: each call prints what the phone would do.
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
        System.out.println("vibrator " + duration + " ms");
    }
}
