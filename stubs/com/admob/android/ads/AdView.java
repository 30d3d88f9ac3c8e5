// Stand-in for the ad network's banner view: there is no ad server here, so no ad ever arrives.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private SimpleAdListener m_listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(SimpleAdListener listener) {
        m_listener = listener;
    }

    /** Asks for a new ad; with no ad server the listener hears at once that none came. */
    public void requestFreshAd() {
        if (m_listener != null) m_listener.onFailedToReceiveAd(this);
    }
}
