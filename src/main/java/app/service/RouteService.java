/*
 * Contract of three operations; only getRenderer declares it may throw IOException.
 */
package app.service;

import java.io.IOException;

public interface RouteService {
    RouteRequest getTrip();
    void save(RouteCallback callback);
    RouteResponse getRenderer() throws IOException;
}
