/*
 * Settings screen for the parallax wallpaper that copies each user change straight into static
 * fields of MyWallpaperService and SensorDataManager. onCreate inflates the preferences and looks
 * each one up by key. It attaches three change listeners, one for booleans, one for the list and
 * one for numbers, plus click handlers for the image picker, two store links and a reset to
 * defaults. Enabled states are linked: centering depends on touch offset, and vertical offset
 * depends on MyWallpaperService.AccelerometerOffsetK being non-zero.
 */
package lorlezo.wallpaper.parallax.dark.blue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;

import lorlezo.Advertise.GoogleAdvertise;
import lorlezo.Advertise.GooglePlayOpener;

public class MyPreferencesActivity extends PreferenceActivity {
	
	/**
	 * Static, so it counts every creation of this screen in the process, not just one instance.
	 */
	static int AdvertiseCounter = 0;
	Preference _backgroundChooserPref;
	Preference _leaveFeedbackPref;
	Preference _setToDefaultPref;
	SeekBarPreference _antiShockPref;
	CheckBoxPreference _sideAppearingPref;
	CheckBoxPreference _touchOffsetPref;
	CheckBoxPreference _centerImagePref;	
	CheckBoxPreference _verticalOffsetPref;	
	SeekBarPreference __parallaxEffectPref;
	ListPreference _backgroundNativeChooserPref;
	Preference _matrixGooglePlay;
	Activity _this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		
		// The counter is checked before it is incremented, so an ad is scheduled on the 1st, 4th,
		// 7th and later openings (counter values 0, 3, 6).
		if(AdvertiseCounter % 3 == 0){
			GoogleAdvertise.showInterstitial(this);
		}
			
		AdvertiseCounter++;	
		// The anonymous listeners below reach the activity through this field.
		_this = this;
		
		_backgroundNativeChooserPref = (ListPreference) this.getPreferenceScreen().findPreference("nativeImageChooser");
		_backgroundNativeChooserPref.setOnPreferenceChangeListener(listCheckListener);
		
		_touchOffsetPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("touchOffsetEnabled");
		_touchOffsetPref.setOnPreferenceChangeListener(booleanCheckListener);
		_centerImagePref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("centerImageEnabled");		
		_centerImagePref.setOnPreferenceChangeListener(booleanCheckListener);		
		// Centering can only be changed while touch offset is on. This keeps the enabled state in
		// step with the value saved from a previous session.
		_centerImagePref.setEnabled(_touchOffsetPref.isChecked());		
		_sideAppearingPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("sideAppearing");		
		_sideAppearingPref.setOnPreferenceChangeListener(booleanCheckListener);		
		
		_verticalOffsetPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("verticalOffset");		
		_verticalOffsetPref.setOnPreferenceChangeListener(booleanCheckListener);
		_verticalOffsetPref.setEnabled(MyWallpaperService.AccelerometerOffsetK != 0);
		
		
		__parallaxEffectPref = (SeekBarPreference) this.getPreferenceScreen().findPreference("parallaxSlider");		
		__parallaxEffectPref.setOnPreferenceChangeListener(numberCheckListener);
		_antiShockPref = (SeekBarPreference) this.getPreferenceScreen().findPreference("antiShock");		
		_antiShockPref.setOnPreferenceChangeListener(numberCheckListener);
		
		_backgroundChooserPref = this.getPreferenceScreen().findPreference("galeryChooser");
		_backgroundChooserPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
	        public boolean onPreferenceClick(Preference preference) {	        	
	        	Intent intent = new Intent();
	        	intent.setType("image/*");
	        	intent.setAction(Intent.ACTION_GET_CONTENT);
	        	// Request code 0 is what onActivityResult matches to apply the chosen image.
	        	MyPreferencesActivity.this.startActivityForResult(Intent.createChooser(intent,"Select Picture"),0);
	            return true;
	         }
		});
		
		_leaveFeedbackPref = this.getPreferenceScreen().findPreference("leaveFeedback");
		_leaveFeedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference) {
				GooglePlayOpener.openMarketOrWeb(_this, (byte)1);
		        return true;
			}
			
		});
		
		_matrixGooglePlay = this.getPreferenceScreen().findPreference("matrixLWP");		
		_matrixGooglePlay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				GooglePlayOpener.openMarketOrWeb(_this, (byte)2);
		        return true;
			}
			
		});
		
		_setToDefaultPref = this.getPreferenceScreen().findPreference("toDefault");		
		_setToDefaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {

				// setChecked and setValueIndex do not run the change listeners, so each default is
				// also written straight into the service fields next to it.
				_touchOffsetPref.setChecked(true);
				MyWallpaperService.SwipeOffsetEnabled = true;
				
				_centerImagePref.setChecked(true);
				_centerImagePref.setEnabled(true);
				MyWallpaperService.CenteringImage = true;
				
				MyWallpaperService.SideAppearing = true;
				_sideAppearingPref.setChecked(true);
				
				MyWallpaperService.SetVerticalParallax(true);
				_verticalOffsetPref.setEnabled(true);
				_verticalOffsetPref.setChecked(true);
				
				_backgroundNativeChooserPref.setValueIndex(0);				
				// Index 0 falls through to getDrawableRes's default image, which matches list
				// index 0 set above.
				Bitmap mBitmap = BitmapFactory.decodeResource( _this.getResources(),MyPreferencesActivity.this.getDrawableRes(0));            		
        		MyWallpaperService.SetBitmapBackground(mBitmap);     
				
				// 20 equals slider value 80 divided by 4, the same scaling that
				// numberCheckListener applies.
				MyWallpaperService.SetGravityAmplification(20);
				__parallaxEffectPref.SetProgress(80);
				
				_antiShockPref.SetProgress(23);
				// Same formula as numberCheckListener: 0.1 + 23/50 = 0.56.
				SensorDataManager.MinAntiShockThreshold = 0.1f+(23f/50f);
				
		        return true;
			}
			
		});		
		
	}
	
	/**
	 * Maps a list index to an image resource. Only 2 through 8 have their own cases; 0, 1 and
	 * every other value return the default image.
	 */
	private int getDrawableRes(int n){
		int r=R.drawable.blue_dew_on_a_dark_leaf;
		switch (n) {
		case 2:
			r = R.drawable.dar_blue_dragon;
			break;
		case 3:
			r = R.drawable.dark_blue_nature;
			break;
		case 4:
			r = R.drawable.wolf_blue_moon;
			break;
		case 5:
			r = R.drawable.dark_sky_wallpaper;
			break;
		case 6:
			r = R.drawable.dark_flower;
			break;
		case 7:
			r = R.drawable.dark_sunset;
			break;
		case 8:
			r = R.drawable.dark_forest_lightblue;
			break;
		}
		return r;
	}
	OnPreferenceChangeListener booleanCheckListener = new OnPreferenceChangeListener() {		
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Boolean.valueOf yields true only for the text "true", ignoring case; any other text
			// gives false.
			String str = newValue.toString();			
			if(preference == _touchOffsetPref){
				MyWallpaperService.SwipeOffsetEnabled = Boolean.valueOf(str);
				
				// Turning touch offset off forces centering on, then greys out the centering box
				// so it cannot be unchecked.
				if(!MyWallpaperService.SwipeOffsetEnabled){
					_centerImagePref.setChecked(true);
					MyWallpaperService.CenteringImage = true;
				}
				
				_centerImagePref.setEnabled(MyWallpaperService.SwipeOffsetEnabled);
				
			}else if(preference == _centerImagePref){			
				MyWallpaperService.CenteringImage = Boolean.valueOf(str);
			}else if (preference == _sideAppearingPref){
				MyWallpaperService.SideAppearing = Boolean.valueOf(str);
			}else if (preference == _verticalOffsetPref){
				MyWallpaperService.SetVerticalParallax(Boolean.valueOf(str));
			}			
			
			// Returning true lets the preference store the new value.
			return true;
		}
	};
	
	OnPreferenceChangeListener listCheckListener = new OnPreferenceChangeListener() {		
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean isOkay = false;
			// The pattern allows only digits, and the length check rejects the empty string that
			// \d* would also match.
			if(newValue != null &&  newValue.toString().length()>0 && newValue.toString().matches("\\d*")){
				isOkay = true;
				if(preference==_backgroundNativeChooserPref){
					// The digit string becomes the image index, for example "3" selects the third
					// entry in getDrawableRes.
					Bitmap mBitmap = BitmapFactory.decodeResource( _this.getResources(),getDrawableRes(Integer.valueOf(newValue.toString())));            		
                	MyWallpaperService.SetBitmapBackground(mBitmap);                	
				}        	    
			}else{
				Toast.makeText(MyPreferencesActivity.this, "Invalid Input", Toast.LENGTH_SHORT).show();
			}	
			
			// Returning false rejects the change, so the list keeps its previous selection.
			return isOkay;
		}
	};
	
	OnPreferenceChangeListener numberCheckListener = new OnPreferenceChangeListener() {		
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean isOkay = true;
			if(newValue != null &&  newValue.toString().length()>0 && newValue.toString().matches("\\d*")){
				if(preference == __parallaxEffectPref){
					// The slider value is divided by 4, so 80 gives 20 and 0 gives 0.
					MyWallpaperService.SetGravityAmplification(Float.valueOf(newValue.toString())/4);
					
					// AccelerometerOffsetK is read after the amplification is updated. When it is
					// zero, vertical offset is unchecked and disabled; otherwise it is re-enabled.
					if(MyWallpaperService.AccelerometerOffsetK == 0)
						_verticalOffsetPref.setChecked(false);
					
					_verticalOffsetPref.setEnabled(MyWallpaperService.AccelerometerOffsetK != 0);
					
				}else if(preference == _antiShockPref){
					// Maps slider values to a threshold from 0.1 upward, for example 0 gives 0.1
					// and 50 gives 1.1.
					SensorDataManager.MinAntiShockThreshold = 0.1f + Float.valueOf(newValue.toString())/50f;
				}
			}else{
				Toast.makeText(MyPreferencesActivity.this, "Invalid Input", Toast.LENGTH_SHORT).show();
				// Returning false rejects the new value.
				isOkay = false;
			}	
			
			return isOkay;
		}
	};

	/**
	 * Handles the result of the image picker started with request code 0. A cancelled pick or any
	 * other request code leaves the background unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
          switch(requestCode) 
          { 
          case 0: 
                  if(resultCode == RESULT_OK){  
                	  Bitmap mBitmap;
					try {
						// Decodes the full image from the returned content URI and passes it to
						// the wallpaper service. Both a missing file and a read error show the
						// same message and keep the current background.
						mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
						MyWallpaperService.SetBitmapBackground(mBitmap);
					} catch (FileNotFoundException e) {
						 Toast toast = Toast.makeText(MyPreferencesActivity.this, "Ups, this image cannot be loaded. We're really sorry. Try to load other image.", Toast.LENGTH_LONG);
					     toast.show();
					} catch (IOException e) {
						 Toast toast = Toast.makeText(MyPreferencesActivity.this, "Ups, this image cannot be loaded. We're really sorry. Try to load other image.", Toast.LENGTH_LONG);
					     toast.show();
					}                	                	     
                	  
                  } 
                  break; 
          } 
    }
	
}
