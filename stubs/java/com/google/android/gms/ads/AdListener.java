/*
 * Stand-in for the ads SDK's AdListener: the ad service is not rebuilt here. Only the member that
 * lorlezo.Advertise.GoogleAdvertise overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
