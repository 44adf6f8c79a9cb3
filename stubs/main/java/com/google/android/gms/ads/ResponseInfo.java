// Stand-in for Google Mobile Ads' response information. Every ad here is served by the AdMob
// network itself (no mediated network), under a fresh response id.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo loaded;

    ResponseInfo(String adUnitId) {
        loaded = new AdapterResponseInfo("admob", "AdMob Network", "{\"pubid\":\"" + adUnitId + "\"}");
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loaded;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return Collections.singletonList(loaded);
    }
}
