/**
 * Generator over one shared static seed; the constructor reseeds it from the clock; next() is
 * never negative.
 */
public class RandomSource {
    public static int seed;

    public RandomSource() {
        seed = (int)System.currentTimeMillis();
    }

    public static int next() {
        seed = seed * 171 % 30269 + 1;
        return seed & Integer.MAX_VALUE;
    }

}
