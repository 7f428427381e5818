import javax.microedition.lcdui.Image;

/**
 * Pixel position moves one unit per tick, while the grid cell changes only when timer is 0.
 */
public class Boulder {
    public int x; // pixels
    public int y;
    
    public int cellX;
    public int cellY;
    public int type;
    
    public int direction;
    public int lastDirection;
    
    public Image image;
    public boolean active;
    
    public int prevX;
    public int prevY;

    public void move(Board board, int ticks, int timer) {
        // Idle boulders keep prevX/prevY from their last moving step.
        if(direction == 0) {
            return;
        }

        prevX = x;
        prevY = y;        

        int newX = cellX;
        int newY = cellY;        
        
        // The codes are 256 left, 512 right, 1024 down and 2048 up.
        switch(direction) {
        case 256:
            x -= ticks;
            newX--;
            break;
        case 512:
            x += ticks;
            newX++;
            break;
        case 1024:
            y += ticks;
            newY++;
            break;
        case 2048:
            y -= ticks;
            newY--;
            break;
        }
        
        if(timer == 0) {
            int newCell = board.cellAt(newX, newY);
            // The low 6 bits hold the cell content, and 0 means empty.
            if((newCell & 0x3f) == 0) {
                board.clearBits(cellX, cellY, direction);
                board.setCell(this.cellX, this.cellY, Board.cellCodes[0]); // Empty
                // cells is row-major: index = y * width + x.
                board.cells[newY * board.width + newX] = type;
                this.cellX = newX;
                this.cellY = newY;
            } else {                
                int reason = 0;
                
                Boulder other = null;
                // The target cell is occupied; only a boulder there may give way
                if((newCell & 0x80000000) == 0) {
                    reason = 1;
                } else {
                    // Bit 31 marks a boulder, and bits 20-30 hold its index in board.boulders.
                    other = board.boulders[(newCell & 0x7ff00000) >> 20];
                    // 0x300 means horizontal and 0xc00 vertical. As a result, moving up always
                    // wins, moving left wins unless the other boulder moves vertically, moving
                    // down wins only against a horizontal mover, and moving right always stops.
                    // An idle boulder (direction 0) is not sent back: it stops every mover.
                    if(other.direction == 0 || (direction & 0x300) != 0 && (other.direction & 0xc00) != 0)
                    {
                        reason = 1;
                    } else if(((direction & 0xc00) == 0 || (other.direction & 0x300) == 0) && (direction == 512 || direction == 1024)) {
                      reason = 1;
                    }
                }
                
                if( (reason == 1)) {
                    // Blocked: stop and restore the previous position
                    direction = 0;
                    this.x = prevX;
                    y = prevY;
                }
                else {
                    // Send the other boulder back to its previous cell and position
                    if( other.x > other.prevX ) {
                        // The other boulder's prevX/prevY come from its own last move; the first
                        // axis that differs decides which way its cell steps back.
                        other.cellX -= 1;
                    }
                    else if( other.x < other.prevX ) {
                        other.cellX += 1;
                    }
                    else if( other.y > other.prevY ) {
                        other.cellY -= 1;
                    }
                    else if( other.y < other.prevY ) {
                        other.cellY += 1;
                    }
                    other.x = other.prevX;
                    other.y = other.prevY;
                    other.direction = 0;
                    board.cells[other.cellY * board.width + other.cellX] = other.type;

                    // Go onto next cell
                    board.clearBits(cellX, cellY, direction);
                    
                    board.setCell(this.cellX, this.cellY, Board.cellCodes[0]); // Empty
                    board.cells[newY * board.width + newX] = type;
                    this.cellX = newX;
                    this.cellY = newY;
                }
            }
        }
        
        // Records 0 after a block, because direction was cleared.
        lastDirection = direction;
    }
}
