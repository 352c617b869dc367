/*
 * Copies the latest accelerometer, magnetometer, gyroscope and rotation-vector readings into the
 * shared GameContext arrays, remapping axes by the context's displayRotation.
 */
package app.launcher;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public final class SensorListener implements SensorEventListener {
	public final GameContext host;

	public SensorListener(GameContext context) { this.host = context; }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		GameContext context = this.host;
		// Outside rotation 2 the X/Y axes are swapped to match the screen.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (context.displayRotation == 2) {
				// The copy length comes from the target array, so events must carry at least that
				// many values.
				System.arraycopy(event.values, 0, context.accelerometer, 0, context.accelerometer.length);
			} else {
				// For values (1, 2, 3) this stores (2, -1, 3): the old Y becomes X, and the
				// negated old X becomes Y.
				context.accelerometer[0] = event.values[1];
				context.accelerometer[1] = -event.values[0];
				context.accelerometer[2] = event.values[2];
			}
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// Magnetic readings are stored unchanged whatever the rotation.
			System.arraycopy(event.values, 0, context.magneticField, 0, context.magneticField.length);
		}
		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
			if (context.displayRotation == 2) {
				System.arraycopy(event.values, 0, context.gyroscope, 0, context.gyroscope.length);
			} else {
				context.gyroscope[0] = event.values[1];
				context.gyroscope[1] = -event.values[0];
				context.gyroscope[2] = event.values[2];
			}
		}
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			if (context.displayRotation == 2) {
				System.arraycopy(event.values, 0, context.rotationVector, 0, context.rotationVector.length);
			} else {
				context.rotationVector[0] = event.values[1];
				context.rotationVector[1] = -event.values[0];
				context.rotationVector[2] = event.values[2];
			}
		}
	}
}
