/*
 * A Pair of two strings that can also carry one Route, null until setRoute.
 */
package app.route2;

public class Trip extends Pair {
    private Route route;

    public Trip(String first, String second) {
        super(first, second);
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }
}
