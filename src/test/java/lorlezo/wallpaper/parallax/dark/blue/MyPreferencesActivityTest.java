/*
 * Drives the settings screen as a user would and checks what each setting changes: the values
 * saved in the default SharedPreferences, the static state of MyWallpaperService and
 * SensorDataManager, the background the engine holds, the toasts and the activities started. Each
 * test opens MyPreferencesActivity through Robolectric, and most first build a BitmapSurface so
 * that an engine with a 100x80 surface exists for backgrounds to be scaled to. Preferences are
 * clicked through performClick and their change listeners are called directly. Sliders are moved
 * with arrow-key events on a freshly bound row, so that SeekBarPreference's own listener sees a
 * user change.
 */
package lorlezo.wallpaper.parallax.dark.blue;

import static lorlezo.wallpaper.parallax.dark.blue.BitmapSurface.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Puts ShadowMediaImages in place of Robolectric's MediaStore shadow, so a gallery pick decodes
 * the PNG registered with the content resolver.
 */
@Config(shadows = ShadowMediaImages.class)
public class MyPreferencesActivityTest extends WallpaperTestBase {
	/**
	 * Takes the activity through creation, start and resume, so its preferences and listeners are
	 * set up before a test touches them.
	 */
	private static MyPreferencesActivity open() {
		return Robolectric.setupActivity(MyPreferencesActivity.class);
	}

	/**
	 * Runs the preference's click handling as a tap on its row would, including its dialog, toggle
	 * or started intent.
	 */
	private static void click(MyPreferencesActivity activity, String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
	}

	/** What the preference does with a new value before it keeps it: its change listener. */
	private static boolean change(Preference preference, Object value) {
		// Nothing is persisted here even when the listener returns true. The preference must have
		// a listener, or this throws a NullPointerException.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	private static CheckBoxPreference checkBox(MyPreferencesActivity activity, String key) {
		return (CheckBoxPreference) activity.findPreference(key);
	}

	/** The slider of the preference's row as the settings list shows it. */
	private static SeekBar slider(MyPreferencesActivity activity, String key) {
		// getView builds a new row on each call, so SeekBarPreference.onBindView gives the SeekBar
		// the current progress and the preference as its listener.
		return (SeekBar) activity.findPreference(key).getView(null, activity.getListView()).findViewById(R.id.seekbar);
	}

	/** Drags the slider by the given amount, as the user does with the arrow keys. */
	private static void drag(SeekBar slider, int by) {
		// The step is the amount's size and the key gives the direction: drag(slider, -40) sets a
		// step of 40 and sends LEFT, taking 80 to 40.
		slider.setKeyProgressIncrement(Math.abs(by));
		int key = by < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		// AbsSeekBar handles the arrow key as a user change, so onProgressChanged runs with
		// fromUser true and the change listener decides whether the value is kept.
		slider.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}

	private static SharedPreferences saved() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Only the corner pixel of the drawable, as decoded from resources, is compared.
	 */
	private static int colourOf(int drawable) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable).getPixel(0, 0);
	}

	private static int shownColour() {
		// Reads the engine's scaled background rather than a drawn frame, so a newly set image is
		// seen even before anything is drawn.
		return MyWallpaperService._backgroundScaledBitmap.getPixel(0, 0);
	}

	@Test
	public void opensWithEveryPreferenceAndSchedulesAnInterstitialOnEveryThirdOpening() {
		// Saved before opening, so the slider shows 40 rather than its default; antiShock is left
		// unsaved and shows its default 23.
		saved().edit().putInt("parallaxSlider", 40).commit();
		MyPreferencesActivity first = open();
		assertEquals(11, first.getPreferenceScreen().getPreferenceCount());
		assertEquals(40, slider(first, "parallaxSlider").getProgress());
		assertEquals(23, slider(first, "antiShock").getProgress());
		int[] shown = new int[7];
		// ShadowLog keeps every log of the test, so each entry of shown is a running count. It
		// rises on the first, fourth and seventh opening, with AdvertiseCounter reset to 0 before
		// the test.
		for (int opening = 0; opening < 7; opening++) {
			if (opening > 0)
				open();
			// Runs what is posted to the main looper before the logs are counted.
			settle();
			shown[opening] = (int) ShadowLog.getLogsForTag("interstitial.isLoaded()").stream().filter(log -> log.msg.equals("true")).count();
		}
		assertArrayEquals(new int[] {1, 1, 1, 2, 2, 2, 3}, shown);
	}

	@Test
	public void builtInBackgroundFromTheListIsShownAndStored() {
		new BitmapSurface(100, 80);
		MyPreferencesActivity activity = open();
		// Clicking the list opens its dialog; settle lets it show before the latest dialog is
		// taken.
		click(activity, "nativeImageChooser");
		settle();
		// Item 2 is the third entry, whose stored value the test expects to be "3".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		settle();
		assertEquals("3", ((ListPreference) activity.findPreference("nativeImageChooser")).getValue());
		assertEquals(colourOf(R.drawable.dark_blue_nature), shownColour());

		// a new engine in a new process draws the stored one
		resetStatics();
		// resetStatics cleared the held bitmaps but not SharedPreferences, so this engine can find
		// the image only through the stored list value; (50, 40) is the frame's centre.
		BitmapSurface again = new BitmapSurface(100, 80);
		again.engine.onVisibilityChanged(true);
		assertEquals(colourOf(R.drawable.dark_blue_nature), again.frame.getPixel(50, 40));
	}

	@Test
	public void listAndSlidersRefuseValuesThatAreNotDigits() {
		new BitmapSurface(100, 80);
		MyPreferencesActivity activity = open();
		Preference list = activity.findPreference("nativeImageChooser");
		// Only digits are accepted: "two" is refused with a toast, and the list keeps its default
		// "1".
		assertFalse(change(list, "two"));
		assertEquals("Invalid Input", ShadowToast.getTextOfLatestToast());
		assertEquals("1", ((ListPreference) list).getValue());

		// Clears the first toast, so the next check can pass only on a second one.
		ShadowToast.reset();
		assertFalse(change(activity.findPreference("antiShock"), "-5"));
		assertEquals("Invalid Input", ShadowToast.getTextOfLatestToast());
		// The refused "-5" leaves the threshold read from the default antiShock 23, not the 0.5
		// set before the test.
		assertEquals(0.56f, SensorDataManager.MinAntiShockThreshold, 0.001f);
	}

	/**
	 * Clicks the gallery preference, takes the intent it started for a result and answers it with
	 * resultCode and an Intent carrying image, which runs the activity's onActivityResult. The
	 * request is returned so that callers can check it.
	 */
	private static Intent picked(MyPreferencesActivity activity, int resultCode, Uri image) {
		click(activity, "galeryChooser");
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Intent result = new Intent().setData(image);
		shadowOf(activity).receiveResult(request.intent, resultCode, result);
		return request.intent;
	}

	@Test
	public void backgroundPickedFromTheGalleryIsSet() {
		new BitmapSurface(100, 80);
		MyPreferencesActivity activity = open();
		// A single-colour 30x20 PNG, so every pixel of the scaled background has that colour
		// however it is scaled.
		Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.rgb(200, 100, 0));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The content Uri only has to resolve to these bytes; the ContentResolver shadow returns
		// them when the image is opened.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));

		Intent request = picked(activity, Activity.RESULT_OK, uri);
		// The gallery is reached through a chooser, not a direct pick intent.
		assertEquals(Intent.ACTION_CHOOSER, request.getAction());
		assertEquals(Color.rgb(200, 100, 0), shownColour());
	}

	@Test
	public void cancelledOrUnreadablePickChangesNothing() {
		BitmapSurface surface = new BitmapSurface(100, 80);
		// Shown first so that the default background is in place; the last assert checks that it
		// stays.
		surface.engine.onVisibilityChanged(true);
		MyPreferencesActivity activity = open();
		Uri missing = Uri.fromFile(new File("missing.png"));
		// A cancelled result is ignored even with an unreadable Uri, so no toast appears.
		picked(activity, Activity.RESULT_CANCELED, missing);
		assertNull(ShadowToast.getLatestToast());
		// With RESULT_OK, the file that does not exist fails to load, which gives the error toast.
		picked(activity, Activity.RESULT_OK, missing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ups, this image cannot be loaded."));
		assertEquals(colourOf(R.drawable.blue_dew_on_a_dark_leaf), shownColour());
	}

	@Test
	public void togglesSetTheWallpaperAndSwipeOffLocksCentring() {
		new BitmapSurface(100, 80);
		MyPreferencesActivity activity = open();
		// Each toggle starts checked, so one click turns it off.
		click(activity, "centerImageEnabled");
		assertFalse(MyWallpaperService.CenteringImage);
		// Turning swipe off makes the centring box checked again, though it was just turned off,
		// and disables it.
		click(activity, "touchOffsetEnabled");
		assertFalse(MyWallpaperService.SwipeOffsetEnabled);
		assertTrue(checkBox(activity, "centerImageEnabled").isChecked());
		assertFalse(checkBox(activity, "centerImageEnabled").isEnabled());
		click(activity, "sideAppearing");
		assertFalse(MyWallpaperService.SideAppearing);

		// Off sets the vertical gravity limit to 0; on again restores 80, with K 40 from the
		// default parallax slider value 80.
		click(activity, "verticalOffset");
		assertEquals(0, MyWallpaperService._maxGravityOffsetY);
		click(activity, "verticalOffset");
		assertEquals(80, MyWallpaperService._maxGravityOffsetY);
		assertEquals(40f, MyWallpaperService.AccelerometerOffsetK, 0f);
		// Toggles are saved as well as applied.
		assertFalse(saved().getBoolean("touchOffsetEnabled", true));
	}

	@Test
	public void slidersSetAmplificationAndAntiShockAndAreSaved() {
		new BitmapSurface(100, 80);
		MyPreferencesActivity activity = open();
		// antiShock goes from its default 23 to 50, which the test expects to give a threshold of
		// 1.1.
		drag(slider(activity, "antiShock"), 27);
		assertEquals(1.1f, SensorDataManager.MinAntiShockThreshold, 0.001f);
		assertEquals(50, saved().getInt("antiShock", 0));

		// From 80 to 40, K halves to 20, and vertical parallax stays available.
		drag(slider(activity, "parallaxSlider"), -40);
		assertEquals(20f, MyWallpaperService.AccelerometerOffsetK, 0f);
		assertTrue(checkBox(activity, "verticalOffset").isEnabled());
		// At 0, K is 0, and the vertical box is both unchecked and disabled.
		drag(slider(activity, "parallaxSlider"), -40);
		assertEquals(0f, MyWallpaperService.AccelerometerOffsetK, 0f);
		assertFalse(checkBox(activity, "verticalOffset").isChecked());
		assertFalse(checkBox(activity, "verticalOffset").isEnabled());
		assertEquals(0, saved().getInt("parallaxSlider", 80));
	}

	@Test
	public void leaveFeedbackOpensThisWallpapersStorePage() {
		MyPreferencesActivity activity = open();
		Uri market = Uri.parse("market://details?id=lorlezo.wallpaper.parallax.dark.blue");
		// The market intent is started only because a resolve entry is added; the next test shows
		// nothing is started without one.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), new ResolveInfo());
		click(activity, "leaveFeedback");
		assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void storeOpenerFallsBackToTheBrowserElseOpensNothing() {
		MyPreferencesActivity activity = open();
		// Neither the store page nor the web page resolves here, so nothing is started.
		click(activity, "matrixLWP");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Only the web address resolves, so the fallback browser intent is the one started.
		Uri web = Uri.parse("https://play.google.com/store/apps/details?id=lorlezo.matrix.wallpaper.live");
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
		click(activity, "matrixLWP");
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void resetToDefaultsRestoresEverySettingAndTheDefaultImage() {
		new BitmapSurface(100, 80);
		MyPreferencesActivity activity = open();
		ListPreference list = (ListPreference) activity.findPreference("nativeImageChooser");
		// The listener applies image "5" but does not store it, so setValue stores it too, as a
		// real pick would.
		change(list, "5");
		list.setValue("5");
		String[] toggles = {"centerImageEnabled", "touchOffsetEnabled", "sideAppearing", "verticalOffset"};
		// Turns all four toggles off.
		for (String key : toggles)
			click(activity, key);
		// Moves antiShock to 50 and parallaxSlider to 0, which also disables the vertical box.
		drag(slider(activity, "antiShock"), 27);
		drag(slider(activity, "parallaxSlider"), -80);

		// Expected to restore the saved values, the boxes' enabled state, the statics and the
		// default image in one click.
		click(activity, "toDefault");
		for (String key : toggles) {
			assertTrue(key, checkBox(activity, key).isChecked() && checkBox(activity, key).isEnabled());
			assertTrue(key, saved().getBoolean(key, false));
		}
		assertTrue(MyWallpaperService.SwipeOffsetEnabled && MyWallpaperService.CenteringImage && MyWallpaperService.SideAppearing);
		// The list is back to "1", whose image the last assert expects to be shown.
		assertEquals("1", saved().getString("nativeImageChooser", null));
		assertEquals(80, saved().getInt("parallaxSlider", 0));
		assertEquals(23, saved().getInt("antiShock", 0));
		assertEquals(40f, MyWallpaperService.AccelerometerOffsetK, 0f);
		assertEquals(80, MyWallpaperService._maxGravityOffsetY);
		assertEquals(0.56f, SensorDataManager.MinAntiShockThreshold, 0.001f);
		assertEquals(colourOf(R.drawable.blue_dew_on_a_dark_leaf), shownColour());
	}
}
