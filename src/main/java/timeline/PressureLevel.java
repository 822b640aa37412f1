/*
 * Defines fifteen tile levels, each with an index from 0 to 14 and the name used in tile URLs and
 * in the "tipos" keys of the tile list. TileManager turns list keys into indexes through fromName,
 * and TileOverlayManager turns an index back into a name through fromLevelIndex before building a
 * WeatherTileProvider. Both lookups fall back to pl1000 instead of failing.
 */
package timeline;

import com.cyrotix.R;

public enum PressureLevel {
    pl300(0, "pl300", R.string.rayos, R.id.pl300),
    pl350(1, "pl350", R.string.oleaje_fondo, R.id.pl350),
    pl400(2, "pl400", R.string.oleaje_viento, R.id.pl400),
    pl450(3, "pl450", R.string.oleaje_total, R.id.pl450),
    pl500(4, "pl500", R.string.oleaje_altura, R.id.pl500),
    pl550(5, "pl550", R.string.probabilidad_lluvia_nieve, R.id.pl550),
    pl600(6, "pl600", R.string.temperatura_mar, R.id.pl600),
    pl650(7, "pl650", R.string.uv_despejado, R.id.pl650),
    pl700(8, "pl700", R.string.presion_viento_label, R.id.pl700),
    pl750(9, "pl750", R.string.lluvia_presion_label, R.id.pl750),
    pl800(10, "pl800", R.string.lluvia_nubosidad_label, R.id.pl800),
    pl850(11, "pl850", R.string.nubosidad_label, R.id.pl850),
    pl900(12, "pl900", R.string.temperatura, R.id.pl900),
    pl950(13, "pl950", R.string.viento_label, R.id.pl950),
    pl1000(14, "pl1000", R.string.lluvia_nieve, R.id.pl1000);

    private int level;
    private String name;

    PressureLevel(int level, String name, int label, int menuItem) {
        this.level = level;
        this.name = name;
    }

    /**
     * Any index other than 0 to 13, including negatives and values above 14, returns pl1000, so
     * index 14 and out-of-range input give the same level.
     */
    public static PressureLevel fromLevelIndex(int index) {
        switch (index) {
            case 0: return pl300;
            case 1: return pl350;
            case 2: return pl400;
            case 3: return pl450;
            case 4: return pl500;
            case 5: return pl550;
            case 6: return pl600;
            case 7: return pl650;
            case 8: return pl700;
            case 9: return pl750;
            case 10: return pl800;
            case 11: return pl850;
            case 12: return pl900;
            case 13: return pl950;

            default: return pl1000;
        }
    }

    /**
     * Unknown names map to pl1000, the same as "pl1000" itself; a null name throws a
     * NullPointerException because a switch on a String dereferences it.
     */
    public static PressureLevel fromName(String name) {
        switch (name) {
            case "pl300": return pl300;
            case "pl350": return pl350;
            case "pl400": return pl400;
            case "pl450": return pl450;
            case "pl500": return pl500;
            case "pl550": return pl550;
            case "pl600": return pl600;
            case "pl650": return pl650;
            case "pl700": return pl700;
            case "pl750": return pl750;
            case "pl800": return pl800;
            case "pl850": return pl850;
            case "pl900": return pl900;
            case "pl950": return pl950;

            default: return pl1000;
        }
    }


    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    /**
     * WeatherTileProvider prefixes this path to every tile URL, whatever level is in use.
     */
    public static String getBaseUrl() {
        return "https://services.weather-service.example/img/tiles/flight/";
    }
}
