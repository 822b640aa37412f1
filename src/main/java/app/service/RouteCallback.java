package app.service;

/**
 * Named by RouteService only.
 */
public interface RouteCallback {
}
