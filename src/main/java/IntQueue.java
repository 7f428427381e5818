/**
 * A growable list of ints, read through items and count.
 */
public class IntQueue {
    public int[] items = new int[8];
    public int count;

    public void add(int value) {
        if( count == items.length ) {
            int[] larger = new int[count * 2];
            System.arraycopy(items, 0, larger, 0, count);
            items = larger;
        }
        items[count++] = value;
    }

    public void clear() {
        count = 0;
    }
}
