/*
 * Gives each subclass one starting state. Before each test, resetStatics clears the held bitmaps,
 * the engine reference and the offsets, sets the switches, amplification and threshold to fixed
 * values, and installs an accelerometer whose shadow tests keep in sensors.
 */
package lorlezo.wallpaper.parallax.dark.blue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensorManager;

/** Robolectric in NATIVE graphics mode, with the statics that outlive a test put back as at start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WallpaperTestBase {
	/**
	 * Lets tests check which sensor listeners are registered.
	 */
	ShadowSensorManager sensors;

	/**
	 * Public so a test can also call it partway through to mimic a new process, as the background
	 * test does.
	 */
	@Before
	public void resetStatics() {
		MyWallpaperService._backgroundScaledBitmap = null;
		MyWallpaperService._standartBitmap = null;
		MyWallpaperService.SetVerticalParallax(true);
		// 20 here and 0.5 below differ from the defaults an engine reads (40 and 0.56), so a test
		// can tell whether that read happened.
		MyWallpaperService.AccelerometerOffsetK = 20;
		MyWallpaperService._maxGravityOffsetX = 0;
		MyWallpaperService._maxGravityOffsetY = 0;
		MyWallpaperService._CamulativeGravityOffsetX = 0;
		MyWallpaperService._CamulativeGravityOffsetY = 0;
		MyWallpaperService._needSwipeOffsetX = 0;
		MyWallpaperService.width = 0;
		MyWallpaperService.height = 0;
		// No engine is held until a BitmapSurface creates one.
		MyWallpaperService._myEngine = null;
		MyWallpaperService.SwipeOffsetEnabled = false;
		MyWallpaperService.CenteringImage = false;
		MyWallpaperService.SideAppearing = true;
		SensorDataManager.MinAntiShockThreshold = 0.5f;
		MyPreferencesActivity.AdvertiseCounter = 0;
		// Installed before any engine is shown, so that showing finds an accelerometer to register
		// with.
		sensors = BitmapSurface.installAccelerometer();
	}
}
