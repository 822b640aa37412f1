/*
 * Checks that AnimationSettings, a singleton, turns animations off when a manufacturer-specific
 * power-save setting is on and back on when it is off.
 */
package utiles;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnimationSettingsTest {

    /** The brand is read once per instance, so each test starts a new one. */
    @After
    public void forgetTheBrand() {
        // Clears the private static instance by reflection, so the next getInstance reads the
        // manufacturer again.
        ReflectionHelpers.setStaticField(AnimationSettings.class, "instance", null);
    }

    @Test
    public void aBrandsPowerSaveTurnsAnimationsOffOnlyWhenOn() {
        ShadowBuild.setManufacturer("Xiaomi");
        // The manufacturer is set before the instance is cleared, so the new instance sees it.
        forgetTheBrand();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        AnimationSettings settings = AnimationSettings.getInstance(RuntimeEnvironment.getApplication());
        // The setting is written after the instance exists, so it is read again on each call, as
        // the change from true to false shows.
        Settings.Global.putString(resolver, "POWER_SAVE_MODE_OPEN", "0");
        assertTrue(settings.areAnimationsEnabled());
        Settings.Global.putString(resolver, "POWER_SAVE_MODE_OPEN", "1");
        assertFalse(settings.areAnimationsEnabled());
    }
}
