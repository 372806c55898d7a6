/*
 * Receives location updates, keeps latitude, longitude and altitude, and writes them with the
 * accuracy into the compass's text views, scaled by the compass's unit factor and label.
 * Coordinates are formatted by two bits of compass.coordinateFormat: bit 1 adds a hemisphere
 * letter and drops the sign, and bit 0 picks degrees-minutes-seconds over six-decimal degrees. The
 * provider enable, disable and status callbacks set compass.gpsAvailable; disabling also shows a
 * toast and resets the four views.
 */
package cps.mmxi.smartcompass;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

public final class GpsListener implements LocationListener{
	final Compass compass;
	double altitude;
	double latitude;
	double longitude;
	/**
	 * Guard flag: a location that arrives while the previous one is still being written is
	 * ignored.
	 */
	private Boolean updating;
	String text;
	public GpsListener(Compass compass) {
		this.compass = compass;
		text="";
		updating=false;
	}
	/**
	 * coordType 0 means latitude and uses the N/S letters; any other value means longitude and
	 * uses E/W. E.g. format 3 with longitude -3.25 gives the west letter, a space, then 3° 15'
	 * 0.00".
	 */
	private String formatCoordinate(double coord,int coordType){
		String hemisphereLetters = "";
		if((compass.coordinateFormat & 2) == 2) {			
			if (coordType == 0) {
				if(coord < 0.0) {
					coord = -coord;
					hemisphereLetters = compass.southLetter;
				}else{
					hemisphereLetters = compass.northLetter;
				}						
			}else{
				if(coord < 0.0) {
					coord = -coord;
					hemisphereLetters = compass.westLetter;
				}else{
					hemisphereLetters = compass.eastLetter;
				}						
			}
			hemisphereLetters = hemisphereLetters+" ";
		}
		if((compass.coordinateFormat & 1) == 0) {
			return hemisphereLetters+String.format("%.6f",coord);
		}else{
			// E.g. 40.5125 gives 40° 30' 45.00". Minutes and seconds are made positive, and the
			// sign stands before the degrees, also when they are 0 (-0.5 gives -0° 30' 0.00").
			int degrees = (int)coord;
			double fMinutes = Math.abs((coord - degrees)*60);
			int minutes = (int)fMinutes;
			double seconds = (fMinutes - minutes)*60;
			return hemisphereLetters+String.format("%s%d" + "\u00B0" + " %01d" + "\'" + " %01.2f\"", coord < 0 ? "-" : "", Math.abs(degrees), minutes, seconds);
		}
	}	
	@Override
	public final void onLocationChanged(Location loc) {
		if (!updating) {
			updating=true;
			this.latitude = loc.getLatitude();
			this.longitude = loc.getLongitude();
			this.altitude = loc.getAltitude();
			compass.precisionGPS = loc.getAccuracy();
	    	compass.tvLatitud.setText(formatCoordinate(latitude,0));
	    	compass.tvLongitud.setText(formatCoordinate(longitude,1));
	    	// Location gives altitude and accuracy in metres; multiplying by unitFactor converts
	    	// them for display, rounded to whole units.
	    	compass.tvAltitud.setText(String.format("%.0f %s",altitude*compass.unitFactor,compass.unitLabel));
	    	compass.tvPrecisionGPS.setText(String.format("%.0f %s",compass.precisionGPS*compass.unitFactor,compass.unitLabel));
			updating=false;
		}
	}
	@Override
	public final void onProviderDisabled(String provider) {
		compass.gpsAvailable=false;
		compass.showToast(R.string.textoGPSDisabled);
		compass.tvLatitud.setText(R.string.textoDatoNulo);
		compass.tvLongitud.setText(R.string.textoDatoNulo);
		compass.tvAltitud.setText(R.string.textoDatoNulo);
		compass.tvPrecisionGPS.setText(R.string.textoDatoNulo);
	}
	@Override
	public final void onProviderEnabled(String provider) {
		compass.gpsAvailable=true;
		compass.showToast(R.string.textoGPSEnabled);
	}
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
        // Only AVAILABLE marks GPS usable; every other status clears the flag.
        switch (status) {
        case LocationProvider.AVAILABLE:
        	compass.gpsAvailable=true;
            break;
        default:
        	compass.gpsAvailable=false;
            break;
        }		
	}
}
