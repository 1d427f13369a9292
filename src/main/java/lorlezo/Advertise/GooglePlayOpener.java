/*
 * Opens one of two store listing pages, trying a market: URI first and an https web page second.
 * openMarketOrWeb picks the pair from a number. Each helper builds an ACTION_VIEW intent and
 * starts it only when the package manager reports at least one activity that can handle it.
 */
package lorlezo.Advertise;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class GooglePlayOpener {
	
	private static final String MARKET_LINK1 = "market://details?id=lorlezo.wallpaper.parallax.dark.blue";
	private static final String WEB_LINK1 = "https://play.google.com/store/apps/details?id=lorlezo.wallpaper.parallax.dark.blue";
	private static final String MARKET_LINK2 = "market://details?id=lorlezo.matrix.wallpaper.live";
	private static final String WEB_LINK2 = "https://play.google.com/store/apps/details?id=lorlezo.matrix.wallpaper.live";
	
	/**
	 * Any value other than 2, including 1, selects the first pair. If neither a store app nor a
	 * browser resolves the intent, nothing opens and no error is reported.
	 */
	public static void openMarketOrWeb(Context context,byte marketLinkNum){
		if(!tryToOpenMarket(context, marketLinkNum==2?MARKET_LINK2:MARKET_LINK1)){
			tryToOpenBrouser(context, marketLinkNum==2?WEB_LINK2:WEB_LINK1);
		}
	}
	
	private static boolean tryToOpenMarket(Context context,String linkToMarket){
		boolean isMarketExists = false;
		Uri marketUri = Uri.parse(linkToMarket);
		
		if (marketUri != null)
		{
		  Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri); 
		  PackageManager  packageManager = context.getPackageManager();
		  // Checking for a handler first keeps startActivity from being called on an intent that
		  // no activity can resolve. The flag 0 applies no extra match filtering.
		  List<ResolveInfo> list = packageManager.queryIntentActivities(myAppLinkToMarket, 0);
		  isMarketExists = list.size() > 0;
		  
		  if (isMarketExists) {
			  context.startActivity(myAppLinkToMarket); 
			  return true;   
		  }
		}
		return false;
	}
	
	private static boolean tryToOpenBrouser(Context context,String linkToBrowser){
		boolean isBrowserExists = false;
		Uri myAppLinkUri = Uri.parse(linkToBrowser);
		
		if (myAppLinkUri != null)
		{
		  Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, myAppLinkUri); 
		  PackageManager  packageManager = context.getPackageManager();
		  List<ResolveInfo> list = packageManager.queryIntentActivities(myAppLinkToMarket, 0);
		  isBrowserExists = list.size() > 0;
		  
		  if (isBrowserExists) {
			  context.startActivity(myAppLinkToMarket); 
			  return true;   
		  }
		}
		return false;
	}

}
