/*
 * Three-way comparisons that return -1, 0 or 1. For doubles, a NaN operand yields 1 because both
 * tests fail.
 */
package app.core;

public abstract class Compare {

    public static int compareDoubles(double x, double y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    public static int compareInts(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    public static int compareLongs(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }
}
