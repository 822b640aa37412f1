/*
 * Named groups for queued requests; VolleyClient sets each constant's code as the Volley tag, so
 * cancelAll works per group.
 */
package app.api;

public enum RequestTag {

    DEPARTURES_CODE("DEPARTURECODE"),
    MAPAS("MAPAS"),
    METAR("METAR"),
    TILES("TILES"),
    RADARES("RADARES");

    String code;

    RequestTag(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
