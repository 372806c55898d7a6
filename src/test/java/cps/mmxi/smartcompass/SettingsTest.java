/*
 * Exercises the settings screen and how Compass applies its choices. openSettings follows the real
 * route: the menu starts the settings for a result, the compass pauses, and the started intent
 * builds the settings activity whose fragment is returned. backToCompass delivers the result and
 * resumes the compass. Other tests seed the stored settings before Phone.start and read back
 * images, read-outs or stored values, some across a destroy and a second start.
 */
package cps.mmxi.smartcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** Opens the settings from the compass screen's menu, as the phone does: the compass pauses first. */
	static SettingsFragment openSettings(ActivityController<Compass> controller) {
		shadowOf(controller.get()).clickMenuItem(R.id.configuracion);
		controller.pause();
		return showSettings(shadowOf(controller.get()).getNextStartedActivityForResult().intent);
	}

	static SettingsFragment showSettings(Intent intent) {
		// The settings fragment sits in the content view of the activity, android.R.id.content.
		return (SettingsFragment) Robolectric.buildActivity(Preferencias.class, intent).setup().get()
			.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Leaves the settings: the compass gets their result, then resumes. */
	static void backToCompass(ActivityController<Compass> controller) {
		// Request code 1 with RESULT_CANCELED and no data; the compass is resumed only if the
		// result did not make it finish, as a language change does.
		shadowOf(controller.get()).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		if (!controller.get().isFinishing()) controller.resume();
	}

	static String summary(SettingsFragment settings, int key) {
		return settings.findPreference(settings.getString(key)).getSummary().toString();
	}

	static ListPreference list(SettingsFragment settings, int key) {
		return (ListPreference) settings.findPreference(settings.getString(key));
	}

	static int image(Compass compass, int id) {
		// The resource id that the drawable of the ImageView was loaded from, read through the
		// Robolectric shadow.
		return shadowOf(((ImageView) compass.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsShowEverySummaryAndUpdateThemOnChange() {
		SettingsFragment settings = openSettings(Phone.start());
		int[] keys = {R.string.preferenciaIdioma, R.string.preferenciaTipoBrujula, R.string.preferenciaTipoFondo, R.string.preferenciaTipoSensor,
			R.string.preferenciaFormatoCoordenadas, R.string.preferenciaCorreccionRotacion, R.string.preferenciaUnidades,
			R.string.preferenciaNorte, R.string.preferenciaEste, R.string.preferenciaSur, R.string.preferenciaOeste};
		// The defaults on a fresh install, in the order of keys.
		String[] summaries = {"English", "Compass", "Blue", "Gravity", "Decimal", "0º", "Metres", "N", "E", "S", "W"};
		for (int i = 0; i < keys.length; i++) assertEquals(summaries[i], summary(settings, keys[i]));
		assertTrue(list(settings, R.string.preferenciaTipoSensor).isEnabled());
		assertTrue(((CheckBoxPreference) settings.findPreference(settings.getString(R.string.preferenciaModo3D))).isChecked());

		list(settings, R.string.preferenciaTipoBrujula).setValue("3");
		assertEquals("Plane 1", summary(settings, R.string.preferenciaTipoBrujula));
		((EditTextPreference) settings.findPreference(settings.getString(R.string.preferenciaNorte))).setText("Up");
		// Entering "Up" gives the summary "U": a letter keeps only its first character.
		assertEquals("U", summary(settings, R.string.preferenciaNorte));
	}

	@Test
	public void changesTakeEffectWhenTheCompassResumes() {
		ActivityController<Compass> controller = Phone.start();
		Compass compass = controller.get();
		SettingsFragment settings = openSettings(controller);
		// Dial style 1 and background 4 map to rosa1 and fondo_r, as checked below.
		list(settings, R.string.preferenciaTipoBrujula).setValue("1");
		list(settings, R.string.preferenciaTipoFondo).setValue("4");
		((CheckBoxPreference) settings.findPreference(settings.getString(R.string.preferenciaPuntosCardinales))).setChecked(false);
		((CheckBoxPreference) settings.findPreference(settings.getString(R.string.preferenciaModo3D))).setChecked(false);
		list(settings, R.string.preferenciaTipoSensor).setValue("1");
		list(settings, R.string.preferenciaFormatoCoordenadas).setValue("2");
		list(settings, R.string.preferenciaCorreccionRotacion).setValue("90");
		list(settings, R.string.preferenciaUnidades).setValue("1");
		// None of these changes reach the compass until here, when it gets the result and resumes.
		backToCompass(controller);
		assertFalse(compass.isFinishing());

		assertEquals(R.drawable.rosa1, image(compass, R.id.ivBrujula));
		assertEquals(R.drawable.fondo_r, image(compass, R.id.ivFondo));
		// Sensor type 1 replaces the gravity listener with the accelerometer.
		assertNull(Phone.listenerOf(Sensor.TYPE_GRAVITY));
		Phone.send(Sensor.TYPE_ACCELEROMETER, 0, 0, -HeadingTest.G);
		Phone.send(Sensor.TYPE_MAGNETIC_FIELD, 30, 0, 40);
		assertEquals("000º", CompassTest.text(compass, R.id.tvRumbo));
		assertEquals(0, compass.findViewById(R.id.ivBrujula).getRotationX(), 0);
		GpsTest.fix(-10, 20, 100, 10);
		// Format 2 with the default letters and feet: -10 becomes S 10.000000, 100 m becomes 328
		// ft and 10 m becomes 33 ft.
		GpsTest.assertReadOut(compass, "S 10.000000", "E 20.000000", "328 ft", "33 ft");
	}

	@Test
	public void eachDialStyleAndPlainBackgroundHasItsImage() {
		// Cardinal letters are turned off before the start, so only the style settings decide the
		// images.
		Phone.stored().edit().putBoolean("pref_puntos_cardinales", false).commit();
		ActivityController<Compass> controller = Phone.start();
		int[] dials = {R.drawable.brujula, R.drawable.rosa1, R.drawable.rosa2, R.drawable.avion1, R.drawable.avion2, R.drawable.dedo, R.drawable.flecha, R.drawable.helicoptero};
		int[] backgrounds = {R.drawable.fondo_black, R.drawable.fondo_b, R.drawable.fondo_g, R.drawable.fondo_gb, R.drawable.fondo_r, R.drawable.fondo_rb, R.drawable.fondo_rg, R.drawable.fondo_rgb};
		for (int style = 0; style < 8; style++) {
			controller.pause();
			// The dial and the background use the same index here, 0 to 7, and each is looked up
			// in its own array.
			Phone.stored().edit().putString("pref_tipo_brujula", "" + style).putString("pref_tipo_fondo", "" + style).commit();
			controller.resume();
			assertEquals(dials[style], image(controller.get(), R.id.ivBrujula));
			assertEquals(backgrounds[style], image(controller.get(), R.id.ivFondo));
		}
	}

	/**
	 * Each call starts a fresh compass with that north letter and destroys it after taking the
	 * background bitmap.
	 */
	static Bitmap background(String north) {
		Phone.stored().edit().putString("pref_norte", north).commit();
		ActivityController<Compass> controller = Phone.start();
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) controller.get().findViewById(R.id.ivFondo)).getDrawable()).getBitmap();
		controller.pause().stop().destroy();
		return bitmap;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void lettersAreDrawnOnTheBackgroundCutToTheirFirstCharacter() {
		Bitmap plain = BitmapFactory.decodeResource(Phone.app().getResources(), R.drawable.fondo_b);
		Bitmap withN = background("N");
		// The centre pixel of the blue background stays blue, so the letter is drawn away from the
		// centre.
		assertEquals(Color.BLUE, withN.getPixel(withN.getWidth() / 2, withN.getHeight() / 2));
		// The plain image is copied to ARGB_8888 so that two bitmaps of the same config are
		// compared pixel by pixel; a difference means letters were drawn.
		assertFalse(withN.sameAs(plain.copy(Bitmap.Config.ARGB_8888, false)));
		Bitmap withX = background("X");
		assertFalse(withX.sameAs(withN));
		// "Xyz" draws exactly what "X" does, and the stored value is rewritten to "X".
		assertTrue(background("Xyz").sameAs(withX));
		assertEquals("X", Phone.stored().getString("pref_norte", ""));
	}

	/**
	 * Picks a language in the settings, which then start a new settings activity in that language,
	 * checked by one title. The compass finishes on the result and starts itself again. The old
	 * activity is destroyed, and the restart intent builds the new one.
	 */
	static ActivityController<Compass> switchLanguage(ActivityController<Compass> controller, String language, String sensorTitle) {
		SettingsFragment settings = openSettings(controller);
		list(settings, R.string.preferenciaIdioma).setValue(language);
		SettingsFragment again = showSettings(shadowOf(settings.getActivity()).getNextStartedActivity());
		assertEquals(sensorTitle, again.findPreference(again.getString(R.string.preferenciaTipoSensor)).getTitle());
		backToCompass(controller);
		assertTrue(controller.get().isFinishing());
		Intent restart = shadowOf(controller.get()).getNextStartedActivity();
		controller.pause().stop().destroy();
		return Robolectric.buildActivity(Compass.class, restart).setup();
	}

	@Test
	public void choosingAnotherLanguageReopensSettingsAndRestartsTheCompassInIt() {
		ActivityController<Compass> controller = switchLanguage(Phone.start(), "es", "Tipo de sensor");
		Compass spanish = controller.get();
		shadowOf(spanish).clickMenuItem(R.id.ayuda);
		assertEquals("Instrucciones", CompassTest.text(spanish, R.id.tvCabecera));

		Compass english = switchLanguage(controller, "en", "Sensor type").get();
		shadowOf(english).clickMenuItem(R.id.ayuda);
		assertEquals("Instructions", CompassTest.text(english, R.id.tvCabecera));
	}

	@Test
	public void storedStateIsSavedAndReadBackAtTheNextStart() {
		Phone.stored().edit().putString("pref_este", "East").putString("pref_bloquear_tipo_sensor", "true").commit();
		ActivityController<Compass> first = Phone.start();
		// On the first start the session count becomes 1 and a date is stored.
		assertEquals("1", Phone.stored().getString("pref_contador_sesiones", ""));
		String date = Phone.stored().getString("pref_fecha_descarga", "0");
		assertTrue(Long.parseLong(date) > 0);
		// "East" was cut to its first letter and stored back.
		assertEquals("E", Phone.stored().getString("pref_este", ""));
		// A stored lock disables the sensor type choice.
		assertFalse(list(openSettings(first), R.string.preferenciaTipoSensor).isEnabled());
		first.stop().destroy();

		Phone.start();
		assertEquals("2", Phone.stored().getString("pref_contador_sesiones", ""));
		// The date is written once and kept, the count rises to 2, and the lock stays set.
		assertEquals(date, Phone.stored().getString("pref_fecha_descarga", ""));
		assertEquals("0", Phone.stored().getString("pref_numero_version", ""));
		assertEquals("true", Phone.stored().getString("pref_bloquear_tipo_sensor", ""));
	}
}
