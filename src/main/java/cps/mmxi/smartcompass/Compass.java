/*
 * Shows a compass whose dial and background image turn with the heading worked out from a gravity
 * or accelerometer vector and a magnetic field vector, along with the heading in degrees, the
 * field strength, accuracy labels, a banner ad and an in-app notice panel. The listener objects
 * built in onCreate each get a reference to this activity, and the package-visible vector,
 * accuracy and location fields are the state they can share with it. Language preferences are
 * applied before the layout is inflated. The remaining preferences are read only after the views
 * are found, because reading them also sets the dial and background images. Sensors and GPS are
 * registered in onResume and released in onPause, which also saves the counters and the sensor
 * choice.
 */
package cps.mmxi.smartcompass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

public class Compass extends Activity {
	
	/**
	 * Sensor type that activeSensor was last resolved for; onCreate sets it one above sensorType
	 * so the first onResume always calls updateSensorType.
	 */
	private int lastSensorType;
	private int compassStyle;
	private int backgroundStyle;
	private boolean showCardinalPoints;
	private boolean mode3D;
	private int sensorType;
	private int unitsPreference;	
	/**
	 * Screen rotation correction in degrees; updateCompassRotation has branches for 90, 180 and
	 * 270, and any other value takes the default branch.
	 */
	private int rotationCorrection;
	private int downloadVersionNumber;
	private long downloadDate;
	private String downloadVersionName;
	
	private Sensor magnetometer;	
	/**
	 * Gravity or accelerometer sensor chosen by updateSensorType and registered with
	 * accelerometerListener.
	 */
	public static Sensor activeSensor;	
	private SensorManager sensorManager;
	private LocationManager locationManager;	
	private SensorEventListener accelerometerListener;
	private SensorEventListener magnetometerListener;
	private LocationListener locationListener;
	
	private Button bCancelar;
	private Button bAceptar;
	private ImageView ivCalibrado;
	private ImageView ivCompass;	
	private ImageView ivFondo;
	LinearLayout llAviso;
	private TextView tvCabeceraAviso;
	TextView tvContenidoAviso;
	TextView tvPrecisionGPS;
	private TextView tvPrecisionGravedad;
	private TextView tvPrecisionMagnetica;
	private TextView tvCampoMagnetico;
	private TextView tvRumbo;
	TextView tvAltitud;
	TextView tvLatitud;
	TextView tvLongitud;
	private ColorStateList coloresTexto;
	private LinearLayout llBanner;
	private AdView adview;
	private String currentLanguage; 
	private String savedLanguage;
	public static Boolean sensorReady = false;
	private final int MODO_NORTE = 0;
	private final int MODO_UNO = 1;
	/**
	 * Number of consecutive failed rotation-matrix computations that triggers the switch from the
	 * gravity sensor to the accelerometer.
	 */
	private final int FAILURE_LIMIT = 40;
	private final double FEET_PER_METER = 3.2808;
	private final int TYPE_ACCELEROMETER = Sensor.TYPE_ACCELEROMETER;
	private final int TYPE_TWO = 2;
	private final String SPACE = " ";
	private final String NEWLINE = "\n";
	Boolean updatingAccelerometer = false;
	Boolean updatingMagnetometer = false;
	/**
	 * Reset to false in onCreate; the first qualifying back press sets it and shows the rating
	 * request, and the next back press leaves.
	 */
	public Boolean votePrompted;
	/**
	 * Stores the last showAdvice target; the calls here pass 1 for plain notices and 2 for the
	 * rating request.
	 */
	int dialogAction;
	boolean alreadyVoted;
	int sessionCount;
	/**
	 * The rating request is offered only once sessionCount is greater than this, which defaults to
	 * 8.
	 */
	int voteSessionLimit;
	int coordinateFormat;
	/**
	 * Multiplier 1.0 for metres or FEET_PER_METER for feet, paired with unitLabel, both chosen
	 * from unitsPreference.
	 */
	Double unitFactor;
	String unitLabel;
	String northLetter;
	String southLetter;
	String eastLetter;
	String westLetter;
	/**
	 * Azimuth, pitch and roll in radians, filled by SensorManager.getOrientation from the 3x3
	 * rotation matrix held in rotacion.
	 */
	private float[] orientacion;
	private float[] rotacion;
	private float[] inclinacion;
	/**
	 * A negative z component is taken to mean the screen faces down, which flips or mirrors the
	 * dial in updateCompassRotation.
	 */
	float[] vectorGravedad;
	float[] vectorCampoGeomagnetico;	
	double campoMagnetico;
	float magneticX;
	float magneticY;
	float magneticZ;
	int precisionGravedad;
	int precisionMagnetica;
	float precisionGPS;
	double latitud;
	double longitud;
	double altitud;
	Boolean gpsAvailable = false;
	/**
	 * Set and saved as true when the activity falls back from gravity to the accelerometer after
	 * repeated failures.
	 */
	private Boolean lockSensorType;
	/**
	 * Consecutive failures of getRotationMatrix; a success resets it, and so does each onResume.
	 */
	private int fallos;
	/**
	 * Guard that keeps updateCompassRotation from re-entering; both the success and the failure
	 * branch clear it again.
	 */
	private Boolean actualizando = false;
	
	/**
	 * Both accuracies start as unreliable, so the indicators show the null-accuracy texts until a
	 * real accuracy is stored.
	 */
	public Compass() {
		orientacion = new float[] {0,0,0};
		rotacion = new float[] {0,0,0,0,0,0,0,0,0};
		inclinacion = new float[] {0,0,0,0,0,0,0,0,0};
		vectorGravedad = new float[] {0,0,0};
		vectorCampoGeomagnetico = new float[] {0,0,0};				
		precisionMagnetica = SensorManager.SENSOR_STATUS_UNRELIABLE;
		precisionGravedad = SensorManager.SENSOR_STATUS_UNRELIABLE;
		precisionGPS = 0;
		campoMagnetico = 0;
	}
	
	/**
	 * A zero textoCancelar hides the cancel button, and a zero textoAceptar falls back to the OK
	 * text. New text is appended to whatever the panel already holds, so two notices raised
	 * together, such as GPS off and the gravity sensor error, show one after the other.
	 */
	final void showAdvice(int cabecera, int texto, int textoCancelar, int textoAceptar, int dialogobjetivo) {
		dialogAction = dialogobjetivo;
		if (textoCancelar != 0) {
			bCancelar.setText(textoCancelar);
			bCancelar.setVisibility(View.VISIBLE);
		}
		else bCancelar.setVisibility(View.GONE);		
		if (textoAceptar != 0) bAceptar.setText(textoAceptar);
		else bAceptar.setText(R.string.textoOk);
		tvCabeceraAviso.setText(cabecera);				
		String contenido = tvContenidoAviso.getText().toString();
		// A blank line separates an earlier notice from the new one; an empty panel gets the text
		// with no leading break.
		if (!contenido.equals("")) contenido += NEWLINE + NEWLINE;
		contenido += getString(texto);		
		tvContenidoAviso.setText(contenido);
		llAviso.setVisibility(View.VISIBLE);
	}	
	
	final void showToast(int texto) {
		Toast.makeText(this, texto, Toast.LENGTH_SHORT).show();
	}
	
	final void neverShowVoteSuggestion() {
		alreadyVoted = true;
	}
	
	/**
	 * With false only the language is applied, which is safe before setContentView; with true
	 * every other preference is read and the dial and background images are set, so the views must
	 * already be found.
	 */
	private void loadPreferences(Boolean cargandoCompass) {
		// Every value is stored as a string and parsed here, so a stored value that is not a
		// number makes Integer.parseInt or Long.parseLong throw NumberFormatException.
		SharedPreferences preferencias = getSharedPreferences("preferencias", Context.MODE_PRIVATE);			
		currentLanguage = preferencias.getString(getString(R.string.preferenciaIdioma), getString(R.string.codigoDeIdioma));		
		// Sets both the default Locale and the base context configuration, so strings and layouts
		// loaded afterwards use the chosen language.
		Configuration configuracion = new Configuration();
		Locale locale = new Locale(currentLanguage);
		Locale.setDefault(locale);
		configuracion.locale = locale;
		getBaseContext().getResources().updateConfiguration(configuracion, getBaseContext().getResources().getDisplayMetrics());
		if (cargandoCompass) {
			downloadDate = Long.parseLong(preferencias.getString("pref_fecha_descarga", "0"));
			// A stored zero means no date has been kept yet; the current time in milliseconds is
			// used instead and savePreferences writes it back, so later runs keep it.
			if (downloadDate == 0) {
				downloadDate = Calendar.getInstance().getTime().getTime();
			}
			downloadVersionNumber = Integer.parseInt(preferencias.getString("pref_numero_version", "0"));
			downloadVersionName = preferencias.getString("pref_nombre_version", "0");
			alreadyVoted = Boolean.parseBoolean(preferencias.getString("pref_esta_votado", "false"));
			sessionCount = Integer.parseInt(preferencias.getString("pref_contador_sesiones", "0"));
			voteSessionLimit = Integer.parseInt(preferencias.getString("pref_limite_contador_votacion", "8"));
			sensorType = Integer.parseInt(preferencias.getString(getString(R.string.preferenciaTipoSensor), "0"));
			lockSensorType = Boolean.parseBoolean(preferencias.getString(getString(R.string.preferenciaBloquearTipoSensor), "false"));			
			coordinateFormat = Integer.parseInt(preferencias.getString(getString(R.string.preferenciaFormatoCoordenadas), "0"));
			rotationCorrection = Integer.parseInt(preferencias.getString(getString(R.string.preferenciaCorreccionRotacion), "0"));
			unitsPreference = Integer.parseInt(preferencias.getString(getString(R.string.preferenciaUnidades), "0"));
			// Only the value 1 selects feet; any other value gives metres.
			switch (unitsPreference) {
				case 1: {
					unitFactor = FEET_PER_METER;
					unitLabel = getString(R.string.textoUnidadesPies);
					} break;
				default: {
					unitFactor = 1.0;
					unitLabel = getString(R.string.textoUnidadesMetros);
					} break;
			}
			compassStyle = Integer.parseInt(preferencias.getString(getString(R.string.preferenciaTipoBrujula), "0"));
			int imagenBrujula;
			// Styles 1 to 7 pick an alternative dial; 0 or any unknown value gives the plain
			// compass image.
			switch (compassStyle) {
				case 1: imagenBrujula = R.drawable.rosa1; break;
				case 2: imagenBrujula = R.drawable.rosa2; break;
				case 3: imagenBrujula = R.drawable.avion1; break;
				case 4: imagenBrujula = R.drawable.avion2; break;
				case 5: imagenBrujula = R.drawable.dedo; break;
				case 6: imagenBrujula = R.drawable.flecha; break;
				case 7: imagenBrujula = R.drawable.helicoptero; break;
				default: imagenBrujula = R.drawable.brujula; break;
			}
			ivCompass.setImageResource(imagenBrujula);
			// Default background style is 1; values above 6 fall to the multicolour background.
			backgroundStyle = Integer.parseInt(preferencias.getString(getString(R.string.preferenciaTipoFondo), "1"));
			int fondoPlano = 0;
			switch (backgroundStyle) {
				case 0: fondoPlano = R.drawable.fondo_black; break;
				case 1: fondoPlano = R.drawable.fondo_b; break;
				case 2: fondoPlano = R.drawable.fondo_g; break;
				case 3: fondoPlano = R.drawable.fondo_gb; break;
				case 4: fondoPlano = R.drawable.fondo_r; break;
				case 5: fondoPlano = R.drawable.fondo_rb; break;
				case 6: fondoPlano = R.drawable.fondo_rg; break;
				default: fondoPlano = R.drawable.fondo_rgb; break;
			}
			northLetter = preferencias.getString(getString(R.string.preferenciaNorte), getString(R.string.valorPreferenciaNorte));
			southLetter = preferencias.getString(getString(R.string.preferenciaSur), getString(R.string.valorPreferenciaSur));
			eastLetter = preferencias.getString(getString(R.string.preferenciaEste), getString(R.string.valorPreferenciaEste));
			westLetter = preferencias.getString(getString(R.string.preferenciaOeste), getString(R.string.valorPreferenciaOeste));
			// Each cardinal letter is cut to its first character; an empty string stays empty.
			if (northLetter.length() > 1) northLetter = northLetter.substring(0, 1);
			if (southLetter.length() > 1) southLetter = southLetter.substring(0, 1);
			if (eastLetter.length() > 1) eastLetter = eastLetter.substring(0, 1);
			if (westLetter.length() > 1) westLetter = westLetter.substring(0, 1);
			showCardinalPoints = preferencias.getBoolean(getString(R.string.preferenciaPuntosCardinales), true);
			if (showCardinalPoints) {
				int imagen = 0;				
				int textColor = 0;
				// Same background mapping as above, with white letters on styles 0, 1, 2 and 4 and
				// black letters on the rest.
				switch (backgroundStyle) {
					case 0: imagen = R.drawable.fondo_black; textColor = Color.WHITE; break;
					case 1: imagen = R.drawable.fondo_b; textColor = Color.WHITE; break;
					case 2: imagen = R.drawable.fondo_g; textColor = Color.WHITE; break;
					case 3: imagen = R.drawable.fondo_gb; textColor = Color.BLACK; break;
					case 4: imagen = R.drawable.fondo_r; textColor = Color.WHITE; break;
					case 5: imagen = R.drawable.fondo_rb; textColor = Color.BLACK; break;
					case 6: imagen = R.drawable.fondo_rg; textColor = Color.BLACK; break;
					default: imagen = R.drawable.fondo_rgb; textColor = Color.BLACK; break;
				}	
				// Draw the cardinal point letters onto a mutable copy of the background
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imagen).copy(Bitmap.Config.ARGB_8888, true);
				int altura = bitmap.getHeight();
				int anchura = bitmap.getWidth();			
				// Letter size scales with image width. For a 600-pixel-wide image, fontSize is 40,
				// so east is drawn at x=560, west at x=15, north and south at x=280, with north's
				// baseline at 40 and south's at height minus 20.
				int fontSize = anchura / 15;
				Canvas canvas = new Canvas(bitmap);
				Paint paint = new Paint();
				paint.setColor(textColor);
				paint.setStrokeWidth(1);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setTextSize(fontSize);				
				canvas.drawText(eastLetter, anchura - fontSize, altura / 2, paint);
				canvas.drawText(westLetter, anchura / 40, altura / 2, paint);
				canvas.drawText(southLetter, (anchura - fontSize) / 2, altura - fontSize / 2, paint);
				canvas.drawText(northLetter, (anchura - fontSize) / 2, fontSize, paint);				
				ivFondo.setImageBitmap(bitmap);
			}
			else ivFondo.setImageResource(fondoPlano);
			mode3D = preferencias.getBoolean(getString(R.string.preferenciaModo3D), true);		
		}	
	}
	
	/**
	 * Type 0 selects the gravity sensor; every other value selects the accelerometer.
	 * getDefaultSensor returns null when the device has no sensor of that type.
	 */
	private void updateSensorType() {
		lastSensorType = sensorType;
		switch (sensorType) {
			case 0: activeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY); break;
			case 1: activeSensor = sensorManager.getDefaultSensor(TYPE_ACCELEROMETER); break;
			default: activeSensor = sensorManager.getDefaultSensor(TYPE_ACCELEROMETER); break;
		}
	}
	
	/**
	 * Writes the session, rating and sensor fields. The four cardinal letters are re-read from the
	 * stored preferences rather than from the fields, trimmed to one character and written back;
	 * commit writes synchronously.
	 */
	final void savePreferences() {
		SharedPreferences preferencias = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
		SharedPreferences.Editor edicion = preferencias.edit();			
		edicion.putString("pref_fecha_descarga", String.valueOf(downloadDate));
		edicion.putString("pref_numero_version", String.valueOf(downloadVersionNumber));
		edicion.putString("pref_nombre_version", String.valueOf(downloadVersionName));
		edicion.putString("pref_esta_votado", String.valueOf(alreadyVoted));		
		edicion.putString("pref_contador_sesiones", String.valueOf(sessionCount));
		edicion.putString("pref_limite_contador_votacion", String.valueOf(voteSessionLimit));			
		edicion.putString(getString(R.string.preferenciaTipoSensor), String.valueOf(sensorType));
		edicion.putString(getString(R.string.preferenciaBloquearTipoSensor), String.valueOf(lockSensorType));
		String norte = preferencias.getString(getString(R.string.preferenciaNorte), getString(R.string.valorPreferenciaNorte));
		if (norte.length() > 1) norte = norte.substring(0, 1);
		edicion.putString(getString(R.string.preferenciaNorte), norte);
		String este = preferencias.getString(getString(R.string.preferenciaEste), getString(R.string.valorPreferenciaEste));
		if (este.length() > 1) este = este.substring(0, 1);
		edicion.putString(getString(R.string.preferenciaEste), este);		
		String sur = preferencias.getString(getString(R.string.preferenciaSur), getString(R.string.valorPreferenciaSur));
		if (sur.length() > 1) sur = sur.substring(0, 1);
		edicion.putString(getString(R.string.preferenciaSur), sur);					
		String oeste = preferencias.getString(getString(R.string.preferenciaOeste), getString(R.string.valorPreferenciaOeste));
		if (oeste.length() > 1) oeste = oeste.substring(0, 1);
		edicion.putString(getString(R.string.preferenciaOeste), oeste);
		edicion.commit();
	}
	
	/**
	 * Stops all sensor and GPS updates before finishing the activity.
	 */
	final void closeApp() {
		sensorManager.unregisterListener(accelerometerListener);
		sensorManager.unregisterListener(magnetometerListener);
		locationManager.removeUpdates(locationListener);
		finish();
	}
	
	final void updatePrecisionIndicators() {
		// Accuracies other than low, medium and high, including unreliable, fall to the default.
		// The calibration image stays visible until magnetic accuracy is high.
		switch (precisionMagnetica) {
			case SensorManager.SENSOR_STATUS_ACCURACY_LOW: tvPrecisionMagnetica.setTextColor(Color.RED); tvPrecisionMagnetica.setText(R.string.textoPrecisionBaja); ivCalibrado.setVisibility(View.VISIBLE); break;
			case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: tvPrecisionMagnetica.setTextColor(Color.YELLOW); tvPrecisionMagnetica.setText(R.string.textoPrecisionMedia); ivCalibrado.setVisibility(View.VISIBLE); break;
			case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: tvPrecisionMagnetica.setTextColor(coloresTexto); tvPrecisionMagnetica.setText(R.string.textoPrecisionAlta); ivCalibrado.setVisibility(View.GONE); break;
			default: tvPrecisionMagnetica.setTextColor(Color.RED); tvPrecisionMagnetica.setText(R.string.textoPrecisionNula); ivCalibrado.setVisibility(View.VISIBLE); break;
		}
		// Unlike the magnetic indicator, an unknown or unreliable gravity accuracy keeps the
		// normal text colour.
		switch (precisionGravedad) {
			case SensorManager.SENSOR_STATUS_ACCURACY_LOW: tvPrecisionGravedad.setTextColor(Color.RED); tvPrecisionGravedad.setText(R.string.textoPrecisionBajaGravedad); break;
			case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM: tvPrecisionGravedad.setTextColor(Color.YELLOW); tvPrecisionGravedad.setText(R.string.textoPrecisionMediaGravedad); break;
			case SensorManager.SENSOR_STATUS_ACCURACY_HIGH: tvPrecisionGravedad.setTextColor(coloresTexto); tvPrecisionGravedad.setText(R.string.textoPrecisionAlta); break;
			default: tvPrecisionGravedad.setTextColor(coloresTexto); tvPrecisionGravedad.setText(R.string.textoPrecisionNulaGravedad); break;
		}
	}
	
	/**
	 * Azimuth in radians is turned into degrees and negated, so the dial turns against the
	 * heading. For example, an azimuth of π/2 gives angulo -90; normalising gives 270, and 360-270
	 * displays 090º. The rotation correction adds 90, 180 or -90 and swaps or negates the tilt
	 * angles to match the screen orientation.
	 */
	final void updateCompassRotation() {
		if (!actualizando) {
			actualizando = true;
			// getRotationMatrix returns false when the gravity vector is too weak to use, which
			// includes the all-zero starting vectors, so early calls land in the failure branch.
			if (SensorManager.getRotationMatrix(rotacion, inclinacion, vectorGravedad, vectorCampoGeomagnetico)) {
				fallos = 0;
				float angulo = 0;
				float anguloX = 0;
				float anguloZ = 0;
				SensorManager.getOrientation(rotacion, orientacion);
				switch (rotationCorrection) {
					case 90: { angulo = (float)(-orientacion[0] / Math.PI * 180) + 90; anguloZ = (float)(-orientacion[1] / Math.PI * 180); anguloX = (float)(orientacion[2] / Math.PI * 180); } break;
					case 180: { angulo = (float)(-orientacion[0] / Math.PI * 180) + 180; anguloX = (float)(orientacion[1] / Math.PI * 180); anguloZ = (float)(orientacion[2] / Math.PI * 180); } break;
					case 270: { angulo = (float)(-orientacion[0] / Math.PI * 180) - 90; anguloZ = (float)(orientacion[1] / Math.PI * 180); anguloX = (float)(-orientacion[2] / Math.PI * 180); } break;
					default: { angulo = (float)(-orientacion[0] / Math.PI * 180); anguloX = (float)(-orientacion[1] / Math.PI * 180); anguloZ = (float)(-orientacion[2] / Math.PI * 180); } break;
				}
				updatePrecisionIndicators();
				tvCampoMagnetico.setText(String.format("%.2f \u03bcT", campoMagnetico));
				// In 3D mode pitch and roll tilt both images; in flat mode the tilt is cleared
				// and, when the screen faces down, only the heading is mirrored.
				if (mode3D) {
					// Device facing down: turn the dial around
					if (vectorGravedad[2] < 0) {
						angulo += 180;
						anguloX = 180 - anguloX;
						anguloZ = 180 - anguloZ;
					}
					ivCompass.setRotationX(anguloX);
					ivCompass.setRotationY(anguloZ);
					ivFondo.setRotationX(anguloX);
					ivFondo.setRotationY(anguloZ);							
				} else {
					if (vectorGravedad[2] < 0) angulo = -angulo;
					ivCompass.setRotationX(0);
					ivCompass.setRotationY(0);
					ivFondo.setRotationX(0);
					ivFondo.setRotationY(0);
				}
				ivCompass.setRotation(angulo);
				ivFondo.setRotation(angulo);
				// The cast truncates toward zero, the loops bring the value into 1..360, and
				// subtracting from 360 gives 0..359. For example, angulo 0 becomes 360 and then 0,
				// shown as 000º.
				int angulonormalizado = (int)angulo;
				while(angulonormalizado <= 0) angulonormalizado += 360;
				while(angulonormalizado > 360) angulonormalizado -= 360;
				angulonormalizado = 360 - angulonormalizado;
				tvRumbo.setText(String.format("%03dº", angulonormalizado));	
				actualizando = false;
			} else {
				// Gravity sensor keeps failing: fall back to the accelerometer
				if (++fallos >= FAILURE_LIMIT && sensorType == 0) {
					showAdvice(R.string.textoCabeceraAviso, R.string.textoErrorSensorGravedad, 0, 0, 1);
					sensorManager.unregisterListener(accelerometerListener);									
					sensorType = 1;
					lastSensorType = sensorType;
					updateSensorType();
					lockSensorType = true;
					sensorManager.registerListener(accelerometerListener, activeSensor, SensorManager.SENSOR_DELAY_GAME);
					savePreferences();
				}
				actualizando = false;
			}
		}		
	}	

	/**
	 * Only the language is re-applied here. If it changed from the one the layout was built with,
	 * the activity starts a fresh copy of itself and finishes so every string reloads. Other
	 * preference changes are picked up by loadPreferences(true) in onResume.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		loadPreferences(false);
		if (!currentLanguage.equals(savedLanguage)) {
			startActivity(new Intent().setClass(getBaseContext(), Compass.class));
			finish();
		}
	}
	
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	@Override
    protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The locale must be set before setContentView so the inflated layout uses the chosen
		// language; savedLanguage records it for the comparison in onActivityResult.
		loadPreferences(false);
		savedLanguage = currentLanguage;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_compass);
		llBanner = (LinearLayout)findViewById(R.id.llBanner);
		adview = new AdView(this);
		adview.setAdUnitId(AD_UNIT_ID);
		adview.setAdSize(AdSize.SMART_BANNER);
		llBanner.addView(adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		adview.loadAd(adRequest);
		tvPrecisionGPS = (TextView)findViewById(R.id.tvPrecisionGPS);
		tvPrecisionGravedad = (TextView)findViewById(R.id.tvPrecisionGravedad);
		tvPrecisionMagnetica = (TextView)findViewById(R.id.tvPrecisionMagnetico);
		// Keeps the layout's default text colours so high or unknown accuracy can restore them
		// after red or yellow.
		coloresTexto = tvPrecisionMagnetica.getTextColors();
		tvCampoMagnetico = (TextView)findViewById(R.id.tvCampoMagnetico);
		tvRumbo = (TextView)findViewById(R.id.tvRumbo);
		tvAltitud = (TextView)findViewById(R.id.tvAltitud);
		tvLatitud = (TextView)findViewById(R.id.tvLatitud);
		tvLongitud = (TextView)findViewById(R.id.tvLongitud);
		ivCompass = (ImageView)findViewById(R.id.ivBrujula);
		ivFondo = (ImageView)findViewById(R.id.ivFondo);
		ivCalibrado = (ImageView)findViewById(R.id.ivCalibrado);
		llAviso = (LinearLayout)findViewById(R.id.llBaseAviso);
		tvCabeceraAviso = (TextView)findViewById(R.id.tvCabecera);
		tvContenidoAviso = (TextView)findViewById(R.id.tvContenido);		
		bCancelar = (Button)findViewById(R.id.bCancelar);
		bCancelar.setOnClickListener(new RateLaterListener(this));
		bAceptar = (Button)findViewById(R.id.bAceptar);
		bAceptar.setOnClickListener(new RateAppListener(this));		
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometerListener = new AccelerometerListener(this);
		magnetometerListener = new MagnetometerListener(this);
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationListener = new GpsListener(this);		
		// Needs ivCompass and ivFondo, so it comes after the views are looked up.
		loadPreferences(true);
		lastSensorType = sensorType + 1;
		// Each creation counts as one session, and the count is saved immediately; the rating
		// prompt in onKeyDown compares it with voteSessionLimit.
		sessionCount++;
		savePreferences();
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) showAdvice(R.string.textoCabeceraAviso, R.string.textoGPSNoActivado, 0, 0, 1);		 
		votePrompted  = false;
	}
	
	/**
	 * Releases the banner's AdView along with the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		adview.destroy();
	}
	
	/**
	 * Once more sessions than voteSessionLimit have passed without a vote, the first back press
	 * shows the rating request and is consumed by returning true. For example, with the limit at
	 * 8, session 9 prompts first, and a second back press stops GPS updates and leaves normally.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !alreadyVoted && sessionCount > voteSessionLimit) {
			if (votePrompted) {
				locationManager.removeUpdates(locationListener);
				return super.onKeyDown(keyCode, keyEvent);
			} else {
				votePrompted = true;
				showAdvice(R.string.textoCabeceraVotacion, R.string.textoSolicitudVotacion, R.string.textoMasTarde, R.string.textoOk, 2);
			}
			return true;
		}
		else return super.onKeyDown(keyCode, keyEvent);
	}

	/**
	 * The settings screen is started for a result, so onActivityResult can apply a language change
	 * when it returns; unknown items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.configuracion:
				startActivityForResult(new Intent().setClass(getBaseContext(), Preferencias.class), 1);
				break;
			case R.id.ayuda: {
				showAdvice(R.string.textoCabeceraInstrucciones, R.string.textoAyuda, 0, R.string.textoOk, 1);
				} break;
			case R.id.votar: {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cps.mmxi.smartcompass"));
				startActivity(intent);								
				} break;
			case R.id.compartir: {				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String mensaje = getText(R.string.textoEnviar) + SPACE + getText(R.string.app_name);
				intent.putExtra(Intent.EXTRA_SUBJECT, mensaje);
				mensaje += NEWLINE + "http://market.android.com/details?id=cps.mmxi.smartcompass";
				intent.putExtra(Intent.EXTRA_TEXT, mensaje);
				startActivity(Intent.createChooser(intent, getText(R.string.textoCompartirUsando))); 
				} break;
			case R.id.more_apps:
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:Example Studio")));
				break;
			case R.id.twitter:
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/intent/user?screen_name=ExampleStudio")));
				break;
			case R.id.salir:
				closeApp();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Sensors and GPS are released while the activity is not in front, and counters and sensor
	 * choice are persisted.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		adview.pause();
		sensorManager.unregisterListener(accelerometerListener);
		sensorManager.unregisterListener(magnetometerListener);
		locationManager.removeUpdates(locationListener);
		savePreferences();
	}
	
	/**
	 * The menu is cleared and inflated again each time it is prepared, so its items are loaded
	 * from the current resources.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.menucompass, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		adview.resume();
		// Reloads every preference so changes made in the settings screen take effect on return.
		loadPreferences(true);
		// The sensor is re-resolved only when the stored type differs from the one last used;
		// registration with the current activeSensor follows in either case.
		if (sensorType != lastSensorType) updateSensorType();
		sensorManager.registerListener(accelerometerListener, activeSensor, SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(magnetometerListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		// Each resume starts the failure count afresh, so the fallback needs FAILURE_LIMIT
		// consecutive failures within one visible period.
		fallos = 0;
	}
}
