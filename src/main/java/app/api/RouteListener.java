/*
 * Callback taking the request type, the result URL or null, and an error flag.
 */
package app.api;

public interface RouteListener {

    void onRouteResult(SearchType searchType, String routeUrl, boolean error);

}
