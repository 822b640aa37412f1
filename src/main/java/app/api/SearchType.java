/*
 * Request kinds: RUTA marks route posts and ROUTE marks route searches.
 */
package app.api;

public enum SearchType {

    DEPARTURE,

    DESTINATION,

    RUTA,

    ROUTE,

    BEACON
}
