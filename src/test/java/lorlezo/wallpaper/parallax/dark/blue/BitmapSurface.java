package lorlezo.wallpaper.parallax.dark.blue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The system's part for the wallpaper: creates MyWallpaperService, takes its engine and gives it a
 * surface that draws into {@link #frame}. Robolectric's own Surface has no pixels.
 */
final class BitmapSurface extends Surface {
	final Bitmap frame;
	final WallpaperService.Engine engine;

	BitmapSurface(int width, int height) {
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
		((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface = this;
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** The device's accelerometer, which the engine registers its listener for when shown. */
	static ShadowSensorManager installAccelerometer() {
		ShadowSensorManager sensors = shadowOf(sensorManager());
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return sensors;
	}

	static SensorEvent reading(float x, float y) {
		Sensor accelerometer = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		return SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 9.8f}).build();
	}

	/** Delivers one accelerometer reading to the registered listeners. */
	static void tilt(float x, float y) {
		shadowOf(sensorManager()).sendSensorEventToListeners(reading(x, y));
	}

	/** Runs what is posted to the main looper for 5 s, so that the easing settles. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	@Override
	public Canvas lockCanvas(Rect inOutDirty) {
		return new Canvas(frame);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	@Override
	public boolean isValid() {
		return true;
	}
}
