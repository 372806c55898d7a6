/*
 * Feeds GPS fixes and provider changes to a started Compass and checks the four read-out fields.
 * fix and gps act on the shadow location service and then run the main looper, so the activity's
 * listener has handled the change before the assertions. The coordinate test stores each format
 * while the activity is paused, so each resume reads it.
 */
package cps.mmxi.smartcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
	static void fix(double latitude, double longitude, double altitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		location.setAccuracy(accuracy);
		shadowOf(Phone.location()).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void gps(boolean on) {
		shadowOf(Phone.location()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void assertReadOut(Compass compass, String latitude, String longitude, String altitude, String accuracy) {
		assertEquals(latitude, CompassTest.text(compass, R.id.tvLatitud));
		assertEquals(longitude, CompassTest.text(compass, R.id.tvLongitud));
		assertEquals(altitude, CompassTest.text(compass, R.id.tvAltitud));
		assertEquals(accuracy, CompassTest.text(compass, R.id.tvPrecisionGPS));
	}

	@Test
	public void aFixShowsPositionAltitudeAndAccuracy() {
		Compass compass = Phone.start().get();
		fix(40.416775, -3.70379, 650.4, 5);
		// Latitude and longitude keep six decimals, with zeros added; altitude 650.4 and the
		// accuracy are rounded to whole metres.
		assertReadOut(compass, "40.416775", "-3.703790", "650 m", "5 m");
	}

	@Test
	public void eachCoordinateFormatWithTheLettersFromTheSettings() {
		Phone.stored().edit().putString("pref_norte", "A").putString("pref_sur", "B").putString("pref_este", "C").putString("pref_oeste", "D").commit();
		ActivityController<Compass> controller = Phone.start();
		Compass compass = controller.get();
		// Rows are formats 0 to 3: signed decimal, signed degrees-minutes-seconds, then both again
		// with a stored letter in place of the sign. For example, 40.5125 gives 0.5125 × 60 =
		// 30.75, so 30' and 0.75 × 60 = 45.00"; for -0.5 the minus stays even though the degrees
		// are 0.
		String[][] expected = {
			{"40.512500", "3.250000", "-33.856800", "-70.648300", "-0.500000", "0.250000"},
			{"40° 30' 45.00\"", "3° 15' 0.00\"", "-33° 51' 24.48\"", "-70° 38' 53.88\"", "-0° 30' 0.00\"", "0° 15' 0.00\""},
			{"A 40.512500", "C 3.250000", "B 33.856800", "D 70.648300", "B 0.500000", "C 0.250000"},
			{"A 40° 30' 45.00\"", "C 3° 15' 0.00\"", "B 33° 51' 24.48\"", "D 70° 38' 53.88\"", "B 0° 30' 0.00\"", "C 0° 15' 0.00\""}};
		for (int format = 0; format < 4; format++) {
			// The format is stored while paused and takes effect on resume.
			controller.pause();
			Phone.stored().edit().putString("pref_formato_coordenadas", String.valueOf(format)).commit();
			controller.resume();
			String[] want = expected[format];
			fix(40.5125, 3.25, 0, 1);
			assertReadOut(compass, want[0], want[1], "0 m", "1 m");
			// Southern and western points get B and D, the values stored for south and west.
			fix(-33.8568, -70.6483, 0, 1);
			assertReadOut(compass, want[2], want[3], "0 m", "1 m");
			fix(-0.5, 0.25, 0, 1);
			assertReadOut(compass, want[4], want[5], "0 m", "1 m");
		}
	}

	@Test
	public void feetScaleAltitudeAndAccuracy() {
		Phone.stored().edit().putString("pref_unidades", "1").commit();
		Compass compass = Phone.start().get();
		fix(1, 1, 100, 10);
		// Feet scale by about 3.28: 100 m is 328 ft, and 10 m, which is 32.8 ft, rounds to 33 ft;
		// the coordinates are unchanged.
		assertReadOut(compass, "1.000000", "1.000000", "328 ft", "33 ft");
	}

	@Test
	public void providerOffShowsDashesAndOnComesBackWithToasts() {
		Compass compass = Phone.start().get();
		fix(40.5, 3.25, 650, 5);
		gps(false);
		assertEquals("GPS disabled", ShadowToast.getTextOfLatestToast());
		// Turning the provider off blanks all four fields, even after a fix.
		assertReadOut(compass, "--", "--", "--", "--");
		assertFalse(compass.gpsAvailable);
		gps(true);
		assertEquals("GPS enabled", ShadowToast.getTextOfLatestToast());
		assertTrue(compass.gpsAvailable);

		// The status callback is called directly: AVAILABLE keeps gpsAvailable true and
		// TEMPORARILY_UNAVAILABLE sets it false.
		LocationListener listener = shadowOf(Phone.location()).getLocationUpdateListeners().get(0);
		listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		assertTrue(compass.gpsAvailable);
		listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
		assertFalse(compass.gpsAvailable);
	}
}
