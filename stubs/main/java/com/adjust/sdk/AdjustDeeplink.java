// Stand-in for Adjust's deep link wrapper.
package com.adjust.sdk;

import android.net.Uri;

public class AdjustDeeplink {
    private final Uri deeplink;

    public AdjustDeeplink(Uri deeplink) {
        this.deeplink = deeplink;
    }

    @Override
    public String toString() {
        return String.valueOf(deeplink);
    }
}
