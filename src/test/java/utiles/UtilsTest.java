/*
 * Plain JUnit tests, with no Robolectric, for the Utils flight-plan token patterns, level and
 * speed conversions, bearing and bolding of the text before a colon.
 */
package utiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void dmsCoordinatePattern() {
        // Accepted: 2 degree digits and a hemisphere, then 3 degree digits and a hemisphere, or 4
        // then 5 digits with minutes; lower case is accepted, while mixed widths, trailing text or
        // swapped axes fail.
        assertTrue(Utils.isDmsCoordinate("40N003W"));
        assertTrue(Utils.isDmsCoordinate("4030S00330E"));
        assertTrue(Utils.isDmsCoordinate("40n003e"));
        assertFalse(Utils.isDmsCoordinate("40N03W"));
        assertFalse(Utils.isDmsCoordinate("4030N0033W"));
        assertFalse(Utils.isDmsCoordinate("40N00330W"));
        assertFalse(Utils.isDmsCoordinate("40N003WX"));
        assertFalse(Utils.isDmsCoordinate("40W003N"));
    }

    @Test
    public void levelCodePattern() {
        // Level codes: F or A with three digits, S or M with four; upper case only, and speed
        // codes are rejected.
        assertTrue(Utils.isAltitudeCode("F350"));
        assertTrue(Utils.isAltitudeCode("A045"));
        assertTrue(Utils.isAltitudeCode("S1130"));
        assertTrue(Utils.isAltitudeCode("M1100"));
        assertFalse(Utils.isAltitudeCode("f350"));
        assertFalse(Utils.isAltitudeCode("F3500"));
        assertFalse(Utils.isAltitudeCode("A45"));
        assertFalse(Utils.isAltitudeCode("M110"));
        assertFalse(Utils.isAltitudeCode("N0450"));
    }

    @Test
    public void speedCodePattern() {
        // Speed codes: N or K with four digits, M with three; upper case only, and level codes are
        // rejected.
        assertTrue(Utils.isSpeedCode("N0450"));
        assertTrue(Utils.isSpeedCode("K0830"));
        assertTrue(Utils.isSpeedCode("M082"));
        assertFalse(Utils.isSpeedCode("n0450"));
        assertFalse(Utils.isSpeedCode("N450"));
        assertFalse(Utils.isSpeedCode("K08300"));
        assertFalse(Utils.isSpeedCode("M0820"));
        assertFalse(Utils.isSpeedCode("F350"));
    }

    @Test
    public void altitudeAndSpeedConversionPerUnit() {
        // F and A return the digits as written; M1100 means 11000 m, about 36089 ft, which rounds
        // to 361 hundreds of feet, and S1130 gives 371 the same way.
        assertEquals(350, Utils.parseAltitudeFt("F350"));
        assertEquals(45, Utils.parseAltitudeFt("A045"));
        assertEquals(361, Utils.parseAltitudeFt("M1100"));
        assertEquals(371, Utils.parseAltitudeFt("S1130"));
        assertEquals(450, Utils.parseSpeedKnots("N0450"));
        // 100 km/h is about 53.996 knots, which rounds to 54.
        assertEquals(54, Utils.parseSpeedKnots("K0100"));
        // Mach 0.82.
        assertEquals(547, Utils.parseSpeedKnots("M082"));
    }

    @Test
    public void bearingIsInZeroTo360() {
        LatLng origin = new LatLng(0, 0);
        // Due north is 0, east 90, south 180 and west 270; north-west gives 315, so a negative
        // angle is moved into 0 to 360 rather than returned as -45.
        assertEquals(0, Utils.bearingBetween(origin, new LatLng(1, 0)), 1e-6);
        assertEquals(90, Utils.bearingBetween(origin, new LatLng(0, 1)), 1e-3);
        assertEquals(180, Utils.bearingBetween(origin, new LatLng(-1, 0)), 1e-3);
        assertEquals(270, Utils.bearingBetween(origin, new LatLng(0, -1)), 1e-3);
        assertEquals(315, Utils.bearingBetween(origin, new LatLng(1, -1)), 0.01);
    }

    @Test
    public void boldBeforeColon() {
        assertEquals("<b>Wind</b>: 20", Utils.boldBeforeColon("Wind: 20"));
        assertEquals("<b>Time</b>: 10:30", Utils.boldBeforeColon("Time: 10:30"));
        // Only the text before the first colon is bolded, so "10:30" stays whole; with no colon
        // the substring call throws StringIndexOutOfBoundsException.
        assertThrows(StringIndexOutOfBoundsException.class, () -> Utils.boldBeforeColon("no colon"));
    }
}
