/*
 * Hosts a full-screen WebView that shows HTML pages served from the app's assets and resources
 * under a fixed https domain, and bridges those pages to native code. Static entry points such as
 * showView, hideView and javascriptReply read the one live activity from a volatile static and
 * post their work to its UI thread; when no activity exists, showView can start one, passing the
 * page name and hash as intent extras. Pages call Java through the object registered as "Android",
 * which hands actions to nativeInvoke, and replies go back through the page's receiver object.
 * init must run first, because onCreate and onPause stop early while the static context is null.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings({"unused", "SameParameterValue", "JavaJniMissingFunction"})
public class ObvovelIdViews extends AppCompatActivity {
    private EFlow flow = EFlow.FLOW_ONE_TAP;

    private WebView view;
    // Set in onCreate when the manifest declares a fixed portrait, landscape or locked
    // orientation; loadView adds an orientation token to the URL hash only when this is true.
    private boolean hasFixedOrientation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that static entry points called from this point on target
        // this activity.
        instance = this;
        super.onCreate(savedInstanceState);

        // Without a context stored by init, the activity closes at once and builds no WebView.
        if (context == null) {
            finish();
            return;
        }

        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        boolean DEBUG = false;

        try {
            ComponentName cn = this.getComponentName();
            orientation = this.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA).screenOrientation;

            //Detect BuildConfig.DEBUG
            Class buildConfigClass = Class.forName(this.getPackageName() +".BuildConfig");
            // DEBUG is read by reflection from the app's generated BuildConfig; if a lookup fails,
            // the stack trace is printed and each variable keeps whatever value it held before the
            // failure, with defaults of unspecified and false.
            DEBUG = buildConfigClass.getField("DEBUG").getBoolean(null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            if (DEBUG) {
                // A missing orientation is fatal in debug builds but only logged in release
                // builds.
                throw new RuntimeException("No activity orientation specified. Please specify activity orientation for ObvovelIdViews in your AndroidManifest.xml");
            } else {
                android.util.Log.e("GCS", "No activity orientation specified. Please specify activity orientation for ObvovelIdViews in your AndroidManifest.xml");
            }
        } else if ((orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED)) {
            // Nine values count as fixed; any other declared value, such as sensor or user, only
            // logs a recommendation.
            hasFixedOrientation = true;
        } else {
            android.util.Log.e("GCS", "Specified ObvovelIdViews orientation is not a fixed portrait or landscape orientation, it is recommended that you specify a fixed one.");
        }

        view = new WebView(this);
        // Passing true also clears disk-cached files, so the pages are read again rather than
        // taken from an earlier session's cache.
        view.clearCache(true);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Exposes WebAppInterface to page scripts as window.Android; it only works because
        // JavaScript is enabled just above.
        view.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Requests to this https domain are answered from APK assets under /assets/ and from app
        // resources under /res/; loadView builds every page URL under /assets/, so pages never
        // come from the network.
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setDomain("id.obvovel.com")
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(this))
                .build();

        view.setWebViewClient(new LocalContentWebViewClient(assetLoader));
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("MyApplication", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                return true;
            }
        });

        String viewName = getIntent().getStringExtra("view");
        String hash = getIntent().getStringExtra("hash");
        // On recreation the page is not reloaded, because onRestoreInstanceState restores the
        // WebView's own saved state instead.
        if (viewName != null && savedInstanceState == null) {
            loadView(viewName, hash);
        }
        // This must come before LayoutHelper is built, because LayoutHelper takes the first child
        // of the content frame, which is this WebView only after setContentView.
        setContentView(view);

        new LayoutHelper(this)
                .addListener(new IKeyboardListener() {
                    private float translateAmount;

                    @Override
                    public void onKeyboardVisibilityChange(boolean isVisible, int height) {
                        if (isVisible) {
                            // Asks the page for the focused element's top and height in CSS pixels
                            // as a JSON array; if either is null, getDouble throws, the exception
                            // is caught below and the translation is left as it is.
                            view.evaluateJavascript("[document.activeElement?.getBoundingClientRect().y, document.activeElement?.getBoundingClientRect().height];", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    try {
                                        JSONTokener tokener = new JSONTokener(s);
                                        JSONArray arr = new JSONArray(tokener);

                                        // Worked example at 420 dpi (factor 2.625): y 500 and
                                        // height 40 become 1313 and 105 px, so the bottom is 1418;
                                        // with a visible frame height of 1200 the view shifts by
                                        // -(1418 - 1200 + 30) = -248 px.
                                        float inputY = LayoutHelper.convertDpToPixels(ObvovelIdViews.this, (float) arr.getDouble(0));
                                        float inputHeight = LayoutHelper.convertDpToPixels(ObvovelIdViews.this, (float) arr.getDouble(1));
                                        float inputBottom = inputY + inputHeight;

                                        // The WebView moves only when the field's bottom lies
                                        // below the visible frame, leaving a 30 px margin above
                                        // the keyboard.
                                        if (inputBottom > height) {
                                            float translateAmount = -(inputBottom - height + 30);
                                            view.setTranslationY(translateAmount);
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Hiding the keyboard always puts the WebView back in place, whatever
                            // shift was applied before.
                            view.setTranslationY(0);
                        }
                    }
                });

        // Pan mode keeps the window from resizing, so the visible frame shrinks without relayout;
        // this is what the manual translation above relies on.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Native code is told the view is open; the matching false is sent only from onPause when
        // the activity is finishing.
        nativeReportOpenState(true);
    }

    // Its annotated methods are called from page scripts on a WebView background thread, not the
    // UI thread.
    private class WebAppInterface {
        ObvovelIdViews mViews;

        WebAppInterface(ObvovelIdViews views) {
            mViews = views;
        }

        @JavascriptInterface
        public void open(String screen) {
            // Only the "default_screen" name has an effect; any other name is ignored.
            if ("default_screen".equals(screen)) {
                mViews.nativeShowDefault(true);
            }
        }

        @JavascriptInterface
        public void copyToClipboard(String label, String text) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(label, text);
                clipboard.setPrimaryClip(clip);
            }
        }

        @JavascriptInterface
        public void invoke(String call) {
            try {
                JSONObject json = new JSONObject(call);
                String action = json.getString("action");
                String argId = json.getString("id");
                JSONObject argArgs = json.getJSONObject("args");

                switch (action) {
                    case "close":
                        // "close" is handled here rather than in native code: the activity
                        // finishes and the page still gets invokeFinish for the call's id, if an
                        // instance remains when the posted runnable runs.
                        invokeClose();

                        javascriptFinish(argId);
                        return;
                }

                // A false result from native code means the call was not taken, so it is finished
                // at once; on true, no finish is sent here.
                if (!nativeInvoke(action, argId, argArgs.toString())) {
                    javascriptFinish(argId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (view != null) {
            // Saves the WebView's back/forward state, which onRestoreInstanceState restores;
            // onCreate skips reloading in that case.
            view.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (view != null) {
            view.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing this makes the static entry points stop posting work to a destroyed activity.
        instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (context == null) {
            return;
        }
        // Only a pause caused by finishing counts as closing; pauses for rotation or backgrounding
        // leave the native open state unchanged.
        boolean isFinalPause = isFinishing();
        if (isFinalPause) {
            nativeReportOpenState(false);
        }

        // Handlers run in HashSet order, which is unspecified.
        for (LifetimeHandler lifetimeHandler : lifetimeHandlers) {
            lifetimeHandler.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        for (LifetimeHandler lifetimeHandler : lifetimeHandlers) {
            lifetimeHandler.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        if (view != null) {
            // The script result arrives as JSON text, "true" or "false"; when the page defines its
            // receiver, the page alone handles back, and otherwise the default back behavior runs.
            view.evaluateJavascript("typeof window.NidUiNativeReceiver !== 'undefined'", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (s != null && !s.equals("false")) {
                        view.evaluateJavascript("window.NidUiNativeReceiver.onHardwareBackButtonPressed();", null);
                        return;
                    }

                    handleBackPress();
                }
            });
            return;
        }
        handleBackPress();
    }

    private void handleBackPress() {
        // Gives the callback above a way to reach the default back behavior, which finishes the
        // activity.
        super.onBackPressed();
    }

    // May be called from any thread; the instance is read once, and the close runs on the UI
    // thread, only if an instance still exists by then.
    public static void hideView() {
        final ObvovelIdViews current = instance;
        if (current != null) {
            current.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.invokeClose();
                    }
                }
            });
        }
    }

    public static void showView(String view, boolean allowFallback) {
        showView(view, null, allowFallback);
    }

    // The posted runnable reads instance again, so the page is loaded into whichever activity is
    // live when it runs; with no live activity, a new one is started only if allowFallback is set
    // and init has stored a context; otherwise nothing happens.
    public static void showView(String view, String hash, boolean allowFallback) {
        final ObvovelIdViews current = instance;
        if (current != null) {
            current.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.loadView(view, hash);
                    }
                }
            });
        } else if (allowFallback && context != null) {
            Intent intent = new Intent(context, ObvovelIdViews.class);
            intent.putExtra("view", view);
            intent.putExtra("hash", hash);
            context.startActivity(intent);
        }
    }

    public static void showVerify(String email, boolean allowFallback) throws UnsupportedEncodingException {
        String hash = "email=" + URLEncoder.encode(email, "utf8");
        showView("verify", hash, allowFallback);
    }

    public static void showServiceLogin(String service, boolean allowFallback) {
    }

    // result must be JSON object text; id "7" with {"ok":1} evaluates
    // invokeReply(...["7",null,{"ok":1}]), spreading the array into three arguments; text that is
    // not an object throws, is printed, and no reply is sent.
    public static void javascriptReply(final String id, final String result) {
        final ObvovelIdViews current = instance;
        if (current != null) {
            current.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ObvovelIdViews.instance == null || ObvovelIdViews.instance.view == null) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(result);
                        List<Object> array = Arrays.asList(new Object[]{ id, null, json });
                        JSONArray arr = new JSONArray(array);
                        String callReply = "window.NidUiNativeReceiver.invokeReply(..." + arr.toString() + ")";
                        ObvovelIdViews.instance.view.evaluateJavascript(callReply, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void javascriptReplyError(final String id, final String result) {
        final ObvovelIdViews current = instance;
        if (current != null) {
            current.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ObvovelIdViews.instance == null || ObvovelIdViews.instance.view == null) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(result);
                        // The error object is the second spread argument, the slot that
                        // javascriptReply fills with null.
                        List<Object> array = Arrays.asList(new Object[]{ id, json });
                        JSONArray arr = new JSONArray(array);
                        String callReply = "window.NidUiNativeReceiver.invokeReply(..." + arr.toString() + ")";
                        ObvovelIdViews.instance.view.evaluateJavascript(callReply, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void javascriptFinish(final String id) {
        final ObvovelIdViews current = instance;
        if (current != null) {
            current.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ObvovelIdViews.instance == null || ObvovelIdViews.instance.view == null) {
                        return;
                    }
                    // For id "7" this evaluates invokeFinish(...["7"]), calling the page with the
                    // id as its only argument.
                    JSONArray arr = new JSONArray(Arrays.asList(new String[]{ id }));
                    String callFinish = "window.NidUiNativeReceiver.invokeFinish(..." + arr.toString() + ")";
                    ObvovelIdViews.instance.view.evaluateJavascript(callFinish, null);
                }
            });
        }
    }

    private void invokeClose() {
        finish();
    }

    private void loadView(String viewName) {
        loadView(viewName, null);
    }

    // Worked example: "verify" with hash "email=a%40b", fixed portrait and language "en" gives the
    // page URL followed by #email=a%40b&orientation=portrait&language=en.
    private void loadView(String viewName, String hash) {
        if (hash == null) {
            hash = "";
        }

        String path = "https://id.obvovel.com/assets/Content/html/" + viewName + ".html";

        // Token to add to URL when the app is running in fixed portrait or landscape mode.
        int orientation = getResources().getConfiguration().orientation;
        String orientationUri = null;
        // The orientation token reflects the current configuration and is added only when the
        // manifest fixed the orientation.
        if(orientation == Configuration.ORIENTATION_PORTRAIT && this.hasFixedOrientation) {
            orientationUri =  "portrait";
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE && this.hasFixedOrientation) {
            orientationUri =  "landscape";
        }
        if(!hash.isEmpty() && this.hasFixedOrientation){
            hash += "&";
        }
        if (orientationUri != null){
            hash += "orientation=" + orientationUri;
        }

        // Pass the game language in the URL hash.
        String gameLanguageId = nativeGetGameLanguage();
        if (gameLanguageId != null) {
            if (!hash.isEmpty()) {
                hash += "&";
            }
            hash += "language=" + gameLanguageId;
        }

        if (!hash.isEmpty()) {
            // A caller's hash may start with "#" or not; either way exactly one "#" ends up in the
            // URL.
            if (hash.startsWith("#")) {
                path += hash;
            } else {
                path += "#" + hash;
            }
        }

        // Drops back/forward entries from earlier pages, so web history cannot lead from the new
        // page to the previous one.
        view.clearHistory();
        view.loadUrl(path);
    }

    // Both shouldInterceptRequest overloads behave the same, as do both shouldOverrideUrlLoading
    // overloads, whichever one the WebView version calls.
    private class LocalContentWebViewClient extends WebViewClientCompat {
        private final WebViewAssetLoader mAssetLoader;

        LocalContentWebViewClient(WebViewAssetLoader assetLoader) {
            mAssetLoader = assetLoader;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A null response lets the WebView fetch the URL normally; a matched path ending in
            // "js" is given the text/javascript type rather than the type the loader guessed.
            WebResourceResponse assetLoaderResponse = mAssetLoader.shouldInterceptRequest(request.getUrl());
            if (request != null && assetLoaderResponse != null && request.getUrl().getPath().endsWith("js"))
                assetLoaderResponse.setMimeType("text/javascript");
            return assetLoaderResponse;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse assetLoaderResponse = mAssetLoader.shouldInterceptRequest(Uri.parse(url));

            if (assetLoaderResponse != null && url.endsWith("js")) {
                assetLoaderResponse.setMimeType("text/javascript");
            }

            return assetLoaderResponse;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // http and https links to any other host open in an outside app; links on the asset
            // domain and other schemes follow the default handling.
            if (request.getUrl().getScheme().startsWith("http") && !request.getUrl().getHost().equalsIgnoreCase("id.obvovel.com")) {
                openUri(request.getUrl());
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme().startsWith("http") && !uri.getHost().equalsIgnoreCase("id.obvovel.com")) {
                openUri(uri);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        private void openUri(Uri uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // With no app able to view the link, the user gets a toast and the WebView stays
                // on its current page.
                Toast.makeText(getApplicationContext(), "Cannot open link, no browser found", Toast.LENGTH_LONG).show();
            }
        }
    }

    private native void nativeShowDefault(boolean allowFallback);

    private static native void nativeReportOpenState(boolean isOpen);

    private native boolean nativeInvoke(String action, String id, String args);

    private native String nativeGetGameLanguage();

    private static native void nativeInit();

    // Set only by init; onCreate, onPause and the fallback launch in showView all depend on it.
    private static Context context;
    // Volatile so that the static entry points, which may run on other threads, see the latest
    // value written by onCreate or onDestroy.
    private static volatile ObvovelIdViews instance = null;
    // A Set, so a handler registered twice is stored and called once.
    private static final Set<LifetimeHandler> lifetimeHandlers = new HashSet<>();

    public static void init(Context context) {
        init(context, null);
    }

    public static void init(Context context, String anonSessionId) {
        ObvovelIdViews.context = context;
        // Stores the context before the native init call, so the context is already in place when
        // native code runs.
        nativeInit();
    }

    private static class LayoutHelper {
        /**
         * Keyboard detection threshold; at 420 dpi this is 263 px.
         */
        final float KEYBOARD_VISIBLE_THRESHOLD_IN_DP = 100;
        ArrayList<IKeyboardListener> listeners;

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

        public LayoutHelper(final Activity rootActivity){
            this.listeners = new ArrayList<>();

            registerViewObserver(rootActivity);
        }

        public void addListener(IKeyboardListener listener)
        {
            // Duplicates are rejected by equals, so adding the same listener twice still notifies
            // it once.
            if(!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
        public void removeListener(IKeyboardListener listener)
        {
            if(this.listeners.contains(listener)) {
                this.listeners.remove(listener);
            }
        }

        private void registerViewObserver(final Activity rootActivity) {
            final View rootView = ((ViewGroup)rootActivity.findViewById(android.R.id.content)).getChildAt(0);

            onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                private boolean oldVisibilityState = false;
                private final int visibleThreshold = convertDpToPixels(rootActivity,KEYBOARD_VISIBLE_THRESHOLD_IN_DP);
                private final Rect rect = new Rect();

                @Override
                public void onGlobalLayout() {
                    rootView.getWindowVisibleDisplayFrame(rect);
                    // The keyboard is taken as visible when the root height minus the visible
                    // frame height exceeds the threshold: a 2400 px root with a 1200 px frame
                    // gives 1200 > 263.
                    final int heightDiff = rootView.getRootView().getHeight() - rect.height();
                    final boolean newVisibilityState = heightDiff > visibleThreshold;

                    // Visibility state changed since last time:
                    if(newVisibilityState != oldVisibilityState) {
                        oldVisibilityState = newVisibilityState;

                        notifyListeners(newVisibilityState, rect.height());
                    }
                }
            };

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }

        private void notifyListeners(boolean visible, int height)
        {
            int size = this.listeners.size();
            for(int i = 0 ; i<size ;++i) {
                this.listeners.get(i).onKeyboardVisibilityChange(visible, height);
            }
        }

        public static int convertDpToPixels(Activity activity, float dp) {
            // densityDpi / 160 is pixels per dp, since 160 dpi is the baseline where one dp equals
            // one pixel; the result is rounded to the nearest pixel.
            return Math.round(dp * (activity.getResources().getDisplayMetrics().densityDpi / 160f));
        }
    }

    private interface IKeyboardListener {
        void onKeyboardVisibilityChange(boolean isVisible, int height);
    }

    // Callbacks relayed from the activity's onPause and onResume to every registered handler.
    public interface LifetimeHandler {
        void onPause();
        void onResume();
    }

    public static void registerLifetimeHandler(LifetimeHandler handler) {
        lifetimeHandlers.add(handler);
    }

    public static void unregisterLifetimeHandler(LifetimeHandler handler) {
        lifetimeHandlers.remove(handler);
    }
}
