/**
 * Counts ticks against a limit in static fields shared by all instances, so a new Counter resets
 * them. Each tick sets result to the share of seed matching progress and returns false once count
 * passes limit.
 */
public class Counter {
    private static int result;
    private static int count;
    private static int limit;
    private static int seed;

    public Counter(int lim, int seed) {
        limit = lim;
        count = 0;
        Counter.seed = seed;
    }

    public final static int getResult() {
        return result;
    }

    public final static int getCount() {
        return count;
    }

    public final static boolean tick() {
        count++;
        try {
            // With limit 50 and count 10: 10000 / 500 = 20, then 100 / 20 = 5, so result is seed /
            // 5. A divisor of 0 throws and keeps the old result.
            result = (int) (seed / (100 / (int) (((count) * 1000) / (limit * 10))));
        } catch (Exception ex) {
        }
        if (count > limit) {
            return false;
        } else
            return true;
    }

}
