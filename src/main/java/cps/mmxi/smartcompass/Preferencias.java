/*
 * Hosts the SettingsFragment and publishes its base context and a self-restart intent in static
 * fields that LanguageChangeListener reads. The activity finishes whenever it is paused, so
 * leaving the screen ends it.
 */
package cps.mmxi.smartcompass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferencias extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)   {
		super.onCreate(savedInstanceState);
		Preferencias.appContext = getBaseContext();
		Preferencias.restartIntent = new Intent().setClass(Preferencias.this, Preferencias.class);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
    static Context appContext;
    static Intent restartIntent;
	@Override
	public void onPause(){
		super.onPause();
		finish();
	}
}
