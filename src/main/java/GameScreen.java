/*
 * Adapts the game engine to a Siemens phone canvas. Paint, visibility and key callbacks are each
 * forwarded to the attached engine, so setEngine must run before any of them arrives. Image
 * loading, vibration and backlight go through Siemens-specific APIs.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// -------------------------------------------------------------
//
// Platform specific methods for accessing images, vibra,
// display, etc.

public class GameScreen extends Canvas implements GameHost
{
    private GameEngine gengine;
    
    /**
     * The intensity is ignored, and the duration is narrowed to int for the Siemens vibrator.
     * Nothing happens while the engine's global vibration flag is off.
     */
    public void vibrate(int intensity, long duration) {
        if( GameEngine.vibrationEnabled ) {
            Vibrator.triggerVibrator((int)duration);
        }
     
    }

    /**
     * Returns null when the image cannot be read, so callers must check the result, as initGame
     * does for the title image.
     */
    public Image loadImage(String name) {
        try {
            return com.siemens.mp.ui.Image.createImageWithoutScaling(name);
        }
        catch(IOException ex) {
            return null;
        }
    }
    
    /**
     * Any positive level turns the backlight on and anything else turns it off. light is unused.
     */
    public void setLights(int light, int level) {
        if( level > 0 ) {
            Light.setLightOn();
        } else {
            Light.setLightOff();
        }
    }

    public void setEngine(GameEngine e) {
        this.gengine = e;
    }
    
    public void paint(Graphics g) {
        this.gengine.paintFrame(g);
    }

    protected void showNotify() {
        this.gengine.resumeGame();
    }

    protected void hideNotify() {
        this.gengine.pauseGame();
    }

    public void keyPressed(int i) {
        this.gengine.handleKeyPress(i);
    }

    public void keyReleased(int i) {
        this.gengine.handleKeyRelease(i);
    }
}
