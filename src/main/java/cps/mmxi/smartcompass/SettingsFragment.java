/*
 * Shows the preference screen backed by the private "preferencias" file and keeps each entry's
 * summary showing its current value. onCreate loads the XML screen, fills the summaries and builds
 * a LanguageChangeListener. The listener is registered in onResume and removed in onPause, so
 * changes reach it only while the fragment is active. It calls back into updateSummaries after
 * each change.
 */
package cps.mmxi.smartcompass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public final class SettingsFragment extends PreferenceFragment{
	/**
	 * Kept in a field because the shared-preferences store holds registered listeners only by weak
	 * reference.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	PreferenceManager preferenceManager;

	/**
	 * Each lookup is cast to ListPreference or EditTextPreference. The XML screen must therefore
	 * declare every one of these keys with exactly that type.
	 */
	final void updateSummaries(){
		Preference pLangPreference = findPreference(getText(R.string.preferenciaIdioma));
		pLangPreference.setSummary(((ListPreference) pLangPreference).getEntry());
		
		Preference compassTypePreference = findPreference(getText(R.string.preferenciaTipoBrujula));
		compassTypePreference.setSummary(((ListPreference) compassTypePreference).getEntry());

		Preference backgroundTypePreference = findPreference(getText(R.string.preferenciaTipoFondo));
		backgroundTypePreference.setSummary(((ListPreference) backgroundTypePreference).getEntry());
		
		Preference sensorTypePreference = findPreference(getText(R.string.preferenciaTipoSensor));
		sensorTypePreference.setSummary(((ListPreference) sensorTypePreference).getEntry());

		// The lock flag is stored as text. Anything other than "true", ignoring case, parses as
		// false and leaves the sensor choice editable.
		Boolean isSensorTypeLocked = Boolean.parseBoolean(preferenceManager.getSharedPreferences().getString(getString(R.string.preferenciaBloquearTipoSensor),"false"));
		sensorTypePreference.setEnabled(!isSensorTypeLocked);

		Preference coordinateFormatPreference = findPreference(getText(R.string.preferenciaFormatoCoordenadas));
		coordinateFormatPreference.setSummary(((ListPreference) coordinateFormatPreference).getEntry());

		Preference rotationCorrectionPreference = findPreference(getText(R.string.preferenciaCorreccionRotacion));
		rotationCorrectionPreference.setSummary(((ListPreference) rotationCorrectionPreference).getEntry());

		Preference measuringUnitsPreference = findPreference(getText(R.string.preferenciaUnidades));
		measuringUnitsPreference.setSummary(((ListPreference) measuringUnitsPreference).getEntry());

		Preference northPreference = findPreference(getText(R.string.preferenciaNorte));
		// Only the first character is shown, e.g. "North" gives "N". The same cut is repeated
		// below for east, south and west.
		String northStr=((EditTextPreference) northPreference).getText();
		if(northStr.length()>1){
			northStr=northStr.substring(0,1);
        }
		northPreference.setSummary(northStr);

		Preference eastPreference = findPreference(getText(R.string.preferenciaEste));
		String eastStr=((EditTextPreference) eastPreference).getText();
		if(eastStr.length()>1){
			eastStr=eastStr.substring(0,1);
        }
		eastPreference.setSummary(eastStr);

		Preference southPreference = findPreference(getText(R.string.preferenciaSur));
		String southStr=((EditTextPreference) southPreference).getText();
		if(southStr.length()>1){
			southStr=southStr.substring(0,1);
        }
		southPreference.setSummary(southStr);

		Preference westPreference = findPreference(getText(R.string.preferenciaOeste));
		String westStr=((EditTextPreference) westPreference).getText();
		if(westStr.length()>1){
			westStr=westStr.substring(0,1);
        }
		westPreference.setSummary(westStr);

	}
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = getPreferenceManager();
        // Name and mode must be set before addPreferencesFromResource, so the screen reads and
        // writes this file rather than the default one.
        preferenceManager.setSharedPreferencesName("preferencias");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.preferencias);
        updateSummaries();
        prefListener = new LanguageChangeListener(this);
	}
	@Override
	public final void onPause(){
		super.onPause();
		preferenceManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
	}
	@Override
	public final void onResume(){
		super.onResume();
		preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
	}

}
