/*
 * Runs the boulder game on top of GameEngine's state callbacks: a start screen for choosing a
 * level, a level intro, play frames, a level-cleared bonus screen and game over. During play,
 * update turns frame milliseconds into 40-per-second ticks grouped in 10-tick cycles and feeds
 * them to the board, its actors and the player. Then runGameFrame adds screen shake, view sliding
 * and sprite drawing. The highest level reached is saved under the "bouldersettings" key, and it
 * limits which start levels can be chosen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Main extends GameEngine {
    private static boolean isColor;
    /**
     * Constructing this reseeds the shared static seed from the clock. All later draws go through
     * the static RandomSource.next().
     */
    private RandomSource rand = new RandomSource();
    
    private Board board;
    
    /**
     * Flipped once per play frame. It sets exploded actors' blink visibility and the sign of the
     * screen and player shake.
     */
    private boolean blink;
    /**
     * Milliseconds spent on the current timed screen (intro, cleared or game over), which each
     * leave after 3000 ms.
     */
    private int timer;
    /**
     * Position 0..9 within the current 10-tick cycle, kept across calls to update.
     */
    private int phase;
    /**
     * Milliseconds received but not yet spent as whole ticks.
     */
    private int accumulatedTime = 0;
    private int levelTime = 0;
    /**
     * Look-ahead distance, in the same fixed-point units as the player's posX and posY, before the
     * shift by 12.
     */
    private int viewOffset;
    private int viewDirection;
    
    private Font font;
    
    private Image titleImage;
    /**
     * Highest level reached, loaded from and saved to settings. The start screen keeps startLevel
     * between 0 and this value.
     */
    private int bestStartLevel;
    private int startLevel;
    private boolean keyHeld;
    
    public boolean levelLost;
    
    /**
     * Reset the view offset, the accumulated time and the tick phase
     */
    protected void resetTimers()
    {
        this.viewOffset = 0;
        this.accumulatedTime = 0; // accumulated ms
        this.phase = 0; // tick phase
    }
    
    /**
     * Example: with 60 ms accumulated, totalTicks is 2400/1000 = 2, and 10 ms stays for the next
     * call. With phase 7 and 5 ticks due, the loop runs 3 ticks to close the cycle and then 2
     * more.
     */
    protected void update(int ms, InputState input) {
        this.accumulatedTime += ms;

        boolean cycleStart;
        
        MazeActor player = this.board.player;
        
        int nticks;
        
        int totalTicks = 40 * this.accumulatedTime / 1000;         
        int actualTicks = 0;
        int remaining = totalTicks;
        
        int timeElapsed = 0;
        // Each pass runs at most up to the next cycle boundary, so the work done at phase 0 (board
        // input and the removal queue) happens exactly once per cycle.
        while (remaining > 0) {
        	nticks = remaining;
        	
            // Never step past the end of the current 10-tick cycle
        	if( (nticks > (10 - this.phase)) ) {
            	nticks = 10 - this.phase;
            }
            
            actualTicks += nticks;
            
            // Time in ms covered by the ticks run so far (40 ticks per second)
            int thisTime = actualTicks * 1000 / 40;            
            int stepTime = thisTime - timeElapsed;
            timeElapsed = thisTime;

            cycleStart = this.phase == 0; // true at the start of a cycle
            // At a cycle start the whole board takes the input. Inside a cycle only the player
            // does.
            if( cycleStart) {
                this.board.applyInput(input);
            } else {
                this.board.player.applyInput(input);
            }

            // Advance the board when time has passed
            if( stepTime > 0 ) {
                this.board.tick(nticks, stepTime, this.phase);
            }
            
            int i;
            
            // Move each actor
            for (i = this.board.actorCount - 1; i >= 0; --i) {
                MazeActor actor = this.board.actors[i];
                boolean canmove = true;
                // Above zero, explodedTicks counts ticks since the explosion. Below 10 the actor
                // blinks with the frame; at 10 or more it stays hidden and frozen.
                if( actor.explodedTicks > 0 ) {
                    actor.explodedTicks += nticks;
                    if ( actor.explodedTicks >= 10 ) { 
                        // Counter ran out: hide and stop moving
                        canmove = false;
                        actor.visible = false;      
                    } else {
                        actor.visible = blink;
                    }
                }
                
                if( canmove ) {
                    actor.move(this.board, nticks, stepTime, this.phase);
                }
            }

            
            // Player            
            if( player.explodedTicks > 0) {
                // An exploded player never moves. It blinks until the counter reaches 10 and then
                // stays hidden.
                player.explodedTicks += nticks;
                player.visible = player.explodedTicks < 10 && blink;
            } else {
                player.move(this.board, nticks, stepTime, this.phase);
            }
            
            this.phase = (this.phase + nticks) % 10;
            
            remaining -= nticks;
            // Queued cells pack two 12-bit coordinates. For example, (3 << 12) | 5 calls
            // clearCell(3, 5).
            if( this.phase == 0 ) {
                // Clear any cells that need to be emptied
                for (i = this.board.removalQueue.count-1; i >= 0; --i) {
                    int cell = this.board.removalQueue.items[i];
                    this.board.clearCell(cell>>12 & 4095, cell & 4095);
                }
                this.board.removalQueue.clear();
            }
        }
        // Removes only the time the ticks used, so the fraction under 25 ms carries into the next
        // frame.
        this.accumulatedTime -= totalTicks * 1000 / 40;
    }

    /**
     * Also caches the current font. Later drawString calls use font.getHeight(), so this must run
     * before them.
     */
    private void clearBackground(Graphics g) {
        font = g.getFont();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
    }

    /**
     * Initialize the game
     */
    public void initGame() {
        isColor = Display.getDisplay(this).isColor();

        // Create the board
        this.board = new Board(this);
        
        titleImage = ((GameHost)gameCanvas).loadImage("/images/title.png");
        
        // A missing or unparsable setting leaves bestStartLevel at 0.
        String s = readSetting("bouldersettings", "0");
        try {
            bestStartLevel = Integer.parseInt(s);
        } catch(Exception ex) {
            bestStartLevel = 0;
        }
        this.startLevel = this.bestStartLevel;

        setFrameRate(30);
    }

    public void prepareStart(Graphics g) {
        this.clearScene();
        this.keyHeld = false;
    }
    
    public void drawStartScreen(Graphics g) {
        clearBackground(g);

        // Up works as right and down as left when choosing the start level.
        boolean right = input.right || input.up;
        boolean left = input.left || input.down;

        // Once a change is made, no further change is allowed until both directions are released,
        // so holding a key steps only one level.
        if( this.keyHeld ) {
            // require key change before accepting input
            this.keyHeld = right || left;
        } else if( right && this.startLevel < this.bestStartLevel ) {
            ++this.startLevel;
            this.keyHeld = true;
        } else if( left && this.startLevel > 0 ) {
            --this.startLevel;
            this.keyHeld = true;
        }
        
        // Without graphics, the key handling above still runs but nothing is drawn.
        if( g == null ) {
            return;
        }
        
        if( titleImage != null ) {
            g.drawImage(titleImage, width / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
        
        // Levels are shown 1-based.
        g.drawString("Start Level: " + (this.startLevel + 1), width / 2, height - 1, Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    public void setupLevel() {
        this.levelLost = false;
        this.lives = 3;
        this.level = this.startLevel;
    }
    
    /**
     * The best level is written only when it grows. startLevel follows the level reached, so the
     * next game starts there.
     */
    public void saveProgress(Graphics g) {
        this.timer = 0;
        if( this.level > this.bestStartLevel) {
            this.bestStartLevel = this.level;
            this.writeSetting("bouldersettings", String.valueOf(this.bestStartLevel));
        }
        this.startLevel = this.level;
        this.clearScene();
        this.runNextState(g);
    }
    
    public void drawLevelIntro(Graphics g) {
        this.timer += this.frameTime;
        
        clearBackground(g);

        // The sprite crosses the full width in 3 seconds and animates at 8 frames per second. For
        // example, at 1500 ms on a 128-pixel screen, x is 64 and frame is 12.
        int x = timer * width / 3000;
        int frame = timer * 8 / 1000;

        g.drawString("Atomic Boulder", width / 2, 2, Graphics.HCENTER | Graphics.TOP);

        g.drawString("Level " + (this.level + 1), width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        // The font must already be cached by clearBackground.
        g.drawString("Lives: " + this.lives, 2, height - 2 - font.getHeight(), Graphics.LEFT | Graphics.BOTTOM);

        // The strip is black on colour screens and white on monochrome ones.
        g.setColor(isColor ? 0 : 0xFFFFFF);
        g.fillRect(0, height - 2 - 10, width, 12);
        
        g.drawImage(this.board.player.rightFrames[frame % this.board.player.rightFrames.length], x, height - 1, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(this.board.rollRightFrames[frame % this.board.rollRightFrames.length], x + 10, height - 1, Graphics.LEFT | Graphics.BOTTOM);
        
        if( this.timer > 3000) {
            this.nextState();
        }
    }
    
    
    public void resetLevel(Graphics g) {
        // A level that fails to load sets levelLost. The spawn, the actors and the player are
        // still added.
        this.levelLost = !this.board.loadLevel(this.level);

        // The spawned actor is added first, then each board actor after start, then the player.
        // resetTimers runs before any of them starts.
        this.addActor(this.board.spawnActor());
        this.resetTimers();
        for (int i = this.board.actorCount - 1; i >= 0; --i) {
            this.board.actors[i].start();
            this.addActor(this.board.actors[i]);
        }
        this.addActor(this.board.player);
        this.board.player.start();
        this.levelTime = 0;
    }

    public void runGameFrame(Graphics g) {
        MazeActor player = this.board.player;
        
        this.update(this.frameTime, this.input);
        this.levelTime += this.frameTime;
        // Player has been gone long enough
        if( player.explodedTicks * 1000 / 40 > 3000) {
            this.playerDied();
        }
                
        this.blink = !this.blink;
        
        // Shake grows with particle count. At 5 or fewer particles it is none, at 7 or 8 it is 1,
        // at 9 or 10 it is 2, and at 11 or more it is capped at 3. next() is never negative, so
        // the vertical offset falls in 0..n-1.
        int n = Math.min(3, (this.board.particleCount - 5) * 10 / 20);
        if( n > 0) {
            this.shake(blink ? n : -n, RandomSource.next() % n);
            if( this.board.particleCount >= 9 ) { // Big explosions
                this.delayFrame(100L);
            }
        } else {
            this.shake(0, 0);
        }
        
        // After more than two bumps, the view slides ahead in the player's direction by 81 units
        // per ms. Otherwise it pulls back three times as fast.
        if( player.bumpCount > 2 )
        {
            this.viewOffset += this.frameTime * 81;
            this.viewDirection = player.direction;
        }
        else {  
            this.viewOffset -= this.frameTime * 81 * 3;
        }
        
        // Clamped at zero, the view is centred on the player again.
        if( this.viewOffset <= 0 ) {
            this.viewOffset = 0;
            this.drawPlayerView(g, player);
        } else {
            // The shift by 12 has lower precedence than + and -, so the offset is applied in fixed
            // point before the conversion. 256 and 512 move the view left and right, and 1024 and
            // 2048 move it down and up.
            switch( this.viewDirection ) {
            case 256: 
                this.drawViewport(g, player.posX - this.viewOffset>>12, player.posY >> 12);
                break;
            case 512:
                this.drawViewport(g, player.posX + this.viewOffset>>12, player.posY >> 12);
                break;
            case 1024:
                this.drawViewport(g, player.posX >> 12, player.posY + this.viewOffset >> 12);
                break;
            case 2048:
                this.drawViewport(g, player.posX >> 12, player.posY - this.viewOffset >> 12);
                break;
            }
        }
        
        for (int i = this.board.boulderCount - 1; i >= 0; --i) {
            Boulder b = this.board.boulders[i];
            
            // Only boulders whose low six type bits equal 3 get rolling frames. The phase 0..9 is
            // scaled across the frames, so with 4 frames, phase 7 gives frame 2.
            if( (b.type & 0x3F) == 3 ) {
                if( b.direction == 256 ) {
                    b.image = this.board.rollLeftFrames[phase * this.board.rollLeftFrames.length / 10];
                } else if( b.direction == 512 ) {
                    b.image = this.board.rollRightFrames[phase * this.board.rollRightFrames.length / 10];
                }
            }
            g.drawImage( b.image, b.x, b.y, Graphics.LEFT | Graphics.TOP);
        }
        
        for( int i = this.board.particleCount - 1; i >= 0; --i) {
            Particle p = this.board.particles[i];
            // A life of 400 spans all frames, and the index is capped at the last one. With 4
            // frames, life 250 gives frame 2 and life 500 gives frame 3.
            int lifeFrame = Math.min( p.life * this.board.particleFrames.length / 400, this.board.particleFrames.length-1);
            g.drawImage(this.board.particleFrames[lifeFrame], p.x, p.y, Graphics.LEFT | Graphics.TOP);
        }

        // Jitter comes from chargeLevel. For example, 3 gives 30/15 = 2, and the cap is 3. It is
        // shifted into fixed point and applied only while drawWorld runs. The lines after it undo
        // the shift, so the stored position does not change.
        int jitter = player.chargeLevel > 0 ? Math.min(3, (player.chargeLevel * 10) / 15) : 0;
        int shakeX = (this.blink ? jitter : -jitter) << 12;
        int shakeY = jitter == 0?0:(RandomSource.next() %jitter) << 12;
        player.posX += shakeX;
        player.posY += shakeY;
        
        this.drawWorld(g);
        
        player.posX -= shakeX;
        player.posY -= shakeY;

        // Level finished?
        if( this.board.isLevelCleared() ) {
            this.nextState();
        }
    }
    
    public void drawLevelCleared(Graphics g) {
        this.timer = 0;
        
        // The bonus is 100 points for each whole 10 seconds under 180 seconds. For example, 45000
        // ms gives (18 - 4) * 100 = 1400. At 180 seconds or more it is 0.
        int timeBonus = Math.max(0, (18 - levelTime / 10000) * 100);
        this.score += timeBonus;

        this.clearScene();
        this.runNextState(g);
        
        clearBackground(g);
        
        g.drawString("Atomic Boulder", width / 2, 2, Graphics.HCENTER | Graphics.TOP);

        g.drawString("Level Cleared!", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("Time Bonus: " + timeBonus, 2, height - 2 - font.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }
    
    public void tickLevelCleared(Graphics g) {
        this.timer += this.frameTime;

        if(this.timer > 3000) {
            this.nextState();
        }
    }

    public void redrawScreen(Graphics g) {
        this.clearScene();
        this.runNextState(g);
    }
    
    public void drawGameOver(Graphics g) {
        clearBackground(g);
        g.drawString("Game Over", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        
        this.timer += this.frameTime;
        
        if( this.timer > 3000) {
            this.nextState();
        }
    }

}
