package utiles;

import android.os.Build;

/**
 * Enum de marcas
 */

public enum  OemBrand {
    /**
     * Each entry gives a manufacturer, a package prefix and the Settings key for its own
     * power-saving mode.
     */
    XIAOMI("XIAOMI", "com.miui", "POWER_SAVE_MODE_OPEN"),
    HUAWEI("HUAWEI", "com.huawei", "SmartModeStatus"),
    SAMSUNG("SAMSUNG", "", ""),
    DEFAULT("", "", "");

    private String settingKey;

    /**
     * Detecta el dispositivo
     * @return marca del fabricante
     */
    public static OemBrand detectDevice() {
        // Exact match on the upper-cased manufacturer; any other maker maps to DEFAULT.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        OemBrand device;

        switch (manufacturer) {
            case "HUAWEI":
                device = HUAWEI;
                break;
            case "XIAOMI":
                device = XIAOMI;
                break;
            case "SAMSUNG":
                device = SAMSUNG;
                break;
            default:
                device = DEFAULT;
                break;
        }

        return device;
    }

    /**
     * Constructor
     * @param manufacturer fabricante
     * @param packageName packagename
     * @param settingKey clave del ajuste de ahorro de energía
     */
    OemBrand(String manufacturer, String packageName, String settingKey) {
        // manufacturer and packageName are accepted but not stored; only the key is kept.
        this.settingKey = settingKey;
    }

    public String getSettingKey() {
        return settingKey;
    }
}
