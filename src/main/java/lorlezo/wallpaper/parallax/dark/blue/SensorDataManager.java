/*
 * Forwards accelerometer X/Y changes to MyWallpaperService.AccelerometerOffset when either exceeds
 * MinAntiShockThreshold, filtering out small jitter.
 */
package lorlezo.wallpaper.parallax.dark.blue;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class SensorDataManager implements SensorEventListener {
	public static float MinAntiShockThreshold=0.5f;
	float lastX;
	float lastY;
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float X=lastX-event.values[0];
		float Y=lastY-event.values[1];
		// The baseline updates only when forwarding, so slow drift accumulates until it crosses
		// the threshold.
		if (Math.abs(X)>MinAntiShockThreshold || Math.abs(Y)>MinAntiShockThreshold ){
			MyWallpaperService.AccelerometerOffset(X, Y);
			lastX=event.values[0];
			lastY=event.values[1];
		}
	}

}
