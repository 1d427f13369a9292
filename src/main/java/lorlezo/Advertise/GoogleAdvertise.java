/*
 * Schedules an interstitial ad after a random delay and shows it once it has loaded.
 * showInterstitial stores the calling activity in a shared static field and posts
 * showInterstitialRunner to a static handler. When the runner fires, it builds the ad from that
 * activity's application context and the ad-unit id string resource, attaches a listener that
 * shows the ad when loading finishes, and then requests it.
 */
package lorlezo.Advertise;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

import lorlezo.wallpaper.parallax.dark.blue.R;

public class GoogleAdvertise {

    private static final Handler handler = new Handler();
    static Activity _activity;
    
    public static void showInterstitial(Activity activity) {
        _activity = activity;        
        // The delay is 0 to 3999 ms. A second call before the runner fires replaces _activity, so
        // the runner uses whichever activity was stored last.
        int  n = new Random().nextInt(4000);        
        handler.postDelayed(showInterstitialRunner,n);
           
    }

    /** Loads an interstitial ad and shows it as soon as it is loaded **/
    private static final Runnable showInterstitialRunner = new Runnable() {
        public void run() {        	
        	try{
        		final InterstitialAd interstitial = new InterstitialAd(_activity.getApplicationContext());
                interstitial.setAdUnitId(_activity.getResources().getString(R.string.admob_publisher_id));
                interstitial.setAdListener((new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.e("interstitial.isLoaded()",""+interstitial.isLoaded());
                        if (interstitial.isLoaded()) {
                            interstitial.show();
                        }
                    }
                }));
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                interstitial.loadAd(adRequest);
                Log.e("interstitial.isLoaded()","loasd");
            }
        	catch (NullPointerException e) {
			}           
        }
    };

	
}
