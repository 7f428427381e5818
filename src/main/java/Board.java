import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The maze: a row-major grid of cells (index y * width + x), its actors, its moving boulders and
 * its explosions. The low 6 bits of a cell are its type; bit 31 with bits 20-30 marks a moving
 * boulder and its index in boulders.
 */
public class Board {
    /**
     * The flag bits of each type. 0x100, 0x200, 0x400 and 0x800 block a mover going west, east,
     * south and north; 0x1000 is consumed when the player arrives; 0x8000 is pushable.
     */
    public static int[] cellCodes = {
        0,      // empty
        0xf00,  // wall
        0x1000, // gem
        0x8f00, // boulder
        0, 0, 0, 0,
        0x1000, // trap
        0, 0,
        0,      // hazard
        0,      // player
        0       // enemy
    };

    public int[] cells;
    public int width;
    public int height;

    /**
     * Gems left to take.
     */
    public int remaining;

    public int turn;

    public GameEngine game;
    private GameHost host;

    public MazeActor player;
    public MazeActor[] actors = new MazeActor[0];
    public int actorCount;

    public Boulder[] boulders = new Boulder[0];
    public int boulderCount;

    public Particle[] particles = new Particle[0];
    public int particleCount;

    /**
     * Tiles to empty at the end of the cycle, packed x << 12 | y.
     */
    public IntQueue removalQueue = new IntQueue();

    // Queued explosions: {x, y, turn, particle kind}
    private Vector events = new Vector();

    public Image[] rollRightFrames;
    public Image[] rollLeftFrames;
    public Image[] particleFrames;
    private Image[] enemyFrames;
    private Image[] tileImages = new Image[cellCodes.length];

    public Board(GameEngine game) {
        this.game = game;
        host = (GameHost)game.gameCanvas;
        rollRightFrames = loadFrames("roll_right", 2);
        rollLeftFrames = loadFrames("roll_left", 2);
        particleFrames = loadFrames("particle", 4);
        enemyFrames = loadFrames("enemy", 2);
        player = new MazeActor(loadFrames("player_left", 2), loadFrames("player_right", 2),
                loadFrames("player_up", 2), loadFrames("player_down", 2), 12);
        tileImages[1] = host.loadImage("/images/wall.png");
        tileImages[2] = host.loadImage("/images/gem.png");
        tileImages[3] = host.loadImage("/images/boulder.png");
        tileImages[8] = host.loadImage("/images/trap.png");
        tileImages[11] = host.loadImage("/images/hazard.png");
    }

    private Image[] loadFrames(String name, int count) {
        Image[] frames = new Image[count];
        for( int i = 0; i < count; ++i ) {
            frames[i] = host.loadImage("/images/" + name + i + ".png");
        }
        return frames;
    }

    /**
     * Reads /levels/N.txt (N is level + 1): one character a cell. False when there is none.
     */
    public boolean loadLevel(int level) {
        InputStream in = getClass().getResourceAsStream("/levels/" + (level + 1) + ".txt");
        if( in == null ) {
            return false;
        }
        Vector rows = new Vector();
        StringBuffer row = new StringBuffer();
        try {
            int c;
            while( (c = in.read()) != -1 ) {
                if( c == '\n' ) {
                    rows.addElement(row.toString());
                    row = new StringBuffer();
                } else if( c != '\r' ) {
                    row.append((char)c);
                }
            }
            in.close();
        } catch(Exception ex) {
            return false;
        }
        if( row.length() > 0 ) {
            rows.addElement(row.toString());
        }

        width = ((String)rows.elementAt(0)).length();
        height = rows.size();
        cells = new int[width * height];
        remaining = 0;
        int pushable = 0;
        Vector enemies = new Vector();
        for( int y = 0; y < height; ++y ) {
            String line = (String)rows.elementAt(y);
            for( int x = 0; x < width && x < line.length(); ++x ) {
                int type = 0;
                switch( line.charAt(x) ) {
                case '#':
                    type = 1;
                    break;
                case '*':
                    type = 2;
                    ++remaining;
                    break;
                case 'O':
                    type = 3;
                    ++pushable;
                    break;
                case '^':
                    type = 8;
                    break;
                case 'x':
                    type = 11;
                    break;
                case 'P':
                    player.spawn = new Point(x, y);
                    break;
                case 'E':
                    MazeActor enemy = new MazeActor(enemyFrames, enemyFrames, enemyFrames, enemyFrames, 13);
                    enemy.spawn = new Point(x, y);
                    enemies.addElement(enemy);
                    break;
                }
                cells[y * width + x] = type | cellCodes[type];
            }
        }
        actorCount = enemies.size();
        actors = new MazeActor[actorCount];
        enemies.copyInto(actors);
        for( int i = 0; i < actorCount; ++i ) {
            placeActor(actors[i]);
        }
        placeActor(player);

        boulders = new Boulder[pushable];
        boulderCount = 0;
        // Every actor explodes at most once a level.
        particles = new Particle[(actorCount + 1) * 8];
        particleCount = 0;
        events.removeAllElements();
        removalQueue.clear();
        turn = 0;
        game.setLevelMap(cells, width, height, tileImages);
        return true;
    }

    private void placeActor(MazeActor a) {
        a.resetActor();
        setCell(a.spawn.x, a.spawn.y, a.cellTemplate);
    }

    public boolean isLevelCleared() {
        return remaining <= 0;
    }

    /**
     * A one-shot sprite at the player's start that plays the particle frames once and hides.
     */
    public AnimatedSprite spawnActor() {
        AnimatedSprite s = new AnimatedSprite();
        s.setFrames(particleFrames);
        s.setPosition(player.spawn.x * 10, player.spawn.y * 10);
        s.resume();
        return s;
    }

    /**
     * Outside the level every cell is a wall.
     */
    public int cellAt(int x, int y) {
        if( x < 0 || y < 0 || x >= width || y >= height ) {
            return 1 | cellCodes[1];
        }
        return cells[y * width + x];
    }

    public void setCell(int x, int y, int value) {
        cells[y * width + x] = value;
    }

    public void clearBits(int x, int y, int bits) {
        cells[y * width + x] &= ~bits;
    }

    public void clearCell(int x, int y) {
        cells[y * width + x] = cellCodes[0];
    }

    /**
     * The enemy on that tile, or null.
     */
    public MazeActor actorAt(int x, int y) {
        for( int i = 0; i < actorCount; ++i ) {
            if( actors[i].tileX == x && actors[i].tileY == y ) {
                return actors[i];
            }
        }
        return null;
    }

    public void applyInput(InputState input) {
        for( int i = 0; i < actorCount; ++i ) {
            actors[i].update(this, input);
        }
        player.update(this, input);
    }

    /**
     * A pushable cell at rest starts sliding the way the player goes; any other cell stays.
     */
    public void trigger(int x, int y) {
        int cell = cellAt(x, y);
        if( (cell & 0x8000) == 0 || cell < 0 ) {
            return;
        }
        Boulder b = new Boulder();
        b.type = cell | 0x80000000 | boulderCount << 20;
        setCell(x, y, b.type);
        b.cellX = x;
        b.cellY = y;
        b.x = b.prevX = x * 10;
        b.y = b.prevY = y * 10;
        b.image = tileImages[3];
        b.direction = player.direction;
        boulders[boulderCount++] = b;
    }

    /**
     * Boulder i leaves the list; the last one takes its index.
     */
    public void removeBoulder(int i) {
        Boulder last = boulders[--boulderCount];
        boulders[i] = last;
        if( i < boulderCount ) {
            last.type = last.type & ~0x7ff00000 | i << 20;
            setCell(last.cellX, last.cellY, last.type);
        }
    }

    public void addEvent(int x, int y, int kind, int turn, int param) {
        events.addElement(new int[] { x, y, turn, param });
    }

    public void tick(int nticks, int stepTime, int phase) {
        turn += nticks;

        for( int i = boulderCount - 1; i >= 0; --i ) {
            Boulder b = boulders[i];
            // A boulder that has not moved yet waits for phase 0, so that it claims its next cell
            // before its pixels leave its own.
            if( b.lastDirection != 0 || phase == 0 ) {
                b.move(this, nticks, phase);
            }
            if( b.direction == 0 ) {
                setCell(b.cellX, b.cellY, b.type & 0xfffff);
                removeBoulder(i);
            }
        }

        for( int i = particleCount - 1; i >= 0; --i ) {
            Particle p = particles[i];
            p.life += stepTime;
            p.x += p.velocityX * nticks;
            if( p.life >= 400 ) {
                particles[i] = particles[--particleCount];
            }
        }

        for( int i = events.size() - 1; i >= 0; --i ) {
            int[] e = (int[])events.elementAt(i);
            if( e[2] <= turn ) {
                events.removeElementAt(i);
                explode(e[0], e[1], e[3]);
            }
        }
    }

    private void explode(int x, int y, int kind) {
        for( int i = 0; i < 8; ++i ) {
            Particle p = new Particle();
            p.kind = kind;
            p.x = x * 10;
            p.y = y * 10 + RandomSource.next() % 7 - 3;
            p.velocityX = RandomSource.next() % 5 - 2;
            particles[particleCount++] = p;
        }
        host.vibrate(100, 200);
        removalQueue.add(x << 12 | y);
    }
}
