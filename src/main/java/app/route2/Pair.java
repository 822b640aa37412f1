/*
 * Immutable pair of two strings fixed at construction; null is accepted and returned unchanged.
 */
package app.route2;

public class Pair {
    private final String first;
    private final String second;

    public Pair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
