/*
 * Checks how gravity and magnetic readings turn the compass. It covers the heading text, the
 * rotation of the dial and background images, the tilt shown in 3D mode, the accuracy read-outs
 * and the fall-back to the accelerometer. Readings go straight to the registered listeners through
 * Phone.send. Settings are changed while the activity is paused, so each resume picks them up.
 */
package cps.mmxi.smartcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HeadingTest {
	/**
	 * Standard gravity in m/s², the length of a reading from a phone at rest.
	 */
	static final float G = 9.81f;

	/** Gravity first, then the field: the field's reading turns the dial. */
	static void read(float[] gravity, float... field) {
		Phone.send(Sensor.TYPE_GRAVITY, gravity);
		Phone.send(Sensor.TYPE_MAGNETIC_FIELD, field);
	}

	/**
	 * The dial and the background must turn together, within 0.01 degree, about the screen axis
	 * and about the X axis.
	 */
	static void assertDial(Compass compass, String heading, float rotation, float rotationX) {
		assertEquals(heading, CompassTest.text(compass, R.id.tvRumbo));
		for (int id : new int[] {R.id.ivBrujula, R.id.ivFondo}) {
			assertEquals(rotation, compass.findViewById(id).getRotation(), 0.01f);
			assertEquals(rotationX, compass.findViewById(id).getRotationX(), 0.01f);
		}
	}

	@Test
	public void readingsTurnTheDialAndShowHeadingAndField() {
		Compass compass = Phone.start().get();
		float[] flat = {0, 0, G};
		// The field (0, 30, -40) has length √(900 + 1600) = 50 μT; with y alone it reads as north.
		read(flat, 0, 30, -40);
		assertDial(compass, "000º", 0, 0);
		assertEquals("50.00 μT", CompassTest.text(compass, R.id.tvCampoMagnetico));
		read(flat, -30, 0, -40);
		// The images turn against the heading: 090º gives -90, 270º gives 90 and 315º gives 45.
		assertDial(compass, "090º", -90, 0);
		read(flat, 30, 0, -40);
		assertDial(compass, "270º", 90, 0);
		read(flat, 21.21f, 21.21f, -40);
		assertDial(compass, "315º", 45, 0);
	}

	@Test
	public void faceDownTurnsTheDialIn3DAndMirrorsTheHeadingWithout() {
		float[] faceDown = {0, 0, -G};
		ActivityController<Compass> controller = Phone.start();
		Compass compass = controller.get();
		read(faceDown, 0, 30, 40);
		// Face down with 3D on, the images flip 180 about X, and (0, 30, 40) reads 180º.
		assertDial(compass, "180º", 180, 180);
		read(faceDown, 30, 0, 40);
		assertDial(compass, "270º", 90, 180);

		controller.pause();
		Phone.stored().edit().putBoolean("pref_modo_3d", false).commit();
		controller.resume();
		read(faceDown, 0, 30, 40);
		// With 3D off, the same readings give 000º and no flip, while (30, 0, 40) still reads
		// 270º.
		assertDial(compass, "000º", 0, 0);
		read(faceDown, 30, 0, 40);
		assertDial(compass, "270º", 90, 0);
	}

	@Test
	public void rotationCorrectionShiftsTheHeadingAndSwapsTheTiltAxes() {
		float[] flat = {0, 0, G}, tilted = {2, 3, 9};
		ActivityController<Compass> controller = Phone.start();
		Compass compass = controller.get();
		View dial = compass.findViewById(R.id.ivBrujula);
		read(tilted, -30, 0, -40);
		float x = dial.getRotationX(), y = dial.getRotationY();
		// The tilted gravity leans more than 5 degrees on both axes, so swapped or negated axes
		// can be told apart.
		assertTrue(Math.abs(x) > 5 && Math.abs(y) > 5);
		// Each correction is taken off the flat heading of 090º: 90 gives 000º, 180 gives 270º and
		// 270 gives 180º, with image rotations of 0, 90 and -180.
		String[] corrections = {"90", "180", "270"}, headings = {"000º", "270º", "180º"};
		float[] rotations = {0, 90, -180};
		// The uncorrected tilt (x, y) turns a quarter for each 90: it becomes (-y, x), then (-x,
		// -y), then (y, -x).
		float[][] axes = {{-y, x}, {-x, -y}, {y, -x}};
		for (int i = 0; i < 3; i++) {
			controller.pause();
			Phone.stored().edit().putString("pref_correccion_rotacion", corrections[i]).commit();
			controller.resume();
			read(flat, -30, 0, -40);
			assertDial(compass, headings[i], rotations[i], 0);
			read(tilted, -30, 0, -40);
			assertEquals(axes[i][0], dial.getRotationX(), 0.01f);
			assertEquals(axes[i][1], dial.getRotationY(), 0.01f);
		}
	}

	@Test
	public void accuracyLevelsSetTextsColoursAndTheCalibrationImage() {
		Compass compass = Phone.start().get();
		TextView magnetic = compass.findViewById(R.id.tvPrecisionMagnetico), gravity = compass.findViewById(R.id.tvPrecisionGravedad);
		ColorStateList plain = magnetic.getTextColors();
		View calibration = compass.findViewById(R.id.ivCalibrado);
		SensorEventListener magnetometer = Phone.listenerOf(Sensor.TYPE_MAGNETIC_FIELD), gravimeter = Phone.listenerOf(Sensor.TYPE_GRAVITY);
		// Rows are accuracy levels 0 to 2. Magnetic levels 0 and 1 show red and level 2 shows
		// yellow, and every level below 3 shows the calibration image.
		int[][] magneticTexts = {{R.string.textoPrecisionNula, Color.RED}, {R.string.textoPrecisionBaja, Color.RED}, {R.string.textoPrecisionMedia, Color.YELLOW}};
		int[][] gravityTexts = {{R.string.textoPrecisionBajaGravedad, Color.RED}, {R.string.textoPrecisionMediaGravedad, Color.YELLOW}};
		for (int level = 0; level < 3; level++) {
			magnetometer.onAccuracyChanged(null, level);
			assertEquals(compass.getString(magneticTexts[level][0]), magnetic.getText().toString());
			assertEquals(magneticTexts[level][1], magnetic.getCurrentTextColor());
			assertEquals(View.VISIBLE, calibration.getVisibility());
		}
		magnetometer.onAccuracyChanged(null, 3);
		assertEquals(compass.getString(R.string.textoPrecisionAlta), magnetic.getText().toString());
		// At level 3 the original ColorStateList object is put back, not just an equal colour, and
		// the calibration image hides.
		assertSame(plain, magnetic.getTextColors());
		assertEquals(View.GONE, calibration.getVisibility());

		// Gravity at level 0 keeps the plain colour; levels 1 and 2 turn it red and then yellow.
		gravimeter.onAccuracyChanged(null, 0);
		assertEquals(compass.getString(R.string.textoPrecisionNulaGravedad), gravity.getText().toString());
		assertSame(plain, gravity.getTextColors());
		for (int level = 1; level < 3; level++) {
			gravimeter.onAccuracyChanged(null, level);
			assertEquals(compass.getString(gravityTexts[level - 1][0]), gravity.getText().toString());
			assertEquals(gravityTexts[level - 1][1], gravity.getCurrentTextColor());
		}
		gravimeter.onAccuracyChanged(null, 3);
		assertEquals(compass.getString(R.string.textoPrecisionAlta), gravity.getText().toString());
		assertSame(plain, gravity.getTextColors());
		assertEquals(View.GONE, calibration.getVisibility());
	}

	@Test
	public void withoutGravityReadingsThe40thFailureSwitchesToTheAccelerometerForGood() {
		ActivityController<Compass> controller = Phone.start();
		Compass compass = controller.get();
		// Field readings with no gravity reading yet count as failures; 39 of them leave the
		// notice hidden.
		for (int i = 1; i < 40; i++) Phone.send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
		assertEquals(View.GONE, compass.findViewById(R.id.llBaseAviso).getVisibility());
		// The 40th shows the gravity error, swaps the gravity listener for an
		// AccelerometerListener, and stores sensor type 1 with the lock set.
		Phone.send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
		assertEquals(compass.getString(R.string.textoErrorSensorGravedad), CompassTest.text(compass, R.id.tvContenido));
		assertNull(Phone.listenerOf(Sensor.TYPE_GRAVITY));
		assertSame(AccelerometerListener.class, Phone.listenerOf(Sensor.TYPE_ACCELEROMETER).getClass());
		assertEquals("1", Phone.stored().getString("pref_tipo_sensor", ""));
		assertEquals("true", Phone.stored().getString("pref_bloquear_tipo_sensor", ""));
		Phone.send(Sensor.TYPE_ACCELEROMETER, 0, 0, G);
		assertEquals("000º", CompassTest.text(compass, R.id.tvRumbo));

		// A fresh start after destroy reads the lock back and registers the accelerometer again.
		controller.pause().stop().destroy();
		Phone.start();
		assertNull(Phone.listenerOf(Sensor.TYPE_GRAVITY));
		assertSame(AccelerometerListener.class, Phone.listenerOf(Sensor.TYPE_ACCELEROMETER).getClass());
	}

	@Test
	public void withTheAccelerometerChosenFailuresNeverSwitch() {
		Phone.stored().edit().putString("pref_tipo_sensor", "1").commit();
		Compass compass = Phone.start().get();
		// Already on the accelerometer, 100 failures neither show the error nor set the lock.
		for (int i = 0; i < 100; i++) Phone.send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
		assertEquals(View.GONE, compass.findViewById(R.id.llBaseAviso).getVisibility());
		assertEquals("false", Phone.stored().getString("pref_bloquear_tipo_sensor", ""));
	}
}
