/*
 * Draws one image from a frame array at a fixed-point position, choosing the frame from wall-clock
 * time that passed while not paused. Positions are stored shifted left 12 bits and shifted back
 * for drawing. start begins looping playback from frame 0, and pause and resume move startTime
 * forward so paused spans are skipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

    
    public int posX,posY;

    public Image[] frames;

    public int frameIndex;

    public boolean visible;

    public int frameRate=10;

    protected long startTime;

    protected long pauseTime;
    
    protected boolean looping,paused;
    

    
    public AnimatedSprite() { reset(); }
    

    protected void reset() { paused=true; visible=true; }
    

    
    public void draw(Graphics g) {
        if(!paused) {
            // startTime is moved forward by each paused span, so frames follow
            // unpaused time only.
            frameIndex=
                (int)(System.currentTimeMillis()-startTime)*frameRate/1000;
            // With 8 frames at rate 10, 1000 ms gives index 10: looping wraps it to 2, otherwise
            // the sprite is hidden and nothing is drawn.
            if(frameIndex>=frames.length) {
                if(!looping) { 
                    visible=false; return; 
                } else { frameIndex%=frames.length; }
            }
        }
        g.drawImage(frames[frameIndex],posX>>12,posY>>12,Graphics.LEFT|Graphics.TOP);
    }
    
    public void setFrames(Image[] frames) { 
        this.frameIndex=0; this.frames=frames; 
    }
    
    public void setPosition(int x,int y) { 
        this.posX=x<<12; this.posY=y<<12; 
    }
    
    public void pause() { 
        if(paused) { return; }
        pauseTime=System.currentTimeMillis(); paused=true; 
    }

    public void resume() { 
        if(!paused) { return; }
        startTime+=System.currentTimeMillis()-pauseTime; paused=false; 
    }

    public void start() { 
        startTime=System.currentTimeMillis(); 
        frameIndex=0; visible=true; looping=true; paused=false; 
    }
    
}
