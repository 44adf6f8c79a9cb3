// Stand-in for AppLovin's SDK settings: the user identifier.
package com.applovin.sdk;

import android.util.Log;

/**
 * Holds only the user identifier, unlike AppLovin's fuller settings.
 */
public class AppLovinSdkSettings {
    private String userIdentifier;

    AppLovinSdkSettings() {
    }

    public void setUserIdentifier(String userIdentifier) {
        Log.d("AppLovinSdk", "setUserIdentifier \"" + userIdentifier + "\"");
        this.userIdentifier = userIdentifier;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }
}
