// Stand-in for the Siemens API's Image, which no registry serves: loads an image as MIDP does.
package com.siemens.mp.ui;

import java.io.IOException;

public class Image {
    public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
        return javax.microedition.lcdui.Image.createImage(name);
    }
}
