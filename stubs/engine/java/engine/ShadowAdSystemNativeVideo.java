// Stand-in for the engine's native side of com.obvovel.adsystemnative.Video: each native callback
// is recorded, with its arguments, in the order it came, and logged. Tests clear the record first.
package engine;

import android.util.Log;

import com.obvovel.adsystemnative.Video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Implements(Video.class)
public class ShadowAdSystemNativeVideo {
    /** Each call as its method name followed by its arguments. */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());

    private static void record(Object... call) {
        List<Object> entry = Arrays.asList(call);
        Log.i("EngineNative", "adsystemnative.Video " + entry);
        calls.add(entry);
    }

    @Implementation
    protected void nativeOnVideoLoad(long handle, String category, Map<String, String> map) {
        record("nativeOnVideoLoad", handle, category, map);
    }

    @Implementation
    protected void nativeOnVideoLoadFailed(long handle, String category, Map<String, String> map) {
        record("nativeOnVideoLoadFailed", handle, category, map);
    }

    @Implementation
    protected void nativeOnVideoOpen(long handle, String category, Map<String, String> map) {
        record("nativeOnVideoOpen", handle, category, map);
    }

    @Implementation
    protected void nativeOnVideoOpenFailed(long handle, String category, Map<String, String> map) {
        record("nativeOnVideoOpenFailed", handle, category, map);
    }

    @Implementation
    protected void nativeOnVideoClose(long handle, String category, Map<String, String> map) {
        record("nativeOnVideoClose", handle, category, map);
    }

    @Implementation
    protected void nativeOnVideoReward(long handle, String rewardName, int amount, String category, Map<String, String> map) {
        record("nativeOnVideoReward", handle, rewardName, amount, category, map);
    }

    @Implementation
    protected void nativeOnVideoProviderInitialized(long handle, int provider, Map<String, String> map) {
        record("nativeOnVideoProviderInitialized", handle, provider, map);
    }
}
