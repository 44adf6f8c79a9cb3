// Stand-in for the game engine's native side of com.obvovel.gcs.ObvovelIdViews (the account
// pages' C++ bridge). Each native call is recorded with its arguments, in order, and logged.
// nativeInvoke answers `invokeHandled` (false: the native side sends no reply of its own);
// nativeGetGameLanguage answers the device language.
package engine;

import android.util.Log;

import com.obvovel.gcs.ObvovelIdViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Implements(ObvovelIdViews.class)
public class ShadowObvovelIdViews extends ShadowActivity {
    private static final String TAG = "ObvovelIdViewsNative";

    /** Each native call as [name, arguments...], in the order they were made. */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());
    /** The native side's answer to nativeInvoke: true when it will reply to the page itself. */
    public static volatile boolean invokeHandled = false;

    /** Forgets the recorded calls; nativeInvoke answers false again. */
    public static void clear() {
        calls.clear();
        invokeHandled = false;
    }

    private static void record(String name, Object... args) {
        List<Object> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        calls.add(call);
        Log.i(TAG, name + " " + Arrays.toString(args));
    }

    @Implementation
    protected void nativeShowDefault(boolean allowFallback) {
        record("nativeShowDefault", allowFallback);
    }

    @Implementation
    protected static void nativeReportOpenState(boolean isOpen) {
        record("nativeReportOpenState", isOpen);
    }

    @Implementation
    protected boolean nativeInvoke(String action, String id, String args) {
        record("nativeInvoke", action, id, args);
        return invokeHandled;
    }

    @Implementation
    protected String nativeGetGameLanguage() {
        record("nativeGetGameLanguage");
        return Locale.getDefault().getLanguage();
    }

    @Implementation
    protected static void nativeInit() {
        record("nativeInit");
    }
}
