/*
 * Checks the wallpaper engine through BitmapSurface: how the background is scaled to the surface
 * and its margins, where launcher swipes and accelerometer tilts move it, how the easing settles,
 * and when the engine holds a sensor listener. Most tests set a 400x240 gradient whose pixels
 * encode their own coordinates, show the engine and let the main looper run for 5 s. They then
 * read the frame's top-left pixel to learn which image point is drawn there. Static fields of
 * MyWallpaperService are set and read directly, and WallpaperTestBase resets them before each
 * test.
 */
package lorlezo.wallpaper.parallax.dark.blue;

import static lorlezo.wallpaper.parallax.dark.blue.BitmapSurface.reading;
import static lorlezo.wallpaper.parallax.dark.blue.BitmapSurface.settle;
import static lorlezo.wallpaper.parallax.dark.blue.BitmapSurface.tilt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WallpaperEngineTest extends WallpaperTestBase {
	// A 100x80 surface with the default amplification (K 40): margins 120 across and 80 up and down,
	// so a 400x240 background is drawn unscaled and its swipe range is 120 to 180.
	private static final int W = 100, H = 80;

	/** A background whose pixel at (x, y) tells x and y, so the frame's corner tells the offsets. */
	private static Bitmap gradient(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Red holds x's low 8 bits, blue its high bits and green holds y unmasked, so heights must
		// stay under 256; x 300 gives red 44 and blue 1.
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				bitmap.setPixel(x, y, Color.rgb(x & 255, y, x >> 8));
		return bitmap;
	}

	private static int shownX(BitmapSurface surface) {
		int pixel = surface.frame.getPixel(0, 0);
		// Rebuilds x from both channels: red 44 and blue 1 give 44 + 256 = 300.
		return Color.red(pixel) + 256 * Color.blue(pixel);
	}

	private static int shownY(BitmapSurface surface) {
		return Color.green(surface.frame.getPixel(0, 0));
	}

	/**
	 * The gradient is set after the surface has its size, and settle lets the showing's easing
	 * reach its target before the frame is read.
	 */
	private BitmapSurface shownWithGradient() {
		BitmapSurface surface = new BitmapSurface(W, H);
		MyWallpaperService.SetBitmapBackground(gradient(400, 240));
		surface.engine.onVisibilityChanged(true);
		settle();
		return surface;
	}

	@Test
	public void showsDefaultBackgroundScaledToScreenAndMargins() {
		BitmapSurface surface = new BitmapSurface(W, H);
		surface.engine.onVisibilityChanged(true);
		// Five seconds of the main looper let the first showing finish drawing.
		settle();
		// 90x60 placeholder, scaled to the height 80 + 2*80
		assertEquals(240, MyWallpaperService._backgroundScaledBitmap.getHeight());
		assertEquals(360, MyWallpaperService._backgroundScaledBitmap.getWidth());
		Bitmap defaultImage = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.blue_dew_on_a_dark_leaf);
		// The frame's centre is compared with the drawable's corner pixel as decoded from
		// resources.
		assertEquals(defaultImage.getPixel(0, 0), surface.frame.getPixel(W / 2, H / 2));
		// The unscaled bitmap is kept after scaling, which the rescale below needs.
		assertFalse(MyWallpaperService._standartBitmap.isRecycled());

		// turned to 80x100: rescaled to the new height 100 + 2*80
		surface.engine.onSurfaceChanged(surface.engine.getSurfaceHolder(), 0, H, W);
		assertEquals(260, MyWallpaperService._backgroundScaledBitmap.getHeight());
		// Scale 260/60 takes the width 90 to 390.
		assertEquals(390, MyWallpaperService._backgroundScaledBitmap.getWidth());
	}

	@Test
	public void launcherSwipeMovesAcrossTheSwipeRange() {
		BitmapSurface surface = shownWithGradient();
		surface.engine.onOffsetsChanged(0f, 0, 0.5f, 0, 0, 0);
		settle();
		assertEquals(120, shownX(surface), 2);
		surface.engine.onOffsetsChanged(1f, 0, 0.5f, 0, 0, 0);
		settle();
		assertEquals(180, shownX(surface), 2);

		// With swipes off, the offset change is ignored, and the image stays at 180.
		MyWallpaperService.SwipeOffsetEnabled = false;
		surface.engine.onOffsetsChanged(0f, 0, 0.5f, 0, 0, 0);
		settle();
		assertEquals(180, shownX(surface), 2);
	}

	@Test
	public void swipeIsClampedAndEasingSettlesAndStopsRedrawing() {
		BitmapSurface surface = shownWithGradient();
		// 1.5 is outside 0 to 1 and lands exactly on 180, the range's end.
		surface.engine.onOffsetsChanged(1.5f, 0, 0.5f, 0, 0, 0);
		settle();
		assertEquals(180, shownX(surface));

		surface.engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
		settle();
		// 0.5 lands midway: 120 + 0.5 * 60 = 150.
		assertEquals(150, shownX(surface), 2);
		// Blanking the frame and running the looper again shows that, once settled, nothing
		// redraws it.
		surface.frame.eraseColor(0);
		settle();
		assertEquals(0, surface.frame.getPixel(0, 0));
	}

	@Test
	public void tiltMovesTheImage() {
		BitmapSurface surface = shownWithGradient();
		// a preview engine shown over it, then closed, leaves the tilt to the home engine
		BitmapSurface preview = new BitmapSurface(W, H);
		surface.engine.onVisibilityChanged(false);
		preview.engine.onVisibilityChanged(true);
		preview.engine.onVisibilityChanged(false);
		preview.engine.onSurfaceDestroyed(preview.engine.getSurfaceHolder());
		surface.engine.onVisibilityChanged(true);
		settle();
		// Centring eases x to the middle, 150; y 80 equals the vertical margin, so the image's
		// middle rows fill the screen.
		assertEquals(150, shownX(surface), 2);
		assertEquals(80, shownY(surface), 2);
		// deltas 1 and 1.5 from the first reading: 40 px across and 40 px down
		tilt(-1f, -1.5f);
		settle();
		assertEquals(110, shownX(surface), 2);
		assertEquals(120, shownY(surface), 2);

		// a far tilt stops where the image's left edge meets the screen's
		tilt(-20f, -1.5f);
		settle();
		assertEquals(0, shownX(surface));
	}

	@Test
	public void sensorDeltasBelowTheAntiShockThresholdAddUpUntilForwarded() {
		// The listener is used on its own, without an engine; it writes the cumulative offsets
		// into MyWallpaperService's statics.
		SensorDataManager listener = new SensorDataManager();
		MyWallpaperService.AccelerometerOffsetK = 10;
		SensorDataManager.MinAntiShockThreshold = 0.5f;
		// The change of 0.3 is under 0.5, so nothing is forwarded yet.
		listener.onSensorChanged(reading(-0.3f, 0f));
		assertEquals(0f, MyWallpaperService._CamulativeGravityOffsetX, 0f);
		// The change now adds up past 0.5 and is forwarded: with K 10, the test expects X 6 and Y
		// 2.
		listener.onSensorChanged(reading(-0.6f, -0.3f));
		assertEquals(6f, MyWallpaperService._CamulativeGravityOffsetX, 0.01f);
		assertEquals(2f, MyWallpaperService._CamulativeGravityOffsetY, 0.01f);

		// With vertical parallax off, X still moves to 16, but Y keeps its 2.
		MyWallpaperService.SetVerticalParallax(false);
		listener.onSensorChanged(reading(-1.6f, -3.3f));
		assertEquals(16f, MyWallpaperService._CamulativeGravityOffsetX, 0.01f);
		assertEquals(2f, MyWallpaperService._CamulativeGravityOffsetY, 0.01f);
	}

	@Test
	public void showCentresAndAppearsFromTheSideHideAndSurfaceLossStop() {
		BitmapSurface surface = shownWithGradient();
		// Showing registered exactly one accelerometer listener, and hiding removes it.
		assertEquals(1, sensors.getListeners().size());
		// Offset 0 leaves the image at the left end of the swipe range, so the next showing comes
		// from the left half.
		surface.engine.onOffsetsChanged(0f, 0, 0.5f, 0, 0, 0);
		settle();
		surface.engine.onVisibilityChanged(false);
		assertTrue(sensors.getListeners().isEmpty());

		// from the left half it appears at the right edge, then eases to the centre
		surface.engine.onVisibilityChanged(true);
		// Read before settle: the first frame is drawn at once, near the right end 180.
		assertEquals(179, shownX(surface), 1);
		settle();
		assertEquals(150, shownX(surface), 2);

		surface.engine.onOffsetsChanged(1f, 0, 0.5f, 0, 0, 0);
		// Losing the surface also unregisters the sensor, and the swipe just before it draws
		// nothing afterwards.
		surface.engine.onSurfaceDestroyed(surface.engine.getSurfaceHolder());
		assertTrue(sensors.getListeners().isEmpty());
		surface.frame.eraseColor(0);
		settle();
		assertEquals(0, surface.frame.getPixel(0, 0));
	}

	@Test
	public void newEngineReadsTheSavedSettings() {
		new BitmapSurface(W, H);
		// WallpaperTestBase set other values, so these defaults show that the new engine read the
		// settings.
		assertTrue(MyWallpaperService.SwipeOffsetEnabled && MyWallpaperService.CenteringImage && MyWallpaperService.SideAppearing);
		assertEquals(40f, MyWallpaperService.AccelerometerOffsetK, 0f);
		assertEquals(80, MyWallpaperService._maxGravityOffsetY);
		assertEquals(0.56f, SensorDataManager.MinAntiShockThreshold, 0.001f);

		// Saved settings are read when the next engine is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("touchOffsetEnabled", false).putBoolean("centerImageEnabled", false)
				.putInt("parallaxSlider", 40).putInt("antiShock", 10)
				.putBoolean("sideAppearing", false).putBoolean("verticalOffset", false).commit();
		new BitmapSurface(W, H);
		assertFalse(MyWallpaperService.SwipeOffsetEnabled || MyWallpaperService.CenteringImage || MyWallpaperService.SideAppearing);
		// Slider 40 gives K 20, and the test expects a horizontal limit of 60, a vertical limit of
		// 0 with vertical off, and a threshold of 0.3 from antiShock 10.
		assertEquals(20f, MyWallpaperService.AccelerometerOffsetK, 0f);
		assertEquals(60, MyWallpaperService._maxGravityOffsetX);
		assertEquals(0, MyWallpaperService._maxGravityOffsetY);
		assertEquals(0.3f, SensorDataManager.MinAntiShockThreshold, 0.001f);
	}

	@Test
	public void scalingFitsTheHeightThenTheWidthWithVerticalMarginOnlyWhenOn() {
		// The surface size is set directly, with no engine.
		MyWallpaperService.width = W;
		MyWallpaperService.height = H;
		MyWallpaperService.SetGravityAmplification(20);
		// 90x60 fits the height 80 + 2*80 = 240 at scale 4, giving a width of 360.
		MyWallpaperService.SetScaledBitmap(Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888));
		assertEquals(360, MyWallpaperService._backgroundScaledBitmap.getWidth());
		assertEquals(240, MyWallpaperService._backgroundScaledBitmap.getHeight());

		// the height goes to 80; the width, short of 100 + 2*120, is then enlarged to it
		MyWallpaperService.SetVerticalParallax(false);
		assertEquals(340, MyWallpaperService._backgroundScaledBitmap.getWidth(), 1);
		assertEquals(226, MyWallpaperService._backgroundScaledBitmap.getHeight(), 1);
	}
}
