// Stand-in for Google's ads SDK (not served by any registry here): a full-screen ad that "loads"
// with no network, shows as a plain dialog with a Close button, and answers later on the main
// thread, as the real one does.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InterstitialAd {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Succeeds even with no ad unit id and never fails, whereas the SDK throws without an id and
     * can report a failed load.
     */
    public void loadAd(AdRequest adRequest) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        // A dialog over the same activity, so the host is not paused, whereas the SDK shows the ad
        // in its own activity, which pauses the host.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText("Ad " + adUnitId);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adListener != null) adListener.onAdClosed();
                    }
                });
            }
        });
        layout.addView(text);
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.show();
    }
}
