/*
 * Reacts to every change in the settings store. When the language key changes, it sets the default
 * locale and the app resources to the chosen code, falling back to the codigoDeIdioma string. It
 * then restarts the preferences screen through Preferencias.restartIntent. Every change ends by
 * refreshing the summaries.
 */
package cps.mmxi.smartcompass;

import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

final class LanguageChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final SettingsFragment settingsFragment;
	LanguageChangeListener(SettingsFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		if(key.equals(settingsFragment.getString(R.string.preferenciaIdioma))){
            SharedPreferences prefs = settingsFragment.getPreferenceScreen().getSharedPreferences();
            String defaultLocale = settingsFragment.getString(R.string.codigoDeIdioma);
            String localeCode = prefs.getString(settingsFragment.getString(R.string.preferenciaIdioma), defaultLocale);
            Locale locale = new Locale(localeCode);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            Preferencias.appContext.getResources().updateConfiguration(config,Preferencias.appContext.getResources().getDisplayMetrics());
		    // This relies on Preferencias.onCreate having already set restartIntent and
		    // appContext. The new activity builds its screen again with the updated configuration.
		    settingsFragment.startActivity(Preferencias.restartIntent);
		}
		settingsFragment.updateSummaries();
	}
}
