package utiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;
import com.cyrotix.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilerias globales
 */
public final class Utils {

    /**
     * isTablet caches the resource flag here; tabletLoaded marks that it has been read.
     */
    private static boolean tabletLoaded;
    private static boolean tabletFlag;

    /**
     * Obtiene el rumbo entre dos puntos
     * @param p1 LatLng
     * @param p2 LatLng
     * @return rumbo en grados
     */
    public static double bearingBetween(LatLng p1, LatLng p2) {
        // Math.sin, Math.cos and Math.atan2 take radians, so each coordinate is scaled by this
        // factor first. The result goes back through Math.toDegrees.
        double lat1 = p1.latitude * 0.017453277777777776;
        double long1 = p1.longitude * 0.017453277777777776;
        double lat2 = p2.latitude * 0.017453277777777776;
        double long2 = p2.longitude * 0.017453277777777776;

        double xArg = Math.sin(long2 - long1) * Math.cos(lat2);
        double yArg = ((Math.cos(lat1) * Math.sin(lat2)) - (Math.sin(lat1) * Math.cos(lat2) * Math.cos(long2 - long1)));

        double bearing =  Math.toDegrees(Math.atan2(xArg, yArg));

        // atan2 gives -180 to 180 degrees; this maps it to [0, 360), e.g. -90 becomes 270.
        return ((bearing + 360) % 360);
    }

    /**
     * Capitaliza
     * @param src src
     * @return unificado
     */
    public static String capitalize(String src) {
        if (src == null || src.isEmpty()) {
            return "";
        }

        // Only the first character is upper-cased, the rest lower-cased: "lUNES 3" gives "Lunes
        // 3". Null or empty input returns "".
        return src.substring(0,1).toUpperCase() + src.substring(1).toLowerCase();
    }

    /**
     * Coordenadas DMS
     * @param coordinate coordenate
     * @return true/false
     */
    public static boolean isDmsCoordinate(String coordinate) {
        // The anchors make the whole string match: 2+3 digits or 4+5 digits, e.g. "40N003W" or
        // "4030N00330W". A null argument throws NullPointerException.
        String regex = "^([0-9]{2}[NSns][0-9]{3}[WEwe]|[0-9]{4}[NSns][0-9]{5}[WEwe])$";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(coordinate);

        return matcher.find();
    }

    /**
     * Altitud de codigos
     * @param codes codes
     * @return true/false
     */
    public static boolean isAltitudeCode(String codes) {
        // F or A with 3 digits, S or M with 4, e.g. "F350" or "M1100".
        String regex = "^([FA][0-9]{3}|[SM][0-9]{4})$";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(codes);

        return matcher.find();
    }

    /**
     * Es código de velocidad
     * @param code code
     * @return true/false
     */
    public static boolean isSpeedCode(String code) {
        // K or N with 4 digits, M with 3, e.g. "N0450" or "M082".
        String regex = "^([K][0-9]{4}|[N][0-9]{4}|[M][0-9]{3})$";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(code);

        return matcher.find();
    }

    /**
     * Analizar las medidas
     * @param code code
     * @return int
     */
    public static int parseAltitudeFt(String code) {
        int altitude;

        // Expects a string already matched by isAltitudeCode. An empty string throws at charAt,
        // and non-digits throw NumberFormatException.
        char uom = code.charAt(0);
        String stringAlt = code.substring(1);

        if (uom == 'M' || uom == 'S') {
            // M or S values are scaled: "M1100" gives 1100 * 32.8084 / 100 = 360.89, rounded to
            // 361. Other prefixes pass the digits through.
            altitude = Math.round(Integer.valueOf(stringAlt) * 32.8084f / 100);
        } else {
            altitude = Integer.valueOf(stringAlt);
        }

        return altitude;
    }

    /**
     * Analizar la velocidad nudo
     * @param code code
     * @return int
     */
    public static int parseSpeedKnots(String code) {
        int speedKnots;

        char uom = code.charAt(0);
        String stringSpeed = code.substring(1);

        // K: "K0100" gives 100 * 0.539957 = 54. M: "M082" is Mach 0.82, 0.82 * 666.739 = 546.7,
        // rounded to 547. Other prefixes pass the digits through.
        if (uom == 'K') {
            speedKnots = Math.round(Integer.valueOf(stringSpeed) * 0.539957f);
        } else if (uom == 'M') {
            speedKnots = Math.round(Integer.valueOf(stringSpeed) * 6.66739f);
        } else {
            speedKnots = Integer.valueOf(stringSpeed);
        }

        return speedKnots;
    }

    /**
     * Drawable para convertir en Bitmap
     * @param drawable drawable
     * @param widthDp widthDp
     * @param heightDp heightDp
     * @param res res
     * @return Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int widthDp, int heightDp, Resources res) {
        float scalePx = res.getDisplayMetrics().density;
        // Casts truncate: 24 dp at density 2.625 gives 63 px. A size of 0 px makes createBitmap
        // throw IllegalArgumentException.
        int heightPx = (int) (heightDp * scalePx);
        int widthPx = (int) (widthDp * scalePx);

        Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, widthPx, heightPx);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Rotado Dibujado
     * @param bitmap bitmap
     * @param degrees degrees
     * @param res res
     * @return the transformed drawable
     */
    public static Drawable rotatedDrawable(final Bitmap bitmap,
                                           final float degrees,
                                           Resources res) {
        Drawable drawable = new BitmapDrawable(res, bitmap) {
            @Override
            public void draw(final Canvas canvas) {
                // save/restore keeps the rotation from affecting later drawing on the same canvas.
                // The pivot is the bitmap centre, in whole pixels from integer division.
                canvas.save();
                canvas.rotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                super.draw(canvas);
                canvas.restore();
            }
        };

        return drawable;
    }

    /**
     * Negrita hasta dos puntos
     * @param value value
     * @return html value
     */
    public static String boldBeforeColon(String value) {
        StringBuilder result = new StringBuilder(value);

        // The closing tag goes in first so the colon index is still valid; inserting "<b>" first
        // would shift it by 3. "Wind: 20" gives "<b>Wind</b>: 20". Without a colon, indexOf is -1
        // and insert throws StringIndexOutOfBoundsException.
        result.insert(value.indexOf(":"), "</b>");
        result.insert(0, "<b>");

        return result.toString();
    }


    /**
     * Es tablet?
     * @return Boolean
     */
    public static boolean isTablet(Context context) {
        // Read once from resources; later calls return the cached flag whatever context they pass.
        if (!tabletLoaded) {
            tabletFlag = context.getResources().getBoolean(R.bool.isTablet);
            tabletLoaded = true;
        }

        return tabletFlag;
    }

    /**
     * Convertir DP a PIXELS
     * @param dp dp
     * @param context context
     * @return Pixeles
     */
    public static float dpToPixels(int dp, Context context) {
        Resources res = context.getResources();
        // The result is not rounded: 48 dp at density 2.625 gives 126.0 px.
        float dip = dp * res.getDisplayMetrics().density;
        return dip;
    }

    /**
     * Convertir DP a PIXELS
     * @param dp dp
     * @param resources resources
     * @return Pixeles
     */
    public static float dpToPixels(int dp, Resources resources) {
        float dip = dp * resources.getDisplayMetrics().density;
        return dip;
    }
}
