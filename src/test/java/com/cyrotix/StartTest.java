package com.cyrotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.cyrotix.map.RouteFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheMapAndTheRoutesTab() throws Exception {
        MainActivity activity = Driver.start();

        LatLng target = activity.getMap().getCameraPosition().target;
        assertEquals(40.437, target.latitude, 1e-9);
        assertEquals(-3.819, target.longitude, 1e-9);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_overlay) instanceof RouteFragment);
        assertEquals(R.id.rutas, activity.getBottomNavigation().getSelectedItemId());
    }

    @Test
    public void startLoadsTheStations() throws Exception {
        MainActivity activity = Driver.start();

        Driver.waitUntil(() -> !activity.getAirports().isEmpty());
        // LEMD is one of the stand-in's stations
        boolean found = false;
        for (MapMarkerItem item : activity.getAirports()) {
            if (item.getTitle().equals("LEMD")) {
                assertEquals(40.47, item.getPosition().latitude, 0.05);
                assertEquals(-3.56, item.getPosition().longitude, 0.05);
                found = true;
            }
        }
        assertTrue(found);
    }
}
