// Stand-in for Google Mobile Ads' response of one mediation adapter. The credentials are the
// adapter's settings as JSON text.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    private final String adSourceId;
    private final String adSourceName;
    private final String credentials;

    AdapterResponseInfo(String adSourceId, String adSourceName, String credentials) {
        this.adSourceId = adSourceId;
        this.adSourceName = adSourceName;
        this.credentials = credentials;
    }

    public String getAdSourceId() {
        return adSourceId;
    }

    public String getAdSourceName() {
        return adSourceName;
    }

    public AdError getAdError() {
        return null;
    }

    public String getCredentials() {
        return credentials;
    }
}
