/*
 * Lists the weather map layers, each with an index and a tile set name, and maps a tile set name
 * to the server path for its tiles. getBaseUrl sorts names into forecast sets, wave sets and
 * radar. The path comes only from the name, not from the enum constant.
 */
package timeline;

import com.cyrotix.R;

public enum WeatherLayer {
    LLUVIA_NIEVE(0, "precip", R.string.lluvia_nieve, 0),
    VIENTO(1, "viento", R.string.viento_label, 0),
    TEMPERATURA(2, "temp2m", R.string.temperatura, 0),

    NUBOSIDAD(3, "nubes", R.string.nubosidad_label, 0),
    LLUVIA_NUBOSIDAD(4, "prcnub", R.string.lluvia_nubosidad_label, 0),
    PRESION_LLUVIA(5, "prsprc", R.string.lluvia_presion_label, 0),
    PRESION_VIENTO(6, "prsvie", R.string.presion_viento_label, 0),

    INDICE_UV(7, "uvi", R.string.uv_despejado, 0),
    TEMPERATURA_MAR(8, "tempmar", R.string.temperatura_mar, 0),
    PROBABILIDAD_LLUVIA(9, "prob", R.string.probabilidad_lluvia_nieve, 0),

    OLEAJE_ALTURA(10, "oleajealtura", R.string.oleaje_altura, 0),
    OLEAJE_TOTAL(11, "oleajetotal", R.string.oleaje_total, 0),

    OLEAJE_VIENTO(12, "oleajeviento", R.string.oleaje_viento, 0),
    OLEAJE_FONDO(13, "oleajefondo", R.string.oleaje_fondo, 0),

    RAYOS(14, "rayos", R.string.rayos, 0),

    VISIBILIDAD(15, "visibilidad", R.string.visibility, 0),

    RACHAS(16, "rachas", R.string.rachas_maximas, 0),

    HUMEDAD(17, "humedad", R.string.humedad_label, 0),

    RADAR(1000, "radar", R.string.radar_lluvia, 0);

    /**
     * Picks the forecast path for the fourteen forecast names, the wave path for the four "oleaje"
     * names and the radar path for "radar"; any other name falls back to the forecast path. A null
     * tileSet throws a NullPointerException at the first equals call.
     */
    public static String getBaseUrl(String tileSet) {
        boolean forecastTiles = tileSet.equals("precip") || tileSet.equals("viento") ||
                tileSet.equals("temp2m") || tileSet.equals("nubes") || tileSet.equals("prcnub") ||
                tileSet.equals("prsprc") || tileSet.equals("prsvie") || tileSet.equals("uvi") ||
                tileSet.equals("tempmar") || tileSet.equals("prob") || tileSet.equals("rayos") ||
                tileSet.equals("rachas") || tileSet.equals("humedad") || tileSet.equals("visibilidad");

        boolean waveTiles = tileSet.equals("oleajealtura") || tileSet.equals("oleajetotal") ||
                tileSet.equals("oleajeviento") || tileSet.equals("oleajefondo");

        boolean radar = tileSet.equals("radar");

        String baseUrl = "https://services.weather-service.example/img/tiles/flight/";

        if (forecastTiles) {
            baseUrl = "https://services.weather-service.example/img/tiles/flight/";
        } else if (waveTiles) {
            baseUrl = "https://services.weather-service.example/img/tiles/wam012/";
        } else if (radar) {
            baseUrl = "https://services.weather-service.example/img/radar/tiles/";
        }

        return baseUrl;
    }

    WeatherLayer(int position, String name, int label, int extra) {
    }
}
