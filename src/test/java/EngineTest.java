/*
 * Each test calls Phone.start and keeps the resulting Main. It then feeds frames of given lengths
 * in milliseconds and key holds or taps, and checks state numbers, fields, private engine fields
 * read by name through Phone.get, console output captured by Phone.output, and screen pixels. The
 * state numbers are those of GameEngine.nextState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The engine's jobs: states, keys, settings, pausing, the view and the platform layers.
 */
public class EngineTest {
    Main main;

    @Before
    public void startPhone() throws Exception {
        Phone.start();
        main = Phone.main;
    }

    /**
     * The best level reached, read from the settings store; 0 when nothing has been saved.
     */
    int best() {
        return Integer.parseInt(main.readSetting("bouldersettings", "0"));
    }

    boolean paused() throws Exception {
        return ((Boolean)Phone.get(GameEngine.class, "paused")).booleanValue();
    }

    /**
     * Presses a soft key on the canvas and lets the display switch settle before returning the
     * shown List.
     */
    List openOptions(int softKey) throws Exception {
        ((OptionsScreen)main.gameCanvas).keyPressed(softKey);
        Phone.settle();
        return (List)Display.getDisplay(main).getCurrent();
    }

    @Test
    public void startLevelMovesWithinZeroAndTheBestLevel() throws Exception {
        Phone.play(1); // reaching level 2 makes it the best start level at least
        int best = best();
        Phone.title();
        // One press more than best ensures the start level is held at 0. The zero-length frames
        // run a paint without game time passing.
        for( int i = 0; i <= best; ++i ) {
            Phone.hold(Canvas.DOWN, 1);
            Phone.frame(0);
        }
        Phone.hold(Canvas.RIGHT, 3); // a held key counts once
        Phone.frame(0);
        // FIRE on the title moves to state 3; the next frame runs it and picks the level.
        Phone.tap(Canvas.FIRE);
        Phone.frame(0);
        assertEquals(1, main.level);

        Phone.title();
        // Again one press more than best, this time to show the upper clamp at best.
        for( int i = 0; i <= best; ++i ) {
            Phone.hold(Canvas.UP, 1);
            Phone.frame(0);
        }
        Phone.tap(Canvas.FIRE);
        Phone.frame(0);
        assertEquals(best, main.level);
    }

    @Test
    public void fireStartsTheIntroAndThenTheMaze() throws Exception {
        Phone.play(0); // preselects level 1
        Phone.title();
        Phone.tap(Canvas.FIRE);
        Phone.frame(0);
        assertEquals(5, Phone.state());
        assertEquals(3, main.lives);
        // Halfway through, the player pushes a rolling boulder along the bottom bar.
        Phone.frame(1500);
        assertEquals(0x00C000, Phone.pixel(main.width / 2 + 5, main.height - 5));
        assertEquals(0x996633, Phone.pixel(main.width / 2 + 15, main.height - 5));
        // 1500 + 1501 ms passes the 3 s the intro runs. The zero-length frame then runs state 6,
        // which chains straight into 7.
        Phone.frame(1501);
        Phone.frame(0);
        assertEquals(7, Phone.state());
    }

    @Test
    public void losingThePlayerCostsALifeAndTheLastEndsTheGame() throws Exception {
        Phone.play(0);
        // Four frames of FIRE blow the player up, as in BoardTest.
        Phone.hold(Canvas.FIRE, 4);
        for( int i = 0; i < 10; ++i ) {
            Phone.frame(250);
        }
        assertEquals(3, main.lives);
        Phone.frame(250); // 3 s after it blew up
        assertEquals(2, main.lives);
        // The zero-length frame goes 10 to 4 to 5; lives are only checked there, not taken again.
        Phone.frame(0);
        assertEquals(2, main.lives);
        assertEquals(5, Phone.state()); // the level's intro again

        // With 1 life, the next death leaves 0, so state 4 sends the game to 11.
        main.lives = 1;
        Phone.frame(3001);
        Phone.frame(0);
        Phone.board().player.explode(Phone.board(), null);
        for( int i = 0; i < 14; ++i ) {
            Phone.frame(250);
        }
        assertEquals(11, Phone.state()); // Game Over
        // After the 3 s of game over, 11 goes back to 1, and state 1 chains into 2 in the same
        // paint.
        Phone.frame(3001);
        Phone.frame(0);
        assertEquals(2, Phone.state());
    }

    @Test
    public void clearedLevelAddsTheBonusAndStoresTheLevelReached() throws Exception {
        Board board = Phone.play(0);
        Phone.frame(250);
        // No gems left, so the next frame sees the level as cleared.
        board.remaining = 0;
        Phone.frame(250);
        int score = main.score;
        Phone.frame(0);
        assertEquals(9, Phone.state());
        assertEquals(score + 1800, main.score); // under 10 s
        Phone.frame(3001);
        Phone.frame(0);
        // State 9 raises the level and passes through 4 to the intro.
        assertEquals(1, main.level);
        assertEquals(5, Phone.state());
        assertTrue(best() >= 1);

        // A restart reads it back and preselects the level reached.
        Phone.play(0);
        // Running initGame again reads the stored best level back.
        main.initGame();
        Phone.title();
        Phone.tap(Canvas.FIRE);
        Phone.frame(0);
        assertEquals(best(), main.level);

        // A level that can't be loaded ends the game.
        Phone.play(2);
        // State 6 finds the level missing, zeroes lives and goes through 4 to 11.
        assertEquals(11, Phone.state());
    }

    @Test
    public void hidingTheScreenPausesTheGame() throws Exception {
        OptionsScreen canvas = (OptionsScreen)main.gameCanvas;
        // showNotify and hideNotify resume and pause the engine, and the lights level follows.
        String out = Phone.output(canvas::showNotify);
        assertFalse(paused());
        assertTrue(out.contains("lights 0 level 100"));
        out = Phone.output(canvas::hideNotify);
        assertTrue(paused());
        assertTrue(out.contains("lights 0 level 0"));
        // On an already built canvas, startApp only resumes.
        main.startApp();
        assertFalse(paused());
        main.pauseApp();
        assertTrue(paused());
    }

    @Test
    public void softKeyOpensTheOptionsList() throws Exception {
        OptionsScreen canvas = (OptionsScreen)main.gameCanvas;
        Display display = Display.getDisplay(main);
        GameEngine.vibrationEnabled = true;
        // Opening the list pauses the game.
        List list = openOptions(-6);
        assertEquals("Options", list.getTitle());
        assertEquals(2, list.size());
        assertEquals("Vibra", list.getString(0));
        assertEquals("Exit", list.getString(1));
        assertTrue(paused());

        // Cancel only returns; OK runs the chosen command.
        canvas.commandAction(new Command("Cancel", Command.CANCEL, 10), list);
        Phone.settle();
        assertTrue(GameEngine.vibrationEnabled);
        assertSame(canvas, display.getCurrent());
        list = openOptions(-7);
        list.setSelectedIndex(0, true);
        // OK on entry 0 toggles vibration off, and vibrate then prints nothing.
        canvas.commandAction(main.okCommand, list);
        Phone.settle();
        assertFalse(GameEngine.vibrationEnabled);
        assertSame(canvas, display.getCurrent());
        assertEquals("", Phone.output(() -> canvas.vibrate(100, 200)));

        list = openOptions(-7);
        // SELECT_COMMAND on the reopened list acts like OK on entry 0 and turns vibration back on.
        canvas.commandAction(List.SELECT_COMMAND, list);
        assertTrue(GameEngine.vibrationEnabled);
        assertTrue(Phone.output(() -> canvas.vibrate(100, 200)).contains("vibra 200 ms"));
        Phone.settle();

        // The select key acts as FIRE.
        Phone.title();
        // handleKeyPress advances the title state at once; state 3 itself only runs on the next
        // paint.
        canvas.keyPressed(-5);
        assertEquals(3, Phone.state());
        assertNotNull(canvas.loadImage("/images/title.png"));
        assertNull(canvas.loadImage("/images/none.png"));
    }

    @Test
    public void siemensLayerUsesTheSiemensApi() {
        // Built directly, so the other layer can be tested even though startApp chose
        // OptionsScreen.
        GameScreen screen = new GameScreen();
        screen.setEngine(main);
        assertTrue(Phone.output(() -> screen.vibrate(0, 300)).contains("vibrator 300 ms"));
        GameEngine.vibrationEnabled = false;
        assertEquals("", Phone.output(() -> screen.vibrate(0, 300)));
        GameEngine.vibrationEnabled = true;
        assertTrue(Phone.output(() -> screen.setLights(0, 100)).contains("light on"));
        assertTrue(Phone.output(() -> screen.setLights(0, 0)).contains("light off"));
        assertNotNull(screen.loadImage("/images/title.png"));
        assertNull(screen.loadImage("/images/none.png"));
    }

    @Test
    public void exitQuitsTheMidlet() throws Exception {
        OptionsScreen canvas = (OptionsScreen)main.gameCanvas;
        List list = openOptions(-6);
        // Entry 1 is Exit: destroyApp clears running, then the MIDlet is destroyed.
        list.setSelectedIndex(1, true);
        canvas.commandAction(main.okCommand, list);
        assertFalse(((Boolean)Phone.get(GameEngine.class, "running")).booleanValue());
        assertTrue(MIDletBridge.getCurrentMIDlet() != main);
    }

    @Test
    public void viewFollowsThePlayerAndPansAfterBumps() throws Exception {
        Board board = Phone.play(0);
        MazeActor player = board.player;
        board.clearCell(1, 1);
        player.spawn = new Point(14, 12);
        player.resetActor();
        board.setCell(14, 12, player.cellTemplate);
        board.setCell(15, 12, 1 | Board.cellCodes[1]);
        Phone.frame(250);
        // When the view is not clamped to the level's edges, the player's top-left pixel is at the
        // screen centre, so +5 samples the middle of its 10-pixel tile.
        int cx = main.width / 2 + 5, cy = main.height / 2 + 5;
        assertTrue(isPlayer(Phone.pixel(cx, cy)));
        Phone.hold(Canvas.RIGHT, 2);
        assertTrue(isPlayer(Phone.pixel(cx, cy)));
        Phone.hold(Canvas.RIGHT, 4);
        assertFalse(isPlayer(Phone.pixel(cx, cy)));
        Phone.frame(250);
        Phone.frame(250);
        assertTrue(isPlayer(Phone.pixel(cx, cy)));
    }

    /**
     * Accepts any of several colours, so the check holds whichever player frame is on screen.
     */
    static boolean isPlayer(int rgb) {
        return rgb == 0x00A000 || rgb == 0x008800 || rgb == 0x00C000 || rgb == 0x00D840
                || rgb == 0x40B000 || rgb == 0x309020 || rgb == 0x00B070 || rgb == 0x009060;
    }
}
