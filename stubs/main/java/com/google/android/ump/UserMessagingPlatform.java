// Stand-in for the User Messaging Platform's entry point. No form is drawn: showing the consent
// form (when consent is REQUIRED) or the privacy options form stores consent to every purpose and
// to the Google vendor (755) in the IABTCF preferences, as a user accepting everything would, and
// then reports the form dismissed with no error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UserMessagingPlatform {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    static final int GOOGLE_VENDOR_ID = 755;

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        boolean required = information.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
        Log.i(ConsentInformation.TAG, "loadAndShowConsentFormIfRequired: " + (required ? "showing the form" : "not required"));
        if (required)
            information.storeConsentToEverything();
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        Log.i(ConsentInformation.TAG, "showPrivacyOptionsForm");
        getConsentInformation(activity).storeConsentToEverything();
        listener.onConsentFormDismissed(null);
    }
}
