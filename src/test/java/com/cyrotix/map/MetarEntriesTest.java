/*
 * Tests how MetarFragment builds the list that MetarAdapter shows from METAR and TAF JSON: header
 * strings, Trip and Journey entries carrying decoded Route and Journey.Section data, and which
 * non-object or missing fields are dropped or defaulted. One test drives a full MainActivity
 * against the services stub, switching to the METAR tab and the decode view to check which
 * position holds the latest report. The last test pins the adapter view type for each item class.
 */
package com.cyrotix.map;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyrotix.MainActivity;
import com.cyrotix.MetarAdapter;
import com.cyrotix.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.VolleyClient;
import app.route2.Item;
import app.route2.Journey;
import app.route2.Route;
import app.route2.Trip;
import stub.ServicesStub;

@RunWith(RobolectricTestRunner.class)
public class MetarEntriesTest {
    /**
     * One fragment, never attached to an activity, serves the list-building tests; addMetarEntries
     * and addTafEntries are called on it directly.
     */
    private final MetarFragment fragment = new MetarFragment();

    /**
     * Joins each cloud step as condition, then height, then a space, so FEW at 1500 and OVC at
     * 3000 give "FEW1500 OVC3000 " with a trailing space.
     */
    private static String clouds(Route route) {
        StringBuilder s = new StringBuilder();
        for (Route.Step step : route.getClouds()) s.append(step.getCondition()).append(step.getHeight()).append(' ');
        return s.toString();
    }

    @Test
    public void metarEntriesPutTheLatestWithItsDecodeBeforeTheHistory() throws Exception {
        ArrayList<Object> items = new ArrayList<>();
        // The latest METAR has every decode field and three cloud entries, one of them a bare
        // string; the older one has only remarks and a cloud list led by a number.
        fragment.addMetarEntries(new JSONObject("{\"metar\":[{\"hour\":1700000000000,\"report\":\"M1\",\"decode\":{\"date\":\"D\","
                + "\"humidity\":\"H\",\"pressure\":\"P\",\"temperature\":\"T\",\"visibility\":\"V\",\"report\":\"R\",\"precipitacion\":\"PR\","
                + "\"wind\":\"W\",\"remarks\":\"RM\",\"clouds\":[{\"condition\":\"FEW\",\"ft\":1500},\"BKN\",{\"condition\":\"OVC\",\"ft\":3000}]}},"
                + "{\"hour\":1600000000000,\"report\":\"M0\",\"decode\":{\"remarks\":\"old\",\"clouds\":[7,{\"condition\":\"SCT\",\"ft\":2000}]}}]}"), items);
        // Two headers plus two reports: "METAR/SPECI", the latest Trip, "HISTORY", then the older
        // Trip.
        assertEquals(4, items.size());
        assertEquals("METAR/SPECI", items.get(0));
        assertEquals("HISTORY", items.get(2));

        Trip latest = (Trip) items.get(1);
        // The hour is in epoch milliseconds and is shown through the default SimpleDateFormat
        // instance, which depends on the JVM's locale and time zone, so the expectation is
        // computed the same way.
        assertEquals(SimpleDateFormat.getInstance().format(new Date(1700000000000L)), latest.getFirst());
        assertEquals("M1", latest.getSecond());
        Route decoded = latest.getRoute();
        // Snow is absent from the JSON and comes back as an empty string; precipitation is read
        // from the key spelled precipitacion.
        assertEquals(Arrays.asList("D", "H", "P", "T", "V", "R", "PR", "", "W", "RM"), Arrays.asList(decoded.getDate(), decoded.getHumidity(),
                decoded.getPressure(), decoded.getTemperature(), decoded.getVisibility(), decoded.getReport(), decoded.getPrecipitation(),
                decoded.getSnow(), decoded.getWind(), decoded.getRemarks()));
        // BKN, a bare string rather than an object, leaves no step.
        assertEquals("FEW1500 OVC3000 ", clouds(decoded));

        Trip older = (Trip) items.get(3);
        assertEquals(SimpleDateFormat.getInstance().format(new Date(1600000000000L)), older.getFirst());
        assertEquals("M0", older.getSecond());
        // A missing date becomes an empty string, while missing remarks stay null, so the two
        // fields default differently.
        assertEquals("", older.getRoute().getDate());
        assertNull(older.getRoute().getRemarks());
        // The leading 7 is not an object and is skipped, which leaves only SCT at 2000.
        assertEquals("SCT2000 ", clouds(older.getRoute()));
    }

    @Test
    public void tafEntriesGetASectionOnlyWithGroups() throws Exception {
        ArrayList<Object> items = new ArrayList<>();
        // Empty arrays add no header either, so the list stays empty after both calls.
        fragment.addMetarEntries(new JSONObject("{\"metar\":[],\"taf\":[]}"), items);
        fragment.addTafEntries(new JSONObject("{\"taf\":[]}"), items);
        assertEquals(0, items.size());

        // The first TAF has three groups (a full object, the number 5 and an empty object); the
        // second has no hour and no groups.
        fragment.addTafEntries(new JSONObject("{\"taf\":[{\"hour\":1700000000000,\"report\":\"T1\",\"decode\":{\"date\":\"D1\",\"groups\":"
                + "[{\"period\":\"P\",\"wind\":\"W\",\"visibility\":\"V\",\"temp_max\":\"X\",\"temp_min\":\"N\"},5,{}]}},"
                + "{\"report\":\"T2\",\"decode\":{\"date\":\"D2\"}}]}"), items);
        // One "TAF" header, then one Journey per report.
        assertEquals(3, items.size());
        assertEquals("TAF", items.get(0));
        Journey first = (Journey) items.get(1);
        assertEquals(SimpleDateFormat.getInstance().format(new Date(1700000000000L)), first.getFirst());
        assertEquals("T1", first.getSecond());
        assertEquals("D1", first.getSection().getHeading());
        // The number 5 is dropped, but the empty object still becomes a detail, so two details
        // remain.
        assertEquals(2, first.getSection().getDetails().size());
        for (int i = 0; i < 2; i++) {
            Journey.Detail detail = first.getSection().getDetails().get(i);
            // Joining the five fields shows the full group in order and the empty group with every
            // field empty; a null field would print as "null" and fail.
            assertEquals(i == 0 ? "PWVXN" : "", detail.getPeriod() + detail.getWind() + detail.getVisibility() + detail.getMaxTemperature() + detail.getMinTemperature());
        }
        // A report without groups gets a null section rather than an empty one; its missing hour
        // is not asserted.
        assertEquals("T2", ((Journey) items.get(2)).getSecond());
        assertNull(((Journey) items.get(2)).getSection());
    }

    @Test
    public void decodedViewFindsTheLatestReportAfterItsHeader() throws Exception {
        // The services base is passed through a system property keyed by
        // VolleyClient.SERVICES_BASE, so it is set before the activity is built.
        System.setProperty(VolleyClient.SERVICES_BASE, ServicesStub.start());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the tasks queued on the main looper during setup before the tab switch.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getBottomNavigation().setSelectedItemId(R.id.metar);
        // Applies the fragment transaction from the tab selection now, so the "metar" tag can be
        // found.
        activity.getSupportFragmentManager().executePendingTransactions();
        MetarFragment shown = (MetarFragment) activity.getSupportFragmentManager().findFragmentByTag("metar");
        // No aerodrome: the latest report is the second entry.
        new MetarResponseListener(shown, "LEMD").onResponse(new JSONObject("{\"metar\":[{\"report\":\"M1\",\"decode\":{}}],\"taf\":[]}"));
        // Checking the decode option rebuilds what the adapter shows; type 2 is the one the last
        // test gives to Route, so position 1 is expected to hold the decoded latest report.
        shown.viewOption.check(R.id.decode);
        assertEquals(2, shown.recycler.getAdapter().getItemViewType(1));
        // No report at all: nothing to decode.
        new MetarResponseListener(shown, "LEMD").onResponse(new JSONObject("{\"aerodrome\":{},\"metar\":[],\"taf\":[]}"));
        shown.viewOption.check(R.id.decode);
        // With an aerodrome object but no reports, two items remain in the decode view; which two
        // is not asserted.
        assertEquals(2, shown.recycler.getAdapter().getItemCount());
    }

    @Test
    public void adapterViewTypeFollowsTheItemClass() {
        // One item of each kind, plus an Integer that matches none of them.
        ArrayList<Object> items = new ArrayList<>(Arrays.asList("TAF", new Trip("t", "r"), new Route(), new Item(),
                new Journey.Section(), new Journey("t", "r"), 5));
        MetarAdapter adapter = new MetarAdapter(RuntimeEnvironment.getApplication(), items);
        int[] types = new int[items.size()];
        for (int i = 0; i < types.length; i++) types[i] = adapter.getItemViewType(i);
        // String headers map to 0, Trip and Journey both to 1, Route to 2, Item to 3,
        // Journey.Section to 4, and anything else to -1.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 1, -1}, types);
    }
}
