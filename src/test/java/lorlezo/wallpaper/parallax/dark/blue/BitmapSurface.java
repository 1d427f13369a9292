package lorlezo.wallpaper.parallax.dark.blue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.Robolectric;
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
