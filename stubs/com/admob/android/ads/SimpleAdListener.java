// Stand-in for the ad network's listener: callbacks that do nothing until overridden.
package com.admob.android.ads;

public class SimpleAdListener {
    public void onFailedToReceiveAd(AdView adView) {}
    public void onFailedToReceiveRefreshedAd(AdView adView) {}
    public void onReceiveAd(AdView adView) {}
    public void onReceiveRefreshedAd(AdView adView) {}
}
