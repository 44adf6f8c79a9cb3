// Stand-in for Adjust's third-party sharing settings: granular options by partner.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustThirdPartySharing {
    private final Boolean enabled;
    private final Map<String, Map<String, String>> granularOptions = new LinkedHashMap<>();

    public AdjustThirdPartySharing(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Null or empty partners, keys and values are kept here; Adjust's class drops them.
     */
    public void addGranularOption(String partner, String key, String value) {
        granularOptions.computeIfAbsent(partner, p -> new LinkedHashMap<>()).put(key, value);
    }

    @Override
    public String toString() {
        return "enabled " + enabled + ", granular " + granularOptions;
    }
}
