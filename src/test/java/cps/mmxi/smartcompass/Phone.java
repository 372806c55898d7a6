/*
 * Gives the tests one place to reach the sensor and location services of the Robolectric
 * application and the stored settings. It also starts Compass and hands a reading straight to the
 * listener that Compass registered.
 */
package cps.mmxi.smartcompass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The stand-in phone of the tests: its sensors, its location service and the app's stored settings. */
final class Phone {
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SensorManager sensors() {
		return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
	}

	static LocationManager location() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	static SharedPreferences stored() {
		// Mode 0 is MODE_PRIVATE; the file name must match the one Compass reads, or seeded
		// settings would have no effect.
		return app().getSharedPreferences("preferencias", 0);
	}

	/** Starts Compass as the launcher does, on a phone with gravity, accelerometer and magnetic sensors. */
	static ActivityController<Compass> start() {
		for (int type : new int[] {Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
			// A sensor is added only when missing, so starting Compass again in one test does not
			// add a second sensor of a type.
			if (sensors().getDefaultSensor(type) == null) shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
		}
		// setup() runs create, start and resume and makes the window visible, so the listeners are
		// registered on return.
		return Robolectric.buildActivity(Compass.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	/** The listener registered for that sensor type, or null. */
	static SensorEventListener listenerOf(int type) {
		Sensor sensor = sensors().getDefaultSensor(type);
		for (SensorEventListener listener : shadowOf(sensors()).getListeners()) {
			// Matches by the default sensor of the type, so for a type with no registered listener
			// the loop ends and null is returned.
			if (shadowOf(sensors()).hasListener(listener, sensor)) return listener;
		}
		return null;
	}

	/** Delivers one reading, with high accuracy, to the listener registered for that sensor type. */
	static void send(int type, float... values) {
		Sensor sensor = sensors().getDefaultSensor(type);
		// When nothing listens for the type, listenerOf gives null and this line throws
		// NullPointerException.
		listenerOf(type).onSensorChanged(SensorEventBuilder.newBuilder(sensor, values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
	}
}
