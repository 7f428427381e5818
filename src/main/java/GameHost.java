import javax.microedition.lcdui.Image;

/**
 * Services the engine calls on its host, once setEngine has joined them: images, vibration and the
 * backlight.
 */
public interface GameHost {
    Image loadImage(String path);

	void setEngine(GameEngine engine);

    void vibrate(int intensity,long duration);
        
    void setLights(int light,int level);
}
