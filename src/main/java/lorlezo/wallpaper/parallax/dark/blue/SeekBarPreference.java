package lorlezo.wallpaper.parallax.dark.blue;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A slider preference: its title and a SeekBar whose int value is persisted under the key. A value
 * the user drags to goes to the change listener first and is kept only when the listener accepts it.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private final int _max;
	private int _progress;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		_max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		setLayoutResource(R.layout.seekbar_preference);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		_progress = restorePersistedValue ? getPersistedInt(_progress) : (Integer) defaultValue;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar seekBar = view.findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(null);
		seekBar.setMax(_max);
		seekBar.setProgress(_progress);
		seekBar.setOnSeekBarChangeListener(this);
	}

	public void SetProgress(int progress) {
		_progress = progress;
		persistInt(progress);
		notifyChanged();
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!fromUser || progress == _progress)
			return;
		if (callChangeListener(progress)) {
			_progress = progress;
			persistInt(progress);
		} else {
			seekBar.setProgress(_progress);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
