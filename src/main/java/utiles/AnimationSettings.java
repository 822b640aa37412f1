package utiles;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Ajustes
 */
public class AnimationSettings {
    /**
     * Built once by getInstance. The context from that first call is kept for the instance's
     * lifetime.
     */
    private static AnimationSettings instance;

    private Context context;
    private OemBrand brand;

    /**
     * Constructor
     * @param context context
     */
    private AnimationSettings(Context context) {
        this.context = context;
        // The brand is detected once and decides which power-save check applies.
        brand = OemBrand.detectDevice();
    }

    /**
     * Obtiene la escala de duración de animaciones según el API Level
     * @return Float
     */
    @SuppressWarnings("deprecation")
    private float getAnimatorDurationScale() {
        // An absent setting reads as 1.0. Before Lollipop the same key name is looked up in
        // Settings.System.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            return Settings.Global.getFloat(context.getContentResolver(),
                                            Settings.Global.ANIMATOR_DURATION_SCALE,
                                            1.0f);
        else
            return Settings.System.getFloat(context.getContentResolver(),
                                            Settings.Global.ANIMATOR_DURATION_SCALE,
                                            1.0f);
    }

    /**
     * Obtiene instancia
     * @param context context
     * @return AnimationSettings
     */
    public static AnimationSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AnimationSettings(context);
        }

        return instance;
    }

    /**
     * Analiza el modo de energia
     * @return true/false
     */
    @SuppressLint("ObsoleteSdkInt")
    private boolean isPowerSaveMode() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Always false below Lollipop or when no PowerManager is returned.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                powerManager != null &&
                powerManager.isPowerSaveMode());
    }

    /**
     * Analiza el ahorro de energía en otros OEM's
     * @return true/false
     */
    @SuppressLint("ObsoleteSdkInt")
    @SuppressWarnings("deprecation")
    private boolean isOemPowerSaveOn() {
        String settingValue;

        // Reads the brand's own key; Settings returns null when it is not set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            settingValue = Settings.Global.getString(context.getContentResolver(), brand.getSettingKey());
        else
            settingValue = Settings.System.getString(context.getContentResolver(), brand.getSettingKey());

        // True only on Lollipop or later with the value "1"; null or any other value gives false.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                settingValue != null &&
                settingValue.equals("1"));
    }

    /**
     * ¿Están habilitadas las animaciones?
     * @return true/false
     */
    public boolean areAnimationsEnabled() {
        // Animations are off when the duration scale is 0, or when the brand's power-save check
        // reports on: the system mode for DEFAULT, the OEM key for the rest.
        return !(brand == OemBrand.DEFAULT && isPowerSaveMode()) && getAnimatorDurationScale() != 0 && !(brand != OemBrand.DEFAULT && isOemPowerSaveOn());
    }
}
