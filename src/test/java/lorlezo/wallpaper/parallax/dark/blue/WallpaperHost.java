package lorlezo.wallpaper.parallax.dark.blue;

import static lorlezo.wallpaper.parallax.dark.blue.BitmapSurface.settle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the wallpaper and its settings screen with Robolectric as the
 * Android host, doing the system's part, and writes what they show as PNGs under target/.
 * Run it with: mvn -q test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class WallpaperHost {

	@Test
	public void run() throws IOException {
		BitmapSurface.installAccelerometer();
		BitmapSurface surface = new BitmapSurface(1080, 1920);
		settle();
		surface.engine.onVisibilityChanged(true);
		write(surface.frame, "frame-shown");
		for (float xOffset : new float[] {0f, 0.5f, 1f}) {
			surface.engine.onOffsetsChanged(xOffset, 0, 0.5f, 0, 0, 0);
			write(surface.frame, "frame-swipe-" + xOffset);
		}
		BitmapSurface.tilt(2f, 1.5f);
		write(surface.frame, "frame-tilt");

		View window = Robolectric.setupActivity(MyPreferencesActivity.class).getWindow().getDecorView();
		settle();
		Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screenshot));
		write(screenshot, "settings");
	}

	private static void write(Bitmap bitmap, String name) throws IOException {
		settle();
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file.getAbsolutePath());
	}
}
