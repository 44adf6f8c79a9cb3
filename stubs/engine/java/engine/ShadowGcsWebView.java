// Stand-in for the game engine's native side of com.obvovel.gcs.WebView (the C++ web view that
// creates the Java object through JNI and receives its callbacks). Each native callback is
// recorded with its arguments, in order, and logged. The native side answers onInterceptRequest
// with `allowRequests` and getWebView from the handles of the views it created.
package engine;

import android.util.Log;

import com.obvovel.gcs.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(WebView.class)
public class ShadowGcsWebView {
    private static final String TAG = "GcsWebViewNative";

    /** Each native call as [name, arguments...], in the order they were made. */
    public static final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());
    /** The native side's answer to onInterceptRequest. */
    public static volatile boolean allowRequests = true;
    private static final Map<Long, WebView> views = new ConcurrentHashMap<>();

    /** Forgets the recorded calls and the created views, and allows requests again. */
    public static void clear() {
        calls.clear();
        views.clear();
        allowRequests = true;
    }

    /**
     * Creates the Java view for a native handle the way the native side does through JNI, with
     * the settings fields it fills (named as in WebView.Settings, for example "enableBindings").
     */
    public static WebView create(long cppWebView, Map<String, Object> settingValues) {
        try {
            WebView.Settings settings = new WebView.Settings();
            for (Map.Entry<String, Object> entry : settingValues.entrySet()) {
                Field field = WebView.Settings.class.getDeclaredField(entry.getKey());
                field.setAccessible(true);
                field.set(settings, entry.getValue());
            }
            Constructor<WebView> constructor = WebView.class.getDeclaredConstructor(long.class, WebView.Settings.class);
            constructor.setAccessible(true);
            WebView webView = constructor.newInstance(cppWebView, settings);
            views.put(cppWebView, webView);
            return webView;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void record(String name, Object... args) {
        List<Object> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        calls.add(call);
        Log.i(TAG, name + " " + Arrays.toString(args));
    }

    @Implementation
    public static WebView getWebView(long cppWebView) {
        record("getWebView", cppWebView);
        return views.get(cppWebView);
    }

    @Implementation
    protected static void onGetUrlResult(long cppWebView, int resultId, String url) {
        record("onGetUrlResult", cppWebView, resultId, url);
    }

    @Implementation
    protected static void onLoadUrlState(long cppWebView, String url, int state) {
        record("onLoadUrlState", cppWebView, url, state);
    }

    @Implementation
    protected static void onMessageReceived(long cppWebView, String message) {
        record("onMessageReceived", cppWebView, message);
    }

    @Implementation
    protected static void onEvalResult(long cppWebView, int resultId, String result) {
        record("onEvalResult", cppWebView, resultId, result);
    }

    @Implementation
    protected static void onShownStateChange(long cppWebView, boolean shown) {
        record("onShownStateChange", cppWebView, shown);
    }

    @Implementation
    protected static boolean onInterceptRequest(long cppWebView, String url) {
        record("onInterceptRequest", cppWebView, url);
        return allowRequests;
    }
}
