/*
 * Copies each accelerometer reading into the compass's shared gravity vector and accuracy field,
 * then asks the compass to recompute its rotation. Accuracy changes go straight to the compass and
 * refresh its precision indicators.
 */
package cps.mmxi.smartcompass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class AccelerometerListener implements SensorEventListener {
	final Compass compass;
	AccelerometerListener(Compass compass) {
		this.compass = compass;
	}
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy){
    	compass.precisionGravedad=accuracy;
    	compass.updatePrecisionIndicators();
    }
	@Override
	public final void	onSensorChanged(SensorEvent event){
		// Events arriving mid-copy are dropped so vectorGravedad never mixes two readings.
		if(!compass.updatingAccelerometer){
			compass.updatingAccelerometer=true;
			compass.vectorGravedad[0]=event.values[0];
			compass.vectorGravedad[1]=event.values[1];
			compass.vectorGravedad[2]=event.values[2];
			compass.precisionGravedad=event.accuracy;
			compass.updatingAccelerometer=false;
			// This runs after the flag is cleared, so the gravity copy is complete before the
			// rotation update starts.
			compass.updateCompassRotation();
		}
	}
}
