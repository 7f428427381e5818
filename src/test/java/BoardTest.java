import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The maze jobs, played on the shipped levels as Main runs them: one 250 ms frame is one game
 * cycle, the time the player takes to cross a tile.
 */
public class BoardTest {
    static final int WALL = 1 | Board.cellCodes[1], GEM = 2 | Board.cellCodes[2], BOULDER = 3 | Board.cellCodes[3];

    Board board;
    MazeActor player;

    @Before
    public void playFirstLevel() throws Exception {
        Phone.start();
        board = Phone.play(0);
        player = board.player; // level 1 starts it at (1, 1), with open floor to (6, 1) and (1, 4)
    }

    void putPlayer(int x, int y) {
        board.clearCell(player.tileX, player.tileY);
        player.spawn = new Point(x, y);
        player.resetActor();
        board.setCell(x, y, player.cellTemplate);
    }

    @Test
    public void arrowsMoveThePlayerTileByTileUntilAWall() {
        Phone.hold(Canvas.RIGHT, 2);
        assertEquals(3, player.tileX);
        Phone.hold(Canvas.RIGHT, 6);
        assertEquals(6, player.tileX); // the wall at (7, 1) stops it
        assertEquals(6 * 10 << 12, player.posX);

        // A key tapped between tiles is kept for the next tile.
        Phone.frame(125);
        Phone.key(Canvas.DOWN, true);
        Phone.frame(25);
        Phone.key(Canvas.DOWN, false);
        Phone.frame(100);
        Phone.frame(250);
        assertEquals(2, player.tileY);
        Phone.frame(250);
        assertEquals(2, player.tileY);
    }

    @Test
    public void blockBitsStopOnlyTheirOwnDirection() {
        board.setCell(2, 1, 0x200); // blocks a mover going east
        Phone.hold(Canvas.RIGHT, 2);
        assertEquals(1, player.tileX);
        board.setCell(2, 1, 0x100 | 0x400 | 0x800);
        Phone.hold(Canvas.RIGHT, 1);
        assertEquals(2, player.tileX);
    }

    @Test
    public void bumpingTwiceIntoABoulderSendsItSliding() {
        board.setCell(2, 1, BOULDER);
        Phone.hold(Canvas.RIGHT, 1);
        assertEquals(0, board.boulderCount);
        Phone.hold(Canvas.RIGHT, 1);
        assertEquals(1, board.boulderCount);
        Phone.frame(250);
        assertSame(board.rollRightFrames[0], board.boulders[0].image); // rolling right
        for( int i = 0; i < 5; ++i ) {
            Phone.frame(250);
        }
        assertEquals(0, board.boulderCount);
        assertEquals(BOULDER, board.cellAt(6, 1)); // at rest against the wall
        assertEquals(0, board.cellAt(2, 1));

        // Pushed back to the left it rolls the other way.
        board.setCell(7, 1, 0);
        putPlayer(7, 1);
        Phone.hold(Canvas.LEFT, 3);
        assertSame(board.rollLeftFrames[0], board.boulders[0].image);
    }

    @Test
    public void steppingDownSendsTheBoulderBeyondTheNextTile() {
        board.setCell(1, 3, BOULDER);
        Phone.hold(Canvas.DOWN, 1);
        assertEquals(2, player.tileY);
        assertEquals(1, board.boulderCount);
        assertEquals(1024, board.boulders[0].direction);
        for( int i = 0; i < 3; ++i ) {
            Phone.frame(250);
        }
        assertEquals(BOULDER, board.cellAt(1, 4)); // the wall at (1, 5) stops it
        assertEquals(0, board.boulderCount);
    }

    void slide(int x, int y, int direction) {
        board.setCell(x, y, BOULDER);
        player.direction = direction;
        board.trigger(x, y);
    }

    @Test
    public void boulderMovingUpWinsOverOneMovingRight() {
        // One boulder slides right from (3, 1), the other up from (4, 2), both towards (4, 1).
        slide(3, 1, 512);
        slide(4, 2, 2048);
        board.tick(5, 125, 5); // a boulder that has not moved yet waits for phase 0
        assertEquals(30, board.boulders[0].x);
        board.tick(10, 250, 0);
        assertEquals(BOULDER, board.cellAt(3, 1));
        assertEquals(1, board.boulderCount);
        Boulder up = board.boulders[0];
        assertEquals(2048, up.direction);
        assertEquals(4, up.cellX);
        assertEquals(1, up.cellY);
        // Its index and bit 31 stay in its cell after the other left the list.
        assertEquals(0x80000000 | BOULDER, board.cellAt(4, 1));

        // Head on, both stop side by side.
        slide(8, 7, 512);
        slide(11, 7, 256);
        for( int i = 0; i < 4; ++i ) {
            board.tick(10, 250, 0);
        }
        assertEquals(BOULDER, board.cellAt(9, 7));
        assertEquals(BOULDER, board.cellAt(10, 7));

        // One sent back stops in its old cell and blocks a boulder moving up into it.
        slide(13, 6, 512);
        board.tick(10, 250, 0);
        slide(13, 7, 2048);
        slide(14, 7, 2048);
        board.tick(10, 250, 0);
        assertEquals(BOULDER, board.cellAt(13, 6));
        assertEquals(BOULDER, board.cellAt(13, 7));
    }

    @Test
    public void takingGemsScoresAndClearsTheLevel() throws Exception {
        int score = Phone.main.score;
        board.setCell(2, 1, GEM);
        board.remaining = 2;
        Phone.hold(Canvas.RIGHT, 1);
        assertEquals(score + 100, Phone.main.score);
        assertEquals(1, board.remaining);
        assertEquals(7, Phone.state());

        board.setCell(3, 1, GEM);
        Phone.hold(Canvas.RIGHT, 1);
        assertTrue(board.isLevelCleared());
        assertEquals(8, Phone.state());
    }

    @Test
    public void enemyFollowsTheWallOnItsRightAndExplodesWithThePlayer() throws Exception {
        board = Phone.play(1);
        player = board.player;
        MazeActor enemy = board.actors[0]; // level 2: (12, 6), the south side of a loop
        for( int i = 0; i < 3; ++i ) {
            Phone.frame(250);
        }
        assertEquals(10, enemy.tileX); // west along the wall, then north at the corner
        assertEquals(5, enemy.tileY);
        for( int i = 0; i < 3; ++i ) {
            Phone.frame(250);
        }
        assertEquals(11, enemy.tileX);
        assertEquals(3, enemy.tileY);

        putPlayer(12, 3);
        Phone.frame(250);
        assertTrue(player.explodedTicks > 0);
        assertTrue(enemy.explodedTicks > 0);
        long delay = ((Long)Phone.get(GameEngine.class, "delay")).longValue();
        Phone.frame(250);
        assertEquals(16, board.particleCount);
        // A big explosion holds the next frame back.
        assertEquals(delay + 100, ((Long)Phone.get(GameEngine.class, "delay")).longValue());
    }

    @Test
    public void hazardKillsAndTrapHoldsThePlayer() {
        board.setCell(2, 1, 11);
        Phone.hold(Canvas.RIGHT, 1);
        assertTrue(player.explodedTicks > 0);

        putPlayer(1, 2);
        board.setCell(2, 2, 8 | Board.cellCodes[8]);
        Phone.hold(Canvas.RIGHT, 3);
        assertEquals(2, player.tileX);
        assertEquals(0, player.explodedTicks);
    }

    @Test
    public void holdingFireChargesAndBlowsUpThePlayer() {
        Phone.hold(Canvas.FIRE, 3);
        assertEquals(0, player.explodedTicks);
        assertTrue(player.chargeLevel > 0);
        Phone.hold(Canvas.FIRE, 4);
        assertTrue(player.explodedTicks > 0);
    }

    @Test
    public void explosionSpreadsParticlesShakesAndVibrates() throws Exception {
        board.player.explode(board, null);
        GameEngine.vibrationEnabled = true;
        String out = Phone.output(() -> Phone.frame(125));
        assertTrue(out.contains("vibra 200 ms"));
        assertEquals(8, board.particleCount);
        assertTrue(((Integer)Phone.get(GameEngine.class, "shakeX")).intValue() != 0);

        // The tile is emptied when the cycle completes, not before.
        assertEquals(player.cellTemplate, board.cellAt(1, 1));
        Phone.frame(125);
        assertEquals(0, board.cellAt(1, 1));
        for( int i = 0; i < 2; ++i ) {
            Phone.frame(250);
        }
        assertEquals(0, board.particleCount);

        GameEngine.vibrationEnabled = false;
        board.addEvent(2, 2, 9, board.turn, 0);
        out = Phone.output(() -> Phone.frame(250));
        GameEngine.vibrationEnabled = true;
        assertFalse(out.contains("vibra"));
        assertEquals(8, board.particleCount);
    }
}
