import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Main as the phone runs it, in the headless emulator: its frame loop paused, and the test
 * driving keys and frames itself, with the frame times it chooses.
 */
public class Phone {
    static Main main;
    static Image screen;

    /**
     * Starts Main once (again only after a test has quit it), then stops its frame loop.
     */
    static void start() throws Exception {
        if( main == null || MIDletBridge.getCurrentMIDlet() != main ) {
            Main before = main;
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
            while( !(MIDletBridge.getCurrentMIDlet() instanceof Main) || MIDletBridge.getCurrentMIDlet() == before
                    || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null ) {
                Thread.sleep(10);
            }
            main = (Main)MIDletBridge.getCurrentMIDlet();
            screen = Image.createImage(main.gameCanvas.getWidth(), main.gameCanvas.getHeight());
        }
        settle();
        main.input.copyFrom(new InputState());
    }

    /**
     * Lets the phone's queued screen changes land, then pauses the frame loop again.
     */
    static void settle() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(main).callSerially(done::countDown);
        done.await();
        main.pauseGame();
        main.gameCanvas.serviceRepaints();
    }

    static void frame(int ms) {
        main.frameTime = ms;
        main.paintFrame(screen.getGraphics());
    }

    static void key(int gameAction, boolean down) {
        OptionsScreen canvas = (OptionsScreen)main.gameCanvas;
        int code = canvas.getKeyCode(gameAction);
        if( down ) {
            canvas.keyPressed(code);
        } else {
            canvas.keyReleased(code);
        }
    }

    static void tap(int gameAction) {
        key(gameAction, true);
        key(gameAction, false);
    }

    /**
     * Holds a key for the given number of game cycles (250 ms frames, 10 ticks each).
     */
    static void hold(int gameAction, int cycles) {
        key(gameAction, true);
        for( int i = 0; i < cycles; ++i ) {
            frame(250);
        }
        key(gameAction, false);
    }

    static void title() throws Exception {
        set(GameEngine.class, "state", 1);
        frame(0);
    }

    /**
     * Plays the given level from its intro to its first game frame.
     */
    static Board play(int level) throws Exception {
        main.level = level;
        main.lives = 3;
        set(GameEngine.class, "state", 4);
        frame(0);
        frame(3001);
        frame(0);
        return board();
    }

    static int state() throws Exception {
        return ((Integer)get(GameEngine.class, "state")).intValue();
    }

    static Board board() throws Exception {
        return (Board)get(Main.class, "board");
    }

    static Object get(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(main);
    }

    static void set(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(main, value);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * What the phone's devices printed while r ran.
     */
    static String output(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}
