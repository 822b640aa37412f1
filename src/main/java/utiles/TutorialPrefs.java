package utiles;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Prefs for tutorial
 */
public class TutorialPrefs {
    private static TutorialPrefs instance;

    private SharedPreferences prefs;

    /**
     * Contructor
     * @param context context
     */
    private TutorialPrefs(Context context) {
        // The preferences are opened once, from the first context passed to getInstance.
        this.prefs = context.getSharedPreferences("tiempo.com", Context.MODE_PRIVATE);
    }

    /**
     * Obtiene instancia
     * @param context context
     * @return TutorialPrefs
     */
    public static TutorialPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new TutorialPrefs(context);
        }

        return instance;
    }

    /**
     * ¿Tutorial de rutas pendiente?
     * @return true/false
     */
    public boolean isRoutesTutorialPending() {
        // Defaults to true, so the tutorial counts as pending until set to false.
        return prefs.getBoolean("tuto_routes", true);
    }

    /**
     * Establece si el tutorial de rutas está pendiente
     * @param value nuevo valor
     */
    public void setRoutesTutorialPending(boolean value) {
        // apply() writes to disk in the background; a read right after already sees the new value.
        prefs.edit().putBoolean("tuto_routes", value).apply();
    }
}
