public class Particle {
    public int kind;
    
    public int velocityX;
    /**
     * Top-left drawing position, passed to drawImage with LEFT | TOP.
     */
    public int x;
    public int y;
    
    /* Used for frame selection (based on time) */
    public int life;
    public int frame;
}
