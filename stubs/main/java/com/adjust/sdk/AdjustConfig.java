// Stand-in for Adjust's start-up configuration: app token, environment and switches.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final String appToken;
    private final String environment;
    private LogLevel logLevel;
    private boolean preinstallTracking;
    private String fbAppId;
    private boolean firstSessionDelay;

    /**
     * The context is ignored here, unlike Adjust's config, which keeps it.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void enablePreinstallTracking() {
        preinstallTracking = true;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }

    public void enableFirstSessionDelay() {
        firstSessionDelay = true;
    }

    @Override
    public String toString() {
        return "app token " + appToken + ", " + environment + ", log " + logLevel + ", preinstall tracking " + preinstallTracking
                + ", fb app id " + fbAppId + ", first session delay " + firstSessionDelay;
    }
}
