// Stand-in for the User Messaging Platform's consent information. No consent service is asked:
// the status starts REQUIRED and becomes OBTAINED once the consent form (UserMessagingPlatform)
// has been shown; it is kept in the app's SharedPreferences like the real library's.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class ConsentInformation {
    public static class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final String TAG = "UMP";
    private static final String PREFERENCES = "ump_stand_in";
    private static final String KEY_STATUS = "consent_status";

    private final Context context;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Answers on the main looper, as the real update does once the service has answered. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        Log.i(TAG, "requestConsentInfoUpdate(underAgeOfConsent=" + parameters.isTagForUnderAgeOfConsent() + ")");
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() {
        return preferences().getInt(KEY_STATUS, ConsentStatus.REQUIRED);
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    /** Forgets the consent: the status is REQUIRED again and the IABTCF strings are removed. */
    public void reset() {
        Log.i(TAG, "reset()");
        preferences().edit().remove(KEY_STATUS).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("IABTCF_gdprApplies")
                .remove("IABTCF_PurposeConsents")
                .remove("IABTCF_VendorConsents")
                .apply();
    }

    /** What the consent form does when the user accepts everything. */
    void storeConsentToEverything() {
        StringBuilder vendors = new StringBuilder();
        for (int vendor = 1; vendor < UserMessagingPlatform.GOOGLE_VENDOR_ID; vendor++)
            vendors.append('0');
        vendors.append('1');
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", "1111111111")
                .putString("IABTCF_VendorConsents", vendors.toString())
                .apply();
        preferences().edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
