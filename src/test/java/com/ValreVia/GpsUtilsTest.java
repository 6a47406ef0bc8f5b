/*
 * Unit checks of the GpsUtils helpers with no activity or service running. They cover unit
 * conversion and formatting of speed, distance, position and elapsed time, the range check on
 * coordinates, and route thinning by distance from a chord. Each expected string is the exact text
 * the screen would show, so a format change must update these values.
 */
package com.ValreVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsUtilsTest {
	final Context context = RuntimeEnvironment.getApplication();

	static Location at(double lat, double lon) {
		Location loc = new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		return loc;
	}

	@Test
	public void speedAndDistanceUnitsSwitchOverAtAKilometreAndAMile() {
		// 10 m/s times 3.6 is 36.0 km/h; the same speed is 22.4 mph and 19.4 knots, each shown to
		// one decimal.
		assertEquals("36.0 km/h", GpsUtils.covertSpeedUnit(10, GpsUtils.SPEED_UNIT_KMH, context));
		assertEquals("22.4 mph", GpsUtils.covertSpeedUnit(10, GpsUtils.SPEED_UNIT_MPH, context));
		assertEquals("10.0 m/s", GpsUtils.covertSpeedUnit(10, GpsUtils.SPEED_UNIT_MPS, context));
		assertEquals("19.4 knots", GpsUtils.covertSpeedUnit(10, GpsUtils.SPEED_UNIT_KNOTS, context));
		// Metres switch to kilometres at exactly 1000. In the feet setting, 100 m is 328 ft, and
		// 2000 m, about 1.24 miles, shows as 1 mi.
		assertEquals("999 m", GpsUtils.covertDistanceUnit(999, GpsUtils.DISTANCE_UNIT_METERS, context));
		assertEquals("1 km", GpsUtils.covertDistanceUnit(1000, GpsUtils.DISTANCE_UNIT_METERS, context));
		assertEquals("328 ft", GpsUtils.covertDistanceUnit(100, GpsUtils.DISTANCE_UNIT_FEET, context));
		assertEquals("1 mi", GpsUtils.covertDistanceUnit(2000, GpsUtils.DISTANCE_UNIT_FEET, context));
	}

	@Test
	public void positionFormatsArePaddedAndCarryTheHemisphere() {
		assertEquals(" 45.50000\u00B0N", GpsUtils.covertLocationFormat(45.5, GpsUtils.LOCATION_UNIT_DEGREE, false));
		assertEquals("  7.25000\u00B0W", GpsUtils.covertLocationFormat(-7.25, GpsUtils.LOCATION_UNIT_DEGREE, true));
		assertEquals("123.25000\u00B0E", GpsUtils.covertLocationFormat(123.25, GpsUtils.LOCATION_UNIT_DEGREE, true));
		assertEquals("  5.00000\u00B0S", GpsUtils.covertLocationFormat(-5.0, GpsUtils.LOCATION_UNIT_DEGREE, false));
		// 0.1 degree is 6 minutes. For -7.2575, 0.2575 × 60 gives 15.45 minutes, and the leftover
		// 0.45 minute is 27.0 seconds. The sign becomes the S or W letter, and the degrees are
		// padded to three places.
		assertEquals(" 45\u00B0 6.000\u2032N", GpsUtils.covertLocationFormat(45.1, GpsUtils.LOCATION_UNIT_MINUTES, false));
		assertEquals("  7\u00B015.450\u2032W", GpsUtils.covertLocationFormat(-7.2575, GpsUtils.LOCATION_UNIT_MINUTES, true));
		assertEquals("  7\u00B015\u203227.0\u2033W", GpsUtils.covertLocationFormat(-7.2575, GpsUtils.LOCATION_UNIT_SECONDS, true));
		assertEquals("123\u00B030\u2032 0.0\u2033E", GpsUtils.covertLocationFormat(123.5, GpsUtils.LOCATION_UNIT_SECONDS, true));
	}

	@Test
	public void timeSpanAndValidLocations() {
		// 3723000 ms is 1 h, 2 min and 3 s; 59999 ms shows 59 s, so partial seconds are dropped,
		// not rounded.
		assertEquals("1:2:3", GpsUtils.covertTimeSpan(3723000, context));
		assertEquals("0:0:59", GpsUtils.covertTimeSpan(59999, context));
		assertFalse(GpsUtils.isValidLocation(null));
		// Latitude beyond ±90, longitude beyond ±180 and NaN are rejected, while the exact bounds
		// are accepted.
		assertFalse(GpsUtils.isValidLocation(at(90.5, 0)));
		assertFalse(GpsUtils.isValidLocation(at(0, -180.5)));
		assertFalse(GpsUtils.isValidLocation(at(Double.NaN, 0)));
		assertTrue(GpsUtils.isValidLocation(at(0, 0)));
		assertTrue(GpsUtils.isValidLocation(at(-90, 180)));
	}

	@Test
	public void decimateKeepsTheEndsAndFarPointsByTheirDistanceToTheChord() {
		Location p0 = at(0, 0), p1 = at(0, 0.01), near = at(0.001, 0.005), beyond = at(0, 0.02);
		// near lies 0.001 degree of latitude off an equatorial chord, about 110.6 m. A point past
		// the chord's end is measured to that end, and a chord whose two ends coincide measures to
		// the point.
		assertEquals(110.6, GpsUtils.distance(near, p0, p1), 0.5);
		assertEquals(beyond.distanceTo(p1), GpsUtils.distance(beyond, p0, p1), 0.01);
		assertEquals(near.distanceTo(p0), GpsUtils.distance(near, p0, at(0, 0)), 0.01);

		Location a = at(0, 0), b = at(0.0005, 0.005), far = at(0.001, 0.01), c = at(0.0005, 0.015), d = at(0, 0.02);
		ArrayList<Location> out = new ArrayList<Location>();
		// With a 10 m tolerance, far lies about 110 m off the chord a–d and is kept; b and c sit
		// on the chords a–far and far–d and are dropped.
		GpsUtils.decimate(10, new ArrayList<Location>(Arrays.asList(a, b, far, c, d)), out);
		assertEquals(Arrays.asList(a, far, d), out);

		Location back = at(0, 0);
		back.setTime(1000);
		// out is reused, so this also shows that decimate leaves only the new result in it; back
		// returns to a's position but is still kept as the last point.
		GpsUtils.decimate(10, new ArrayList<Location>(Arrays.asList(a, far, back)), out);
		assertEquals(Arrays.asList(a, far, back), out);
	}
}
