// Stand-in for Adjust's OnSdkVersionReadListener.
package com.adjust.sdk;

public interface OnSdkVersionReadListener {
    void onSdkVersionRead(String sdkVersion);
}
