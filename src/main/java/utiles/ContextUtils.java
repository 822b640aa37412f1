/*
 * Builds threetenbp DateTimeFormatter objects for time labels, using the first locale of a
 * context's configuration and creating a new formatter on every call. A lazily created shared
 * instance gives access to the non-static formatter methods. wrap is static and returns a plain
 * ContextWrapper around the context it is given.
 */
package utiles;

import android.content.Context;
import android.content.ContextWrapper;

import org.threeten.bp.format.DateTimeFormatter;

import java.util.Locale;

/**
 * Formatters for the timeline labels, in the locale of the given context, e.g. "10:20 a. m." for
 * a frame and "3 p. m." for an hour cell (Spanish); callers strip the dots.
 */
public class ContextUtils {
    private static ContextUtils instance = null;

    public static ContextUtils getInstance() {
        if (instance == null) {
            instance = new ContextUtils();
        }
        return instance;
    }

    /**
     * The context that adapters inflate and build their views from.
     */
    public static Context wrap(Context context) {
        return new ContextWrapper(context);
    }

    private static Locale getLocale(Context context) {
        // Takes the first entry of the configuration's locale list, which is the user's top
        // preference; Configuration.getLocales needs API level 24 or higher.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Hour and minutes of a frame.
     */
    public DateTimeFormatter getDateTimeFormatter(Context context) {
        return DateTimeFormatter.ofPattern("h:mm a", getLocale(context));
    }

    /**
     * Hour of a cell of the radar timeline.
     */
    public DateTimeFormatter getTimelineFormatter(Context context) {
        // The pattern "h a" gives the hour with no minutes and no leading zero, so 15:00 becomes 3
        // PM in an English locale.
        return DateTimeFormatter.ofPattern("h a", getLocale(context));
    }

    /**
     * Hour and minutes of a cell of the forecast timeline, whose frames are minutes apart.
     */
    public DateTimeFormatter getForecastFormatter(Context context) {
        return DateTimeFormatter.ofPattern("h:mm a", getLocale(context));
    }
}
