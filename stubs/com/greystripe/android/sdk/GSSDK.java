// Stand-in for the full-screen ad service: there is no ad server here, so no ad is ever shown.
package com.greystripe.android.sdk;

import android.app.Activity;
import android.content.Context;

public class GSSDK {
    public static GSSDK initialize(Context context, String appId) {
        return new GSSDK();
    }

    /** Returns whether an ad was shown: never, with no ad server. */
    public boolean displayAd(Activity activity) {
        return false;
    }
}
