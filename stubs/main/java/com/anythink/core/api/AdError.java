// Stand-in for the Taku (AnyThink) SDK's error.
package com.anythink.core.api;

/**
 * Has no platform code or message, unlike the SDK's error.
 */
public class AdError {
    private final String code;
    private final String description;

    public AdError(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getFullErrorInfo() {
        return "code[ " + code + " ], desc[ " + description + " ]";
    }
}
