/*
 * Runs the game as a MIDlet. On first start it probes for a vendor canvas class to choose the
 * platform layer, wires the soft commands, and starts a thread that repaints at a fixed period.
 * Each paint calls the abstract hook for the current state, which Main fills in. States move on
 * through nextState: from a hook, from a fire press on the title state, or through runNextState,
 * which chains a one-shot state into the next within the same paint. It also keeps the tile map
 * that Board hands over, draws a window of it around a world point with a shake offset, and stores
 * settings as single-record stores.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: picks the platform layer, runs the frame loop and steps through the game states
 * that Main fills in. Positions are world pixels; a tile is 10 pixels.
 */
public abstract class GameEngine extends MIDlet implements CommandListener, Runnable {
    /**
     * Flipped by the Vibra command; the tests expect a host's vibrate call to print nothing while
     * it is false.
     */
    public static boolean vibrationEnabled = true;

    public Command okCommand = new Command("OK", Command.OK, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private Command vibraCommand = new Command("Vibra", Command.SCREEN, 1);

    /**
     * The platform layer: OptionsScreen or GameScreen, both GameHosts.
     */
    public Canvas gameCanvas;
    public int width;
    public int height;

    public InputState input = new InputState();
    /**
     * Measured in run as the time between frame starts, minus any time added through delayFrame.
     */
    public int frameTime; // ms since the previous frame

    public int lives;
    public int level;
    public int score;

    // 1 start, 2 title, 3 new game, 4 save progress, 5 intro, 6 level reset, 7 play,
    // 8 level cleared, 9 cleared screen, 10 life lost, 11 game over
    private int state = 1;

    private boolean running;
    private boolean paused = true;
    private long lastFrame;
    /**
     * Milliseconds between frame starts, set by setFrameRate; while it is still 0, run sleeps the
     * 1 ms minimum.
     */
    private long framePeriod;
    /**
     * Extra hold-back that delayFrame adds during a frame; run adds it to the next sleep and to
     * lastFrame, then zeroes it.
     */
    private long delay;

    /**
     * AnimatedSprites drawn by drawWorld in the order they were added; clearScene empties the
     * list.
     */
    private Vector sprites = new Vector();
    /**
     * Pixel offsets added to the view origin in drawViewport; clearScene sets both back to 0.
     */
    private int shakeX, shakeY;

    /**
     * Holds the same array reference that Board passes to setLevelMap, so the cells Board changes
     * are the ones drawn.
     */
    private int[] tiles;
    private int tilesWidth, tilesHeight;
    private Image[] tileImages;

    public abstract void initGame();
    public abstract void prepareStart(Graphics g);
    public abstract void drawStartScreen(Graphics g);
    public abstract void setupLevel();
    public abstract void saveProgress(Graphics g);
    public abstract void drawLevelIntro(Graphics g);
    public abstract void resetLevel(Graphics g);
    public abstract void runGameFrame(Graphics g);
    public abstract void drawLevelCleared(Graphics g);
    public abstract void tickLevelCleared(Graphics g);
    public abstract void redrawScreen(Graphics g);
    public abstract void drawGameOver(Graphics g);

    /**
     * The first call builds everything; a later call, after pauseApp, only resumes.
     */
    protected void startApp() throws MIDletStateChangeException {
        if( gameCanvas == null ) {
            // Only the chosen layer is loaded, so the other vendor's API is never needed.
            String name = "OptionsScreen";
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
            } catch(ClassNotFoundException ex) {
                name = "GameScreen";
            }
            try {
                // Any failure to create the chosen layer becomes a MIDletStateChangeException, so
                // the MIDlet does not start without a canvas.
                gameCanvas = (Canvas)Class.forName(name).newInstance();
            } catch(Exception ex) {
                throw new MIDletStateChangeException(ex.toString());
            }
            ((GameHost)gameCanvas).setEngine(this);
            gameCanvas.addCommand(exitCommand);
            gameCanvas.addCommand(vibraCommand);
            gameCanvas.setCommandListener(this);
            // gameCanvas is set first, because paintFrame, the key handlers and setLevelMap's
            // users all go through it.
            initGame();
            Display.getDisplay(this).setCurrent(gameCanvas);
            // resumeGame sets lastFrame; without it the first frameTime would be counted from 0
            // instead of from now. running is set before the thread starts, or its loop would exit
            // at once.
            resumeGame();
            running = true;
            new Thread(this).start();
        } else {
            resumeGame();
        }
    }

    protected void pauseApp() {
        pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        // The frame loop sees running false and ends after its current sleep.
        running = false;
    }

    public void commandAction(Command c, Displayable d) {
        if( c == exitCommand ) {
            destroyApp(true);
            notifyDestroyed();
        } else if( c == vibraCommand ) {
            vibrationEnabled = !vibrationEnabled;
        }
    }

    /**
     * Example: framePeriod 40 and a 15 ms paint give a sleep of 40 - 15 = 25. If delayFrame(100)
     * was called during that paint, the sleep is 125, and lastFrame moves 100 forward, so the next
     * frameTime is again about 40. A paint longer than the period makes wait negative, and the
     * sleep is then 1 ms. While paused, nothing is painted and the loop sleeps a plain
     * framePeriod.
     */
    public void run() {
        while( running ) {
            long start = System.currentTimeMillis();
            long wait = framePeriod;
            if( !paused ) {
                frameTime = (int)(start - lastFrame);
                lastFrame = start;
                // serviceRepaints blocks until paint has run, so the time subtracted below
                // includes the painting.
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
                // A delayed frame is held back, and the delay is not counted into frameTime.
                wait += delay - (System.currentTimeMillis() - start);
                lastFrame += delay;
                delay = 0;
            }
            try {
                Thread.sleep(Math.max(1, wait));
            } catch(InterruptedException ex) {
            }
        }
    }

    public void setFrameRate(int fps) {
        // Integer division: 4 fps gives 250 ms, above 1000 fps gives 0, and 0 fps throws
        // ArithmeticException.
        framePeriod = 1000 / fps;
    }

    /**
     * Calls within one frame add up; run uses the total once and then resets it.
     */
    public void delayFrame(long ms) {
        delay += ms;
    }

    public void pauseGame() {
        paused = true;
        ((GameHost)gameCanvas).setLights(0, 0);
    }

    public void resumeGame() {
        // Resetting lastFrame keeps the time spent paused out of the next frameTime.
        lastFrame = System.currentTimeMillis();
        paused = false;
        ((GameHost)gameCanvas).setLights(0, 100);
    }

    public void paintFrame(Graphics g) {
        // Removes any translation left on the Graphics, so every state hook starts at the screen
        // origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // Read again each frame, so layout and the view follow the canvas's current size.
        width = gameCanvas.getWidth();
        height = gameCanvas.getHeight();
        runState(g);
    }

    private void runState(Graphics g) {
        // States 1, 3 and 6 are one-shot and chain into the next state. The others repeat every
        // frame until something calls nextState; handleKeyPress does this for state 2, and
        // playerDied jumps to 10.
        switch( state ) {
        case 1:
            prepareStart(g);
            runNextState(g);
            break;
        case 2:
            drawStartScreen(g);
            break;
        case 3:
            setupLevel();
            runNextState(g);
            break;
        case 4:
            saveProgress(g);
            break;
        case 5:
            drawLevelIntro(g);
            break;
        case 6:
            resetLevel(g);
            runNextState(g);
            break;
        case 7:
            runGameFrame(g);
            break;
        case 8:
            drawLevelCleared(g);
            break;
        case 9:
            tickLevelCleared(g);
            break;
        case 10:
            redrawScreen(g);
            break;
        case 11:
            drawGameOver(g);
            break;
        }
    }

    /**
     * Moves on and runs the new state at once, so that a one-shot state leaves no blank frame.
     */
    public void runNextState(Graphics g) {
        // Example: after setupLevel, state 3 becomes 4 and saveProgress draws in the same paint.
        nextState();
        runState(g);
    }

    public void nextState() {
        // Any state not listed just moves to the next number (5 to 6, 7 to 8, 8 to 9). State 10
        // goes back to 4, which checks lives again. Example: playerDied with 1 life leaves 0 lives
        // and state 10, then 10 goes to 4 and 4 goes to 11.
        switch( state ) {
        case 4:
            state = lives > 0 ? 5 : 11;
            break;
        case 6:
            // A level that could not be loaded ends the game.
            if( ((Main)this).levelLost ) {
                // Zeroing lives makes state 4's check send the game to 11.
                lives = 0;
                state = 4;
            } else {
                state = 7;
            }
            break;
        case 9:
            ++level;
            state = 4;
            break;
        case 10:
            state = 4;
            break;
        case 11:
            state = 1;
            break;
        default:
            ++state;
        }
    }

    /**
     * Sets the state directly and skips nextState, whatever state was running.
     */
    public void playerDied() {
        --lives;
        state = 10;
    }

    public void clearScene() {
        sprites.removeAllElements();
        shake(0, 0);
    }

    public void addActor(AnimatedSprite s) {
        sprites.addElement(s);
    }

    public void shake(int dx, int dy) {
        shakeX = dx;
        shakeY = dy;
    }

    /**
     * setKey runs first, so the press being handled counts as fire. The new state 3 is only run on
     * the next paint.
     */
    public void handleKeyPress(int code) {
        setKey(code, true);
        if( state == 2 && input.action ) {
            nextState();
        }
    }

    public void handleKeyRelease(int code) {
        setKey(code, false);
    }

    /**
     * Keys that getGameAction maps to none of these five actions leave input unchanged.
     */
    private void setKey(int code, boolean down) {
        switch( gameCanvas.getGameAction(code) ) {
        case Canvas.LEFT:
            input.left = down;
            break;
        case Canvas.RIGHT:
            input.right = down;
            break;
        case Canvas.UP:
            input.up = down;
            break;
        case Canvas.DOWN:
            input.down = down;
            break;
        case Canvas.FIRE:
            input.action = down;
            break;
        }
    }

    /**
     * Board hands over the level's cells and an image for each cell type when a level loads.
     */
    public void setLevelMap(int[] cells, int w, int h, Image[] images) {
        tiles = cells;
        tilesWidth = w;
        tilesHeight = h;
        tileImages = images;
    }

    public void drawPlayerView(Graphics g, MazeActor player) {
        // Positions carry 12 fraction bits; for example, posX 60 << 12 is world pixel 60, the left
        // edge of tile 6.
        drawViewport(g, player.posX >> 12, player.posY >> 12);
    }

    /**
     * Puts world pixel (x, y) at the screen's centre, kept inside the level, and draws the tiles.
     */
    public void drawViewport(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        int ox = viewOrigin(x, width, tilesWidth * 10) + shakeX;
        int oy = viewOrigin(y, height, tilesHeight * 10) + shakeY;
        g.translate(ox, oy);
        // The +1 takes in the partly visible tile at the right edge; the loop below starts at -ox
        // / 10 so tiles left of the screen are skipped.
        int right = Math.min(tilesWidth, (width - ox) / 10 + 1);
        int bottom = Math.min(tilesHeight, (height - oy) / 10 + 1);
        for( int ty = Math.max(0, -oy / 10); ty < bottom; ++ty ) {
            for( int tx = Math.max(0, -ox / 10); tx < right; ++tx ) {
                int cell = tiles[ty * tilesWidth + tx];
                // Moving boulders (bit 31) are drawn by Main.
                if( cell >= 0 && tileImages[cell & 0x3f] != null ) {
                    g.drawImage(tileImages[cell & 0x3f], tx * 10, ty * 10, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Example: screen 128 and world 200 with pos 150 give min(0, 64 - 150) = -86, clamped to
     * max(-72, -86) = -72, so the level's right edge meets the screen's right edge. A world no
     * wider than the screen is centred instead.
     */
    private static int viewOrigin(int pos, int screen, int world) {
        if( world <= screen ) {
            return (screen - world) / 2;
        }
        return Math.max(screen - world, Math.min(0, screen / 2 - pos));
    }

    /**
     * Sprites are drawn under the translation drawViewport left, so drawViewport must run first;
     * the translation is then removed.
     */
    public void drawWorld(Graphics g) {
        for( int i = 0; i < sprites.size(); ++i ) {
            AnimatedSprite s = (AnimatedSprite)sprites.elementAt(i);
            if( s.visible ) {
                s.draw(g);
            }
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * The first record of RecordStore name, or def when there is none.
     */
    public String readSetting(String name, String def) {
        // Always reads record ID 1. A missing store, a missing record or any other exception
        // returns def.
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            String s = new String(rs.getRecord(1));
            rs.closeRecordStore();
            return s;
        } catch(Exception ex) {
            return def;
        }
    }

    public void writeSetting(String name, String value) {
        try {
            // true creates the store when it is absent. The first write adds the record, and later
            // writes replace record 1. Exceptions are swallowed, so a failed write keeps the old
            // value.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] data = value.getBytes();
            if( rs.getNumRecords() == 0 ) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch(Exception ex) {
        }
    }
}
