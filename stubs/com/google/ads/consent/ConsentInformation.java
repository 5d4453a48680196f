// Stand-in for Google's consent SDK (not served by any registry here). The status is the one the
// user chose in the ConsentForm stand-in, stored on the device; no server tells the location, so
// it counts as unknown. The update fails, as the real one does, while the device is offline.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private final Context context;
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // A new object on every call, unlike the SDK's single shared instance; the status is still
        // shared through the "consent" preferences.
        return new ConsentInformation(context);
    }

    /**
     * publisherIds are ignored, whereas the SDK sends them to its server.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        final ConsentStatus status = getConsentStatus();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (online) listener.onConsentInfoUpdated(status);
                else listener.onFailedToUpdateConsentInfo("No network connection");
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString("status", status.name()).apply();
    }
}
