import javax.microedition.lcdui.Image;

/**
 * Services the engine calls on its host: images, screen switching, timed events and scrolling.
 */
public interface GameHost {
    Image loadImage(String path);

	void setScreen(GameEngine screen);

    void scheduleEvent(int eventType,long delay);
        
    void setViewport(int x,int y);
}
