/*
 * Stores each magnetometer reading in the compass: the three axes, the field strength as the
 * vector length sqrt(x²+y²+z²), a copy in vectorCampoGeomagnetico, and the accuracy. It then asks
 * the compass to update its rotation. Accuracy changes are passed on and refresh the precision
 * indicators.
 */
package cps.mmxi.smartcompass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class MagnetometerListener implements SensorEventListener {
	final Compass compass;
	MagnetometerListener(Compass compass) {
		this.compass = compass;
	}
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy){
    	compass.precisionMagnetica=accuracy;
    	compass.updatePrecisionIndicators();
    }
	@Override
	public final void	onSensorChanged(SensorEvent event){
		// Readings arriving mid-copy are skipped, keeping the three axes and vectorCampoGeomagnetico
		// from one event.
		if(!compass.updatingMagnetometer){
			compass.updatingMagnetometer=true;
        	compass.magneticX = event.values[0];
        	compass.magneticY = event.values[1];
        	compass.magneticZ = event.values[2];
        	// E.g. axes 30, 40 and 0 give a strength of 50, in the sensor's microtesla units.
        	compass.campoMagnetico = Math.sqrt(compass.magneticX*compass.magneticX+compass.magneticY*compass.magneticY+compass.magneticZ*compass.magneticZ);
            compass.vectorCampoGeomagnetico[0] = event.values[0];
            compass.vectorCampoGeomagnetico[1] = event.values[1];
            compass.vectorCampoGeomagnetico[2] = event.values[2];
            compass.precisionMagnetica = event.accuracy;
			compass.updatingMagnetometer=false;
			compass.updateCompassRotation();
		}
	}	
}
