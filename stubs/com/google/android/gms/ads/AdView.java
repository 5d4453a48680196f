// Stand-in for Google's ads SDK (not served by any registry here): a banner view that "loads"
// an ad with no network and tells its listener later, on the main thread, as the real one does.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF9E9E9E);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        post(new Runnable() {
            @Override
            public void run() {
                // Always reports a loaded ad; the SDK's banner can report a failed load instead.
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }
}
