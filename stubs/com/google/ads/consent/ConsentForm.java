// Stand-in for Google's consent SDK (not served by any registry here): a plain dialog with the
// privacy policy URL and a button for each option offered. The pick is stored for
// ConsentInformation. Callbacks come later on the main thread, as the real ones do.
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /**
     * Always reports a successful load, never onConsentFormError, which the SDK's form calls when
     * it cannot load.
     */
    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText("Ads consent. Privacy policy: " + privacyUrl);
        layout.addView(text);
        if (personalizedOption) layout.addView(option(dialog, "Personalized ads", ConsentStatus.PERSONALIZED));
        if (nonPersonalizedOption) layout.addView(option(dialog, "Non-personalized ads", ConsentStatus.NON_PERSONALIZED));
        dialog.setContentView(layout);
        dialog.show();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormOpened();
            }
        });
    }

    private Button option(final Dialog dialog, String text, final ConsentStatus status) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsentInformation.getInstance(context).setConsentStatus(status);
                dialog.dismiss();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // userPrefersAdFree is always false, because this builder has no ad-free
                        // option to offer, unlike the SDK's builder.
                        listener.onConsentFormClosed(status, false);
                    }
                });
            }
        });
        return button;
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
