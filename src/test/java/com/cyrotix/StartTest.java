/*
 * Robolectric tests that start MainActivity through Driver and check its first screen: the map
 * camera on a fixed starting point, RouteFragment in the overlay container with the routes tab
 * selected, and the aerodrome markers, which must match the stub server's services.json entry by
 * entry and in file order.
 */
package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.cyrotix.map.RouteFragment;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheMapAndTheRoutesTab() throws Exception {
        MainActivity activity = Driver.start();

        LatLng target = activity.getMap().getCameraPosition().target;
        // The target must match to 1e-9 degrees, so any change to the starting coordinates breaks
        // this check.
        assertEquals(40.437, target.latitude, 1e-9);
        assertEquals(-3.819, target.longitude, 1e-9);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_overlay) instanceof RouteFragment);
        assertEquals(R.id.rutas, activity.getBottomNavigation().getSelectedItemId());
    }

    @Test
    public void startLoadsTheStations() throws Exception {
        MainActivity activity = Driver.start();
        // The expected list is read from the stub server's JSON by a path relative to the working
        // directory the tests run in, so the test follows that file's contents rather than fixed
        // values.
        JSONArray aerodromes = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/services.json")), "UTF-8")).getJSONArray("aerodromes");

        // Stations arrive after start, so the test waits until the list is non-empty; the list is
        // then compared index by index, which needs the same order as the file.
        Driver.waitUntil(() -> !activity.getAirports().isEmpty());
        assertEquals(aerodromes.length(), activity.getAirports().size());
        for (int i = 0; i < aerodromes.length(); i++) {
            JSONObject aerodrome = aerodromes.getJSONObject(i);
            MapMarkerItem item = activity.getAirports().get(i);
            assertEquals(aerodrome.getString("icao"), item.getTitle());
            assertEquals(aerodrome.getDouble("lat"), item.getPosition().latitude, 1e-9);
            assertEquals(aerodrome.getDouble("lon"), item.getPosition().longitude, 1e-9);
        }
    }
}
