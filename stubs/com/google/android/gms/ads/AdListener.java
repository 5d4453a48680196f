// Stand-in for Google's ads SDK (not served by any registry here): the callbacks quiz overrides.
package com.google.android.gms.ads;

/**
 * Only two callbacks; the SDK's class also has onAdFailedToLoad and onAdOpened.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
