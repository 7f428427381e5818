/*
 * Moves an actor through a Board grid, either the player or a wall-following enemy, and animates
 * it. update picks a direction, from input for the player and from neighbouring cells for an
 * enemy. move then calls step, which at phase 0 turns, tests the next cell and stamps the actor's
 * cell template into it, keeping the covered value in carriedCell. Between boundaries the actor
 * slides dist tenths of a tile per call, and when the player arrives it acts on what it carried.
 * Collisions end in explode, which posts one board event.
 */
import javax.microedition.lcdui.Image;

public class MazeActor extends AnimatedSprite {
    protected Point spawn = new Point(0,0);

    protected int tileX;

    protected int tileY;

    protected Image[] leftFrames;

    protected Image[] rightFrames;

    protected Image[] upFrames;

    protected Image[] downFrames;

    // directions: 256 west, 512 east, 1024 south, 2048 north, 0 none
    protected int direction;

    /**
     * Movement actually applied by the last step, 0 when blocked; step keeps using it between tile
     * boundaries.
     */
    protected int lastDirection;

    protected int facing;

    protected Image[] currentFrames;

    /**
     * Turn queued by applyInput and taken by step at the next phase 0.
     */
    protected int pendingDirection;

    protected boolean playerControlled;

    /**
     * Set to 1 by the first explode and cleared only by resetActor; while non-zero, move stops the
     * actor.
     */
    protected int explodedTicks;

    protected boolean halted;

    protected int cellTemplate;

    /**
     * Original value of the cell under the actor, written back into the grid when it leaves.
     */
    protected int carriedCell;

    protected byte chargeLevel;

    protected int bumpCount;

    /**
     * Last cell the player bumped into, passed to board.trigger.
     */
    protected int markX, markY;

    public MazeActor(Image[] left,Image[] right,Image[] up,Image[] down,int type) {
        // Type 12 is the player, and its template carries tile type 12; every other actor carries
        // 13, the types that update and move test for.
        playerControlled=type==12;
        cellTemplate=playerControlled?
            0xc|Board.cellCodes[12]:
            0xd|Board.cellCodes[13];
        leftFrames=left; rightFrames=right;
        upFrames=up; downFrames=down;
        setFrames(leftFrames);
    }
    
    public void setFrames(Image[] frames) {
        super.setFrames(frames);
        // Three frames per second per image, so any frame set cycles once every third of a second;
        // 4 frames run at 12.
        this.frameRate=frames.length*3;
    }
    

    /**
     * Returns the actor to spawn, stopped and unexploded, with an empty carried cell; spawn (2,5)
     * becomes position (20,50).
     */
    protected void resetActor() {
        direction=0;
        pendingDirection=0;
        facing=0;
        lastDirection=0;
        visible=true;
        explodedTicks=0;
        chargeLevel=0;
        bumpCount=0;
        carriedCell=Board.cellCodes[0];
        halted=false;
        currentFrames=null;
        pause();
        setFrames(leftFrames);
        setPosition(spawn.x*10,spawn.y*10);
    }
    
    public void explode(Board board,MazeActor otherEntity) {
        // Only the first explosion counts until resetActor clears explodedTicks.
        if(explodedTicks==0) {
            explodedTicks=1;
            // Damage needs an enemy exploding against another actor, which lowers board.remaining;
            // the player's own explosions never count.
            boolean damage=!playerControlled&&otherEntity!=null;
            board.addEvent(tileX,tileY,
                9,board.turn,
                damage?2:0);
            if(damage) { 
                board.remaining--; 
            }
        }
    }
    
    public void update(Board board,InputState input) {
        if(playerControlled) {
            direction=directionFrom(input);
            // Holding action adds 2 per update, so from 0 the fourth call in a row reaches 8 and
            // explodes; releasing halves it, 6 to 3 to 1 to 0.
            if(input.action) {
                chargeLevel+=2;
                if(chargeLevel>=8) {
                    explode(board,this);
                    return;
                }
            }
            else {
                if(chargeLevel>0) {
                    chargeLevel/=2;
                } else { 
                    return; 
                }
            }
        } 
        else {
            // Enemies follow the wall on their right: wallType is the offset of the cell on the
            // right, doorType that of the cell ahead, wallDir the right turn and doorDir the left
            // turn.
            int trackWidth=board.width;
            // Cells are stored row by row: with width 20, tile (3,2) is index 43, so facing east
            // checks 63 below and 44 ahead.
            int tilePos=tileY*trackWidth+tileX;
            int wallType, doorType, wallDir, doorDir;
            switch(facing) {
            case 512: // east
                wallType    = trackWidth;
                doorType=1;
                wallDir=1024; 
                doorDir=2048;
                break;
            case 1024: // south
                wallType=-1;              
                doorType=trackWidth; 
                wallDir=256; 
                doorDir=512;
                break;
            case 2048: // north
                wallType=1;               
                doorType=-trackWidth;
                wallDir=512; 
                doorDir=256;
                break;
            default: // west
                wallType=-trackWidth;    
                doorType=-1; 
                wallDir=2048; 
                doorDir=1024;
            }
            int wallTag=board.cells[tilePos+wallType]&0x3f;
            int doorTag=board.cells[tilePos+doorType]&0x3f;
            // Turn right if that side is empty or holds the player, unless the player is straight
            // ahead; otherwise repeat lastDirection if ahead is open, else turn left.
            if((wallTag==0||wallTag==12)&&
                    doorTag!=12) {
                direction=wallDir;
            } 
            else if(doorTag==0||doorTag==12) {
               direction=lastDirection;
            } 
            else {
               direction=doorDir;
            }
            if(facing==0) {
                direction=256;
            }
        }
    }

    
    public void applyInput(InputState input) {
        int in=directionFrom(input);
        // Only one turn is queued at a time, and only if it differs from the current direction.
        if(pendingDirection==0&&direction!=in) { 
            pendingDirection=in;
        }
        if(input.action&&chargeLevel==0) { 
            chargeLevel=2;
        }
    }
    
    public int directionFrom(InputState input) {
        // When several keys are held, the first in the order left, right, up, down wins: left plus
        // up gives 256.
        if(input.left) {
            return 256;
        }
        if(input.right) { 
            return 512;
        }
        if(input.up) { 
            return 2048;
        }
        if(input.down) { 
            return 1024;
        }
        return 0;
    }
    
    
    public void move(Board board,int dist,int stepTime,int phase) {
        // && binds tighter than ||: halted always stops; exploding stops the player at once, but a
        // non-player only when phase is 0.
        if(explodedTicks>0&&(playerControlled||phase==0)||halted) { 
            return;
        }
        step(board,dist,stepTime,phase);
        // Reaching a tile boundary, e.g. phase 8 plus dist 2 gives 10.
        boolean aligned=(phase+dist)%10==0;
        // Only the player reacts to arrival, and only at a tile boundary.
        if(!playerControlled||!aligned) { 
            return;
        }
        // Bit 0x1000 marks content that applyCell handles, which skips the type checks below.
        if((carriedCell&0x1000)!=0) {
            applyCell(board);
            return;
        }
        int type=carriedCell&0x3f;
        if(type==11) {
            explode(board,null);
            return;
        }
        // Type 13 is an enemy's template, so the player has stepped onto an enemy and both
        // explode.
        if(type==13) {
            MazeActor other=board.actorAt(tileX,tileY);
            explode(board,other);
            other.explode(board,null);
        }
    }
    
    private void step(Board board,int dist,int stepTime,int phase) {
        int px=posX>>12;
        int py=posY>>12;
        // Between boundaries the actor keeps its last movement; turns and cell swaps happen only
        // when phase is 0.
        int push=lastDirection;
        if(phase==0) {
            if(pendingDirection!=0) {
                direction=pendingDirection;
                pendingDirection=0;
            }
            push=direction;
            if(push==0) {
                bumpCount=0;
            }
            facing=direction;
        }
        int newPx=px, newPy=py, newTx=tileX, newTy=tileY;
        switch(push) {
        case 1024: // south
            newPy+=dist;
            newTy++;
            break;
        case 512: // east
            newPx+=dist;
            newTx++;
            break;
        case 256: // west
            newPx-=dist;
            newTx--;
            break;
        case 2048: // north
            newPy-=dist;
            newTy--;
            break;
        }
        if(push!=0&&phase==0) {
            // A set bit for the push direction blocks the player; at two or more blocked tries in
            // a row, a cell with 0x8000 is passed to board.trigger.
            int next=board.cellAt(newTx,newTy);
            boolean bumped=(next&push)!=0;
            if(playerControlled&&bumped) {
                bumpCount++;
                markX=newTx;
                markY=newTy;
                if(bumpCount>=2&&(next&0x8000)!=0) {
                    board.trigger(markX,markY);
                }
            } 
            else { 
                bumpCount=0; 
            }
            // Bits 20-30 index boulders; a boulder moving vertically (0xc00) blocks the player
            // when the cell lacks 0x40.
            boolean boulderBlocks=
                (next&0x40)==0&&
                (next&0x80000000)!=0&&
                (board.boulders[(next&0x7ff00000)>>20].direction&
                    0xc00)!=0;
            int tile=next&0x3f;
            // The player enters any cell without the push bit or a blocking boulder; an enemy
            // enters only type 0 or the player's type 12.
            if((playerControlled&&(next&push)==0&&!boulderBlocks)||
                (!playerControlled&&(tile==0||tile==12))) {
                // The old cell gets back its saved value, the target's value moves into
                // carriedCell, and the template marks the actor's new cell.
                board.clearBits(tileX,tileY,push);
                board.setCell(tileX,tileY,carriedCell);
                carriedCell=board.cellAt(newTx,newTy);
                board.setCell(newTx,newTy,cellTemplate);
                // An enemy entering the player's cell explodes both of them.
                if(!playerControlled&&tile==12) {
                    board.player.explode(board,this);
                    explode(board,null);
                }
                // Vertical moves trigger the cell beyond the new one: moving north into (4,6)
                // triggers (4,5).
                if(push==2048) {
                    board.trigger(newTx,newTy-1);
                } 
                else if(push==1024) {
                    board.trigger(newTx,newTy+1);
                }
                bumpCount=0;
            } 
            else {
                // blocked: stay in place
                newPx=px; 
                newPy=py;
                // A push of 0 pauses the animation and stores lastDirection 0, so the calls
                // between boundaries do not move the actor either.
                push=0;
            }
        }
        Image[] frames=currentFrames;
        // Frames follow direction, not push, so a blocked actor still faces where it tried to go;
        // direction 0 keeps the current set, or left right after a reset.
        switch(direction) {
        case 512:
            frames=rightFrames; 
            break;
        case 1024:
            frames=downFrames;  
            break;
        case 256:
            frames=leftFrames;  
            break;
        case 2048:
            frames=upFrames;    
            break;
        }
        if(frames==null) {
            frames=leftFrames;
        }
        // setFrames restarts at frame 0, so it is called only when the set changes.
        if(frames!=currentFrames) { 
            setFrames(frames);
        }
        currentFrames=frames;
        if(push==0) { 
            pause();
        } 
        else { 
            resume();
        }
        lastDirection=push;
        setPosition(newPx,newPy);
    }
    
    protected void applyCell(Board board) {
        // Type 2 scores 100 and counts down board.remaining; type 8 halts the actor so move
        // ignores it from then on.
        switch(carriedCell&0x3f) {
        case 2:
            board.game.score+=100;
            board.remaining--;
            break;
        case 8:
            halted=true;
            break;
        }
        // A boulder index in bits 20-30 is removed from the board.
        if((carriedCell&0x80000000)!=0) {
            board.removeBoulder((carriedCell&0x7ff00000)>>20);
        }
        // Because the carried value is cleared, collected content is not written back when the
        // actor leaves.
        carriedCell=Board.cellCodes[0];
    }
    
    public void setPosition(int x,int y) {
        super.setPosition(x,y);
        // Coordinates are in tenths of a tile: x 37 is tile 3, seven tenths across.
        this.tileX=x/10;
        this.tileY=y/10;
    }
}
