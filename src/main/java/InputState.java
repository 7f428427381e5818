/**
 * Holds one snapshot of the five key flags; copyFrom overwrites all five from another snapshot.
 */
public class InputState {
    public boolean left;

    public boolean right; 

    public boolean up; 

    public boolean down; 

    public boolean action;

   

    public void copyFrom(InputState o) {
        left=o.left;
        right=o.right;
        up=o.up;
        down=o.down;
        action=o.action;

    }
}
