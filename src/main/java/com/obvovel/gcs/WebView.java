/*
 * Hosts one Android WebView page that native code drives through the protected methods and
 * observes through the static native callbacks, each tagged with the cppWebView handle. Calls such
 * as loadUrl, eval, goBack, show and hide are posted to the activity's UI thread. The first
 * loadUrl builds the view, its WebViewClient and the combined injection script. The WebViewClient
 * tracks one native-requested navigation at a time, queues a newer URL until the current page
 * settles, and reports start, cancel, failure, error or success. Showing and hiding go through the
 * current Presenter, by default a full-screen dialog fragment that reuses the same view, and
 * dispose sets a flag that the callbacks check before reaching native code.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;

import java.util.ArrayList;
import java.util.HashSet;

// Single page WebView driven from native code.
//
// The page is shown or hidden through a Presenter (a full-screen dialog by default).
// Load state, evaluation results, messages and request interception are reported to native code.

@SuppressWarnings("unused")
public class WebView {
    public static native WebView getWebView(long cppWebView);

    protected static native void onGetUrlResult(long cppWebView, int resultId, String url);

    /**
     * The state passed here is a WebViewClient LOAD_URL_STATE constant minus one, so start arrives
     * as 0 and success as 4.
     */
    protected static native void onLoadUrlState(long cppWebView, String url, int state);

    protected static native void onMessageReceived(long cppWebView, String message);

    protected static native void onEvalResult(long cppWebView, int resultId, String result);

    protected static native void onShownStateChange(long cppWebView, boolean shown);

    /**
     * Asked by WebViewClient.shouldLoadUrl for each navigation it sees; true lets the navigation
     * go ahead and false cancels it.
     */
    protected static native boolean onInterceptRequest(long cppWebView, String url);

    /**
     * The clipboard shim is the first entry in scriptInjections, so it always precedes scripts
     * added later through addScriptInjection. It replaces navigator.clipboard.writeText with a
     * function that forwards string arguments to _WebViewFeatures.copyToClipboard and ignores
     * anything else.
     */
    protected WebView(Activity activity, long cppWebView, Settings settings) {
        this.activity = activity;
        this.cppWebView = cppWebView;
        this.settings = settings;
        scriptInjections.add(";(function() {\n" +
                "   if (!window.navigator) window.navigator = {};\n" +
                "   if (!window.navigator.clipboard) window.navigator.clipboard = {};\n" +
                "   window.navigator.clipboard.writeText = function(text) {\n" +
                "       if (typeof text === 'string' && window._WebViewFeatures) {\n" +
                "           window._WebViewFeatures.copyToClipboard(text);\n" +
                "       }\n" +
                "   };\n" +
                "})();\n");
    }

    /**
     * Same as the main constructor, with the activity taken from Utils.activity.
     */
    protected WebView(long cppWebView, Settings settings) {
        this(Utils.activity, cppWebView, settings);
    }

    // ---------------------------------------------------------------------------------------------
    // Public API

    public interface Dialog {
        /**
         * Implemented by DialogLegacy and DialogAndroidX so that DefaultPresenter and DialogHelper
         * can handle either fragment type the same way; getDialog is the platform dialog and can
         * be null before the fragment creates it.
         */
        void dismiss();
        WebView getGcsWebView();
        android.app.Dialog getDialog();
    }

    /**
     * setupWebView runs at the end of initializeWebView each time a view is built. show and hide
     * are called from show(), hide(), setPresenter and reset, always on the UI thread and only
     * while a view exists.
     */
    public interface Presenter {
        void setupWebView(WebView gcsWebView);
        void show(WebView gcsWebView);
        void hide(WebView gcsWebView);
    }

    /**
     * Posted to the UI thread, so the presenter is read when the runnable runs and a setPresenter
     * posted earlier already applies. Before the first loadUrl, or after reset, it only logs.
     */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    Log.e(TAG, "No page loaded");
                    return;
                }
                presenter.show(WebView.this);
            }
        });
    }


    /**
     * Mirrors show: it is posted to the UI thread and only logs while no view exists.
     */
    public void hide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    Log.e(TAG, "No page loaded");
                    return;
                }
                presenter.hide(WebView.this);
            }
        });
    }

    /**
     * The old presenter hides the view first so that two presenters never hold it at once. Passing
     * null installs a fresh DefaultPresenter. setupWebView is called only when initializeWebView
     * next builds a view, not for the current one.
     */
    public void setPresenter(Presenter newPresenter) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    presenter.hide(WebView.this);
                }
                presenter = newPresenter != null ? newPresenter : new DefaultPresenter();
            }
        });
    }

    /**
     * Null before the first loadUrl and after reset; the field is written only on the UI thread.
     */
    public android.webkit.WebView getView() {
        return view;
    }

    /**
     * Set by dispose and never cleared.
     */
    public boolean isDisposed() {
        return disposed;
    }

    /**
     * initializeWebView reads these values once for each view it builds, so later changes do not
     * reach that view's WebSettings. enableNavigation and enableBindings are also read on every
     * back key press, and enableTransparency also picks the dialog theme.
     */
    public static class Settings {
        public String gcsVersion()
        {
            return gcsVersion;
        }
        public int gcsPlatform()
        {
            return gcsPlatform;
        }
        public String customAgent()
        {
            return customAgent;
        }
        public boolean enableBundledContent()
        {
            return enableBundledContent;
        }
        public boolean enableLocalStorage()
        {
            return enableLocalStorage;
        }
        public boolean enableTransparency()
        {
            return enableTransparency;
        }
        public boolean enableNavigation()
        {
            return enableNavigation;
        }
        public boolean enableIncrementalRendering()
        {
            return enableIncrementalRendering;
        }
        public boolean enableAutomaticMediaPlayback()
        {
            return enableAutomaticMediaPlayback;
        }
        public boolean enableBindings()
        {
            return enableBindings;
        }
		
        /**
         * gcsVersion and gcsPlatform form the " GCS/<version>/<platform>" user agent suffix.
         */
        private String gcsVersion;
        private int gcsPlatform;
        private String customAgent;
        private boolean enableBundledContent;
        private boolean enableLocalStorage;
        private boolean enableTransparency;
        private boolean enableNavigation;
        private boolean enableIncrementalRendering;
        private boolean enableAutomaticMediaPlayback;
        private boolean enableBindings;
    }

    /**
     * Shows the page in at most one dialog at a time; a null dialog field means nothing is
     * showing.
     */
    public static class DefaultPresenter implements Presenter
    {
        public void setupWebView(WebView gcsWebView)
        {
        }

        public void show(WebView gcsWebView)
        {
            // A second show while a dialog exists does nothing, so repeated show calls never stack
            // dialogs.
            if (dialog != null) {
                return;
            }
            // Passed to the fragment so that a user cancel (a back key the page did not consume,
            // or a touch outside) clears this presenter's dialog field, and the next show builds a
            // new dialog.
            Runnable onCancel = new Runnable() {
                @Override
                public void run()
                {
                    onCancel();
                }
            };
            // A FragmentActivity needs the AndroidX fragment and its support fragment manager; any
            // other activity gets the framework DialogFragment.
            if (gcsWebView.activity instanceof androidx.fragment.app.FragmentActivity) {
                dialog = DialogAndroidX.newInstance(gcsWebView, onCancel);
                ((DialogAndroidX)dialog).show(((androidx.fragment.app.FragmentActivity)gcsWebView.activity).getSupportFragmentManager(), TAG);
            } else {
                dialog = DialogLegacy.newInstance(gcsWebView, onCancel);
                ((DialogLegacy)dialog).show(gcsWebView.activity.getFragmentManager(), TAG);
            }
        }

        /**
         * Has no effect when no dialog is showing. dismiss does not run the fragment's onCancel,
         * so the field is cleared here as well.
         */
        public void hide(WebView gcsWebView)
        {
            if (dialog == null) {
                return;
            }
            dialog.dismiss();
            dialog = null;
        }

        protected void onCancel()
        {
            dialog = null;
        }

        protected Dialog dialog;
    }

    /**
     * Framework DialogFragment that shows the shared WebView full screen. init must run before
     * show because the WebView reference is kept in a field rather than in the arguments Bundle.
     */
    public static class DialogLegacy extends android.app.DialogFragment implements Dialog {
        public static DialogLegacy newInstance(WebView gcsWebView, Runnable runOnCancel) {
            DialogLegacy dialog = new DialogLegacy();
            dialog.init(gcsWebView, runOnCancel);
            return dialog;
        }

        public void init(WebView gcsWebView, Runnable runOnCancel)
        {
            this.gcsWebView = gcsWebView;
            this.runOnCancel = runOnCancel;
        }

        public WebView getGcsWebView()
        {
            return gcsWebView;
        }

        /**
         * A fragment restored by the system without init has a null gcsWebView and dismisses
         * itself at once. setRetainInstance keeps this instance and its fields across
         * configuration changes.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (gcsWebView == null) {
                dismiss();
                return;
            }
            setRetainInstance(true);
            // The translucent theme lets the transparent WebView background show the activity
            // underneath; otherwise the dialog has a black background.
            setStyle(android.app.DialogFragment.STYLE_NORMAL,
                gcsWebView.settings.enableTransparency() ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar_Fullscreen);

            // Only this dialog type watches the soft keyboard, and it hides the system UI again
            // each time the keyboard is detected as closed.
            keyboardHelper = new KeyboardHelper(gcsWebView.activity);
            keyboardHelper.addListener(new IKeyboardListener() {
                @Override
                public void onKeyboardVisibilityChange(boolean visible) {
                    if (!visible) {
                        DialogHelper.hideSystemUi(DialogLegacy.this);
                    }
                }
            });
        }

        /**
         * Disposing removes the global layout listener from the activity's content view, so no
         * keyboard events reach this fragment after it is destroyed.
         */
        public void onDestroy() {
            super.onDestroy();
            if (keyboardHelper != null) {
                keyboardHelper.dispose();
            }
            keyboardHelper = null;
        }

        /**
         * Returns the shared WebView instead of inflating a layout.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (gcsWebView == null) {
                return null;
            }
            View view = gcsWebView.getView();
            // A view can have only one parent, and re-adding a view that is still attached throws,
            // so it is detached from any earlier dialog or container first.
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            // Together with the decor settings in DialogHelper.onCreateDialog, this lets the page
            // draw under the system bars.
            view.setFitsSystemWindows(false);
            return view;
        }

        /**
         * With a retained instance, the dismiss message would otherwise fire while the view is
         * torn down during a configuration change and dismiss the fragment; clearing it keeps the
         * dialog.
         */
        @Override
        public void onDestroyView() {
            android.app.Dialog dialog = getDialog();
            if (dialog != null && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }

        /**
         * Window setup is shared with DialogAndroidX through DialogHelper.onCreateDialog.
         */
        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
            DialogHelper.onCreateDialog(this, dialog);
            return dialog;
        }

        /**
         * Runs only on user cancel, not on dismiss, and passes it to the presenter through
         * runOnCancel.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            if (runOnCancel != null) {
                runOnCancel.run();
            }
        }

        /**
         * Pauses the shared WebView's processing. When isRunningInUnity is true, the window is
         * also made non-focusable, and the paused flag tells onResume to restore focus only after
         * a delay.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (gcsWebView != null) {
                android.webkit.WebView webView = gcsWebView.getView();
                if (webView != null) {
                    webView.onPause();
                }
            }
            if (DialogHelper.isRunningInUnity()) {
                android.app.Dialog dialog = getDialog();
                if (dialog != null) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // Keep the dialog window non-focusable while paused.
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                }
            }
            paused = true;
        }

        /**
         * The paused flag is read before being cleared, so the first resume after creation (paused
         * false) restores focus at once.
         */
        @Override
        public void onResume() {
            super.onResume();
            DialogHelper.onResume(this, paused);
            paused = false;
        }

        protected Runnable runOnCancel;
        protected WebView gcsWebView;
        protected boolean paused;
        protected KeyboardHelper keyboardHelper;
    }

    /**
     * AndroidX twin of DialogLegacy with the same lifecycle handling, except that it has no
     * keyboard helper and no onDestroyView override.
     */
    public static class DialogAndroidX extends androidx.fragment.app.DialogFragment implements Dialog {
        public static DialogAndroidX newInstance(WebView gcsWebView, Runnable runOnCancel) {
            DialogAndroidX dialog = new DialogAndroidX();
            dialog.init(gcsWebView, runOnCancel);
            return dialog;
        }

        public void init(WebView gcsWebView, Runnable runOnCancel)
        {
            this.gcsWebView = gcsWebView;
            this.runOnCancel = runOnCancel;
        }

        public WebView getGcsWebView()
        {
            return gcsWebView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // As in DialogLegacy, a restored fragment without a WebView dismisses itself.
            if (gcsWebView == null) {
                dismiss();
                return;
            }
            // The retained instance keeps gcsWebView and runOnCancel across configuration changes.
            setRetainInstance(true);
            setStyle(androidx.fragment.app.DialogFragment.STYLE_NORMAL,
                     gcsWebView.settings.enableTransparency() ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen : android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (gcsWebView == null) {
                return null;
            }
            View view = gcsWebView.getView();
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            view.setFitsSystemWindows(false);
            return view;
        }

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
            DialogHelper.onCreateDialog(this, dialog);
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            if (runOnCancel != null) {
                runOnCancel.run();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (gcsWebView != null) {
                android.webkit.WebView webView = gcsWebView.getView();
                if (webView != null) {
                    webView.onPause();
                }
            }
            if (DialogHelper.isRunningInUnity()) {
                android.app.Dialog dialog = getDialog();
                if (dialog != null) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // Keep the dialog window non-focusable while paused.
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                }
            }
            paused = true;
        }

        @Override
        public void onResume() {
            super.onResume();
            DialogHelper.onResume(this, paused);
            paused = false;
        }

        protected Runnable runOnCancel;
        protected WebView gcsWebView;
        protected boolean paused;
    }

    /**
     * Runs on the UI thread from loadUrl while no view exists. It builds the view with its
     * listeners, settings, JavaScript interfaces and clients, then freezes the injection script,
     * and calls presenter.setupWebView last so that the presenter sees a fully configured view.
     */
    protected void initializeWebView() {
        view = new android.webkit.WebView(activity);

        // Pressing back navigates within the page (or notifies the page when bindings are enabled)
        // instead of dismissing the dialog.
        view.setOnKeyListener(new android.view.View.OnKeyListener() {
            public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
                // Only ACTION_DOWN is handled; the matching ACTION_UP falls through and returns
                // false.
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    android.webkit.WebView webView = (android.webkit.WebView)v;
                    if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                        // With navigation enabled but no history, the else-if is skipped even when
                        // bindings are on, so false is returned and the back key reaches the
                        // dialog and cancels it. Example: enableNavigation true, enableBindings
                        // true, first page, returns false.
                        if (settings.enableNavigation()) {
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                        } else if (settings.enableBindings()) {
                            // Just post an event and let the JavaScript side figure out what to do about it.
                            webView.evaluateJavascript("window.GCS._postFromNative('android_back')", null);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Attaching to a window, as when the presenter shows the view, reports shown true, and
        // detaching reports false. disposed is checked when the posted runnable runs, since
        // dispose may happen between posting and running.
        view.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(android.view.View view) {
                Utils.RunOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (disposed) {
                            return;
                        }
                        onShownStateChange(cppWebView, true);
                    }
                });
            }

            @Override
            public void onViewDetachedFromWindow(android.view.View view) {
                Utils.RunOnMainThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (disposed) {
                            return;
                        }
                        onShownStateChange(cppWebView, false);
                    }
                });
            }
        });
		
        // Paired with the translucent dialog theme so that the page can be see-through.
        if (settings.enableTransparency()) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        android.webkit.WebSettings webSettings = view.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        // Cached responses are used even when stale, and the network is used only for resources
        // that are not in the cache.
        webSettings.setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Example: with platform 2 and a null customAgent, the string becomes the default agent
        // followed by " GCS/" + gcsVersion + "/2"; a custom agent adds one more space-separated
        // token.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " GCS/" + settings.gcsVersion() + "/" + settings.gcsPlatform() + (settings.customAgent() == null ? "" : (" " + settings.customAgent())));
        // DOM storage gives the page localStorage and sessionStorage.
        if (settings.enableLocalStorage()) {
            webSettings.setDomStorageEnabled(true);
        }

        // _WebViewFeatures is always exposed because the clipboard shim calls it; the GCS object
        // exists only when bindings are enabled.
        view.addJavascriptInterface(new FeaturesInterface(), "_WebViewFeatures");
        if (settings.enableBindings()) {
            view.addJavascriptInterface(new GcsInterface(), "GCS");
        }

        androidx.webkit.WebViewAssetLoader assetLoader = null;
        if (settings.enableBundledContent()) {
            webSettings.setAllowFileAccess(true);
            assetLoader = new androidx.webkit.WebViewAssetLoader.Builder()
                    .setDomain(BUNDLED_CONTENT_DOMAIN)
                    .addPathHandler(
                            "/",
                            new androidx.webkit.WebViewAssetLoader.AssetsPathHandler(
                                    activity))
                    .build();
        } else {
            // Do not allow the loaded page to access local files.
            webSettings.setAllowFileAccess(false);
        }

        // The client keeps this exact view, and reset compares eval callbacks and crashes against
        // the current view, so stale clients and views are told apart.
        webViewClient = new WebViewClient(view, assetLoader);
        view.setWebViewClient(webViewClient);
        view.setWebChromeClient(new WebChromeClient());

        // Built once per view from the injections added so far. Later addScriptInjection calls are
        // rejected while this view exists, but after reset they are accepted again and included in
        // the next build.
        injectionsScript = "";
        injectionsScript += "if (!window._GCS_injectionsExecuted) {\n";
        injectionsScript += "   try {\n";
        // Every entry runs inside one try block, so an exception in one script skips the scripts
        // after it.
        for (String script : scriptInjections) {
            injectionsScript += script;
        }
        injectionsScript += "   } catch (err) {\n";
        injectionsScript += "       console.error('Script injections failed: ', err);\n";
        injectionsScript += "   }\n";
        // Set even after a failure, so the guard makes the many executeInjections calls during a
        // load run the scripts once per page; a new page gets a fresh window and runs them again.
        injectionsScript += "   window._GCS_injectionsExecuted = true;\n";
        injectionsScript += "}\n";
        Log.d(TAG, "The following script will be injected for each WebView page:\n" + injectionsScript);

        // Lets a custom presenter attach or configure the view before any show.
        presenter.setupWebView(this);
    }

    /**
     * Disposing the client first makes late callbacks from the old view stop reporting states and
     * reject navigations. Clearing view makes the next loadUrl build a new view, and pending eval
     * callbacks then see a different view and drop their results. scriptInjections is kept.
     */
    protected void reset() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                presenter.hide(WebView.this);
                webViewClient.dispose();
                view.stopLoading();
                view.destroy();
                webViewClient = null;
                view = null;
            }
        });
    }

    /**
     * Unlike the back key, this ignores enableNavigation and does not notify the client first, so
     * the client treats the resulting page start as a user action.
     */
    protected void goBack() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    Log.w(TAG, "No page loaded");
                    return;
                }
                view.goBack();
            }
        });
    }

    /**
     * Posted like everything else, so it must be called before loadUrl. Example: loadUrl then
     * addScriptInjection posts two runnables; the first builds the view, and the second is then
     * rejected with a warning.
     */
    protected void addScriptInjection(String script) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    Log.w(TAG, "Script injection added after webview is initialized");
                    return;
                }
                scriptInjections.add(script);
            }
        });
    }

    /**
     * id 0 means the caller wants no result, so no callback is created.
     */
    protected void eval(String script, int id) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    Log.w(TAG, "No page loaded");
                    return;
                }
                // Captured so that a result arriving after reset or after the view is rebuilt can
                // be recognised and dropped.
                final android.webkit.WebView currentWebView = view;
                view.evaluateJavascript(script, id == 0 ? null : new android.webkit.ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                        if (currentWebView != view) {
                            return;
                        }
                        // evaluateJavascript delivers a JSON-encoded value, so eval("1+1", 7)
                        // reports "2" under id 7; a null result is sent as the string "null".
                        final String finalResult = result != null ? result : "null";
                        Utils.RunOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (disposed) {
                                    return;
                                }
                                onEvalResult(cppWebView, id, finalResult);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The first call builds the view. The client then decides whether to start the load now or
     * queue it behind the load in progress.
     */
    protected void loadUrl(String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    initializeWebView();
                }
                String fullUrl = url.startsWith("/") ? BUNDLED_CONTENT_ORIGIN + url : url;
                webViewClient.onLoadUrl(fullUrl);
            }
        });
    }

    /**
     * Reports an empty string when no view exists or the view has no URL yet. The URL is read on
     * the UI thread before the report is posted.
     */
    protected void getUrl(final int resultId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String url = (view == null || view.getUrl() == null ? "" : view.getUrl());
                Utils.RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (disposed) {
                            return;
                        }
                        onGetUrlResult(cppWebView, resultId, url);
                    }
                });
            }
        });
    }

    /**
     * The flag is written under the same lock that shouldLoadUrl holds when reading it, so
     * navigations decided after this point see it.
     */
    protected void dispose() {
        synchronized (this) {
            disposed = true;
        }
        reset();
    }

    /**
     * Turns the WebView's page events into one load result per navigation.
     * navigationCurrentLoadUrl is the URL started by onLoadUrl, navigationPendingLoadUrl is the
     * next URL waiting for the current page to settle, and navigationUserAction marks a load not
     * started by onLoadUrl. checkPageSettle reports the outcome, clears all of this state and
     * starts any pending URL. All methods except shouldInterceptRequest run on the UI thread.
     */
    public class WebViewClient extends android.webkit.WebViewClient {
        /**
         * The order matters: checks against CANCEL and FAILURE mean "nothing final reported yet",
         * and 0 in navigationLastReportedState means nothing reported at all.
         */
        protected static final int LOAD_URL_STATE_START = 1;
        protected static final int LOAD_URL_STATE_CANCEL = LOAD_URL_STATE_START + 1;
        protected static final int LOAD_URL_STATE_FAILURE = LOAD_URL_STATE_CANCEL + 1;
        protected static final int LOAD_URL_STATE_ERROR = LOAD_URL_STATE_FAILURE + 1;
        protected static final int LOAD_URL_STATE_SUCCESS = LOAD_URL_STATE_ERROR + 1;

        WebViewClient(android.webkit.WebView webView, androidx.webkit.WebViewAssetLoader assetLoader) {
            this.webView = webView;
            this.assetLoader = assetLoader;
        }

        /**
         * Called off the UI thread. A null response from both the asset loader and super lets the
         * WebView fetch the URL itself.
         */
        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
            Log.d(TAG, "WebViewClient.shouldInterceptRequest (new): url=" + request.getUrl().toString() + ", isForMainFrame=" + request.isForMainFrame());
            android.webkit.WebResourceResponse response = null;
            if (assetLoader != null) {
                response = assetLoader.shouldInterceptRequest(request.getUrl());
                // getPath excludes the query string, so "/app.js?v=2" still gets the JavaScript
                // MIME type here.
                if (response != null && request.getUrl().getPath().endsWith(".js")) {
                    // Serve bundled scripts with a JavaScript MIME type.
                    response.setMimeType("text/javascript");
                }
            }
            if (response == null) {
                return super.shouldInterceptRequest(view, request);
            }
            return response;
        }

        /**
         * String-based overload with the same logic. Here the whole URL is checked, so
         * "/app.js?v=2" ends in "=2" and keeps the loader's MIME type.
         */
        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
            Log.d(TAG, "WebViewClient.shouldInterceptRequest (old): url=" + url);
            android.webkit.WebResourceResponse response = null;
            if (assetLoader != null) {
                response = assetLoader.shouldInterceptRequest(Uri.parse(url));
                if (response != null && url.endsWith(".js")) {
                    response.setMimeType("text/javascript");
                }
            }
            if (response == null) {
                return super.shouldInterceptRequest(view, url);
            }
            return response;
        }

        /**
         * Native code is asked first, and true cancels the navigation. While a URL is queued the
         * navigation is allowed without marking a user action. A main-frame navigation with no
         * onLoadUrl load in flight is marked as a user action so that it is reported when it
         * settles.
         */
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
            Log.d(TAG, "WebViewClient.shouldOverrideUrlLoading: url=" + request.getUrl().toString());
            if (!shouldLoadUrl(request.getUrl().toString())) {
                return true;
            }
            if (navigationPendingLoadUrl != null) {
                return false;
            }
            if (request.isForMainFrame() && navigationCurrentLoadUrl == null) {
                navigationUserAction = true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * This overload neither consults native code nor marks a user action.
         */
        @Deprecated
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            // Simply return false to allow the WebView to continue with processing the URL.
            return false;
        }

        /**
         * Insets are reapplied for the new page, and injections are attempted as early as
         * possible. A start with no onLoadUrl load in flight (link, history, reload or goBack) is
         * marked as a user action.
         */
        @Override
        public void onPageStarted(android.webkit.WebView view, String url, Bitmap favIcon) {
            super.onPageStarted(view, url, favIcon);
            view.requestApplyInsets();
            Log.d(TAG, "WebViewClient.onPageStarted: url=" + url);
            executeInjections();
            if (navigationCurrentLoadUrl == null) {
                // A load that was not started through onLoadUrl.
                navigationUserAction = true;
            }
        }

        /**
         * Frames and other URLs are ignored. Only the root page sets the commit flag, and settling
         * still also needs onPageFinished.
         */
        @Override
        public void onPageCommitVisible(android.webkit.WebView view, String url) {
            super.onPageCommitVisible(view, url);
            view.requestApplyInsets();
            Log.d(TAG, "WebViewClient.onPageCommitVisible: url=" + url);
            executeInjections();
            if (url.equals(view.getUrl())) {
                // Event is for root content.
                receivedPageCommit = true;
                checkPageSettle(true);
            }
        }

        /**
         * SSL errors are matched by exact URL and the set is cleared on every finish. With
         * isFullyLoaded false, settling does not wait for a commit. Example: onLoadUrl(B) during A
         * queues B and stops A; A's finish then settles without a commit and starts B.
         */
        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "WebViewClient.onPageFinished: url=" + url);
            executeInjections();
            receivedPageFinish = true;
            boolean hasErrors = receivedSslErrorUrls.contains(url);
            receivedSslErrorUrls.clear();
            if (hasErrors) {
                receivedMainFrameErrors = true;
            }
            // Not fully loaded while another URL is pending or the page had SSL errors.
            checkPageSettle(navigationPendingLoadUrl == null && !hasErrors);
        }

        /**
         * Only main-frame HTTP errors count; failing subresources do not change the result.
         */
        @Override
        public void onReceivedHttpError(android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse response) {
            super.onReceivedHttpError(view, request, response);
            Log.d(TAG, "WebViewClient.onReceivedHttpError: url=" + request.getUrl() + ", error_code=" + response.getStatusCode() + ", error_msg=" + response.getReasonPhrase());
            if (request.isForMainFrame()) {
                receivedMainFrameErrors = true;
            }
        }

        /**
         * super keeps the platform's default handling of the certificate error; the URL is kept so
         * that onPageFinished can treat that page as failed.
         */
        @Override
        public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
            Log.d(TAG, "WebViewClient.onReceivedSslError: error=" + error + ", error_url=" + error.getUrl());
            // Checked in onPageFinished.
            receivedSslErrorUrls.add(error.getUrl());
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Only the newer overload records main-frame errors.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d(TAG, "WebViewClient.onReceivedError (new): url=" + request.getUrl().toString() + ", error_code=" + error.getErrorCode() + ", error_msg=" + error.getDescription() + ", req_url=" + request.getUrl().toString());
            if (request.isForMainFrame()) {
                receivedMainFrameErrors = true;
            }
        }

        /**
         * Called by WebChromeClient on each progress step. The injection guard makes repeated
         * calls harmless after the first run on a page.
         */
        public void onLoadProgressChanged(android.webkit.WebView view, int newProgress) {
            Log.d(TAG, "WebViewClient.onLoadProgressChanged: progress=" + newProgress);
            executeInjections();
        }

        /**
         * Three cases: idle starts the load and reports START; an onLoadUrl load in flight is
         * replaced; a user load in progress delays this one. Example: A started, then B: B is
         * queued, A is stopped and reported as cancelled. A third URL C then replaces B, and
         * cancel is not reported again because the state is already CANCEL.
         */
        public void onLoadUrl(String url) {
            Log.d(TAG, "WebViewClient.onLoadUrl: url=" + url);
            if (navigationCurrentLoadUrl != null) {
                // Queue the new URL, stop the current load and report it as cancelled.
                // The queued URL is loaded once the page settles.
                navigationPendingLoadUrl = url;
                webView.stopLoading();
                if (navigationLastReportedState < LOAD_URL_STATE_CANCEL) {
                    String lastLoadUrl = navigationCurrentLoadUrl;
                    navigationLastReportedState = LOAD_URL_STATE_CANCEL;
                    reportLoadUrlState(lastLoadUrl, LOAD_URL_STATE_CANCEL);
                }
                return;
            }
            // No state is reported for this URL until the user load settles and onLoadUrl runs
            // again for it.
            if (navigationUserAction) {
                // Wait for the user-initiated load to settle first.
                navigationPendingLoadUrl = url;
                webView.stopLoading();
                return;
            }
            navigationCurrentLoadUrl = url;
            navigationLastReportedState = LOAD_URL_STATE_START;
            reportLoadUrlState(url, LOAD_URL_STATE_START);
            webView.loadUrl(url);
        }

        /**
         * Only sets a flag: afterwards every navigation is refused and no state is reported.
         */
        public void dispose() {
            clientDisposed = true;
        }

        /**
         * A crash of the current view is handled by posting reset, and returning true keeps the
         * app process alive. Other cases, including a renderer killed by the system, fall through
         * to super.
         */
        @Override
        public boolean onRenderProcessGone(android.webkit.WebView view, android.webkit.RenderProcessGoneDetail detail) {
            Log.d(TAG, "WebViewClient.onRenderProcessGone: did_crash=" + (detail != null && detail.didCrash()));
            if (view == WebView.this.view && detail != null && detail.didCrash()) {
                WebView.this.reset();
                return true;
            }
            return super.onRenderProcessGone(view, detail);
        }

        /**
         * A page settles once it has finished and, when fully loaded, also committed. A result is
         * reported only if nothing final was reported yet.
         */
        protected void checkPageSettle(boolean isFullyLoaded) {
            // Settled once finished, and also committed when fully loaded.
            if (!receivedPageFinish || (!receivedPageCommit && isFullyLoaded)) {
                return;
            }
            // An onLoadUrl load reports ERROR when fully loaded with errors, FAILURE when cut
            // short with errors, and SUCCESS otherwise; a load already reported as cancelled
            // reports nothing more. Example: a 404 main page after onLoadUrl reports ERROR, which
            // native code receives as 3.
            if (navigationLastReportedState < LOAD_URL_STATE_FAILURE) {
                if (navigationCurrentLoadUrl != null) {
                    if (navigationLastReportedState != LOAD_URL_STATE_CANCEL) {
                        if (receivedMainFrameErrors) {
                            reportLoadUrlState(navigationCurrentLoadUrl, isFullyLoaded ? LOAD_URL_STATE_ERROR : LOAD_URL_STATE_FAILURE);
                        } else {
                            reportLoadUrlState(navigationCurrentLoadUrl, LOAD_URL_STATE_SUCCESS);
                        }
                    }
                } else if (navigationUserAction && navigationPendingLoadUrl == null) {
                    // Pure user action signal.
                    if (receivedMainFrameErrors) {
                        // A user load cut short with errors reports nothing; a user load without
                        // errors reports SUCCESS under the WebView's current URL.
                        if (isFullyLoaded) {
                            reportLoadUrlState(webView.getUrl(), LOAD_URL_STATE_ERROR);
                        }
                    } else {
                        reportLoadUrlState(webView.getUrl(), LOAD_URL_STATE_SUCCESS);
                    }
                }
            }
            // All per-load state is cleared before the pending URL starts, so onLoadUrl sees an
            // idle client and takes its first branch.
            receivedMainFrameErrors = false;
            receivedPageCommit = false;
            receivedPageFinish = false;
            navigationUserAction = false;
            navigationCurrentLoadUrl = null;
            receivedSslErrorUrls.clear();
            navigationLastReportedState = 0;
            String url = navigationPendingLoadUrl;
            if (url != null) {
                navigationPendingLoadUrl = null;
                onLoadUrl(url);
            }
        }

        /**
         * Skipped until the WebView has a URL, that is before the first navigation.
         */
        protected void executeInjections() {
            if (webView.getUrl() != null) {
                webView.evaluateJavascript(injectionsScript, null);
            }
        }

        /**
         * A disposed client refuses every navigation without calling native code.
         */
        protected boolean shouldLoadUrl(String url) {
            if (clientDisposed) {
                return false;
            }
            synchronized (WebView.this) {
                return !disposed && WebView.onInterceptRequest(cppWebView, url);
            }
        }

        /**
         * clientDisposed is checked at once and disposed again when the posted runnable runs.
         * Subtracting one maps START through SUCCESS, 1 to 5, onto 0 to 4.
         */
        protected void reportLoadUrlState(final String url, final int state) {
            if (clientDisposed) {
                return;
            }
            Utils.RunOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (disposed) {
                        return;
                    }
                    WebView.onLoadUrlState(cppWebView, url, state - 1);
                }
            });
        }

        protected final android.webkit.WebView webView;
        protected final androidx.webkit.WebViewAssetLoader assetLoader;
        protected boolean clientDisposed;
        /**
         * Non-null only while an onLoadUrl load is in progress.
         */
        protected String navigationCurrentLoadUrl;
        protected String navigationPendingLoadUrl;
        /**
         * Holds 0, START or CANCEL; the final states are never stored because checkPageSettle
         * resets the state right after reporting them.
         */
        protected int navigationLastReportedState;
        protected boolean navigationUserAction;
        protected boolean receivedPageCommit;
        protected boolean receivedPageFinish;
        protected boolean receivedMainFrameErrors;
        /**
         * Filled by onReceivedSslError and emptied by onPageFinished and checkPageSettle.
         */
        protected final HashSet<String> receivedSslErrorUrls = new HashSet<String>();
    };

    // Forwards JavaScript console messages to the log.
    public class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
            Log.d(TAG, consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId() );
            return true;
        }

        /**
         * webViewClient is null after reset, so progress from a view being torn down is ignored.
         */
        @Override
        public void onProgressChanged(android.webkit.WebView view, int newProgress) {
            if (webViewClient != null) {
                webViewClient.onLoadProgressChanged(view, newProgress);
            }
        }

        /**
         * A non-null bitmap is used as the poster for video elements that have none.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            return defaultPoster;
        }

        /**
         * A new ARGB_8888 bitmap starts with all pixels zero, so this 10 by 10 poster is fully
         * transparent.
         */
        private Bitmap defaultPoster = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    };

    /**
     * Detects the soft keyboard by watching layouts of the activity's content view and notifies
     * listeners only when the open or closed state changes.
     */
    private static class KeyboardHelper
    {
        public KeyboardHelper(android.app.Activity activity)
        {
            this.activity = activity;
            this.listeners = new ArrayList<IKeyboardListener>();
            registerViewObserver(activity);
        }

        public void dispose()
        {
            unregisterViewObserver(activity);
        }

        public void addListener(IKeyboardListener listener)
        {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }

        public void removeListener(IKeyboardListener listener)
        {
            if (listeners.contains(listener))
                listeners.remove(listener);
        }

        /**
         * Converted to pixels once per listener. Example: at 480 dpi, 100 dp is 300 px.
         */
        final float KEYBOARD_VISIBLE_THRESHOLD_IN_DP = 100;
        android.app.Activity activity;
        ArrayList<IKeyboardListener> listeners;
        android.view.ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;

        private void registerViewObserver(final android.app.Activity activity)
        {
            // The first child of android.R.id.content is the activity's own layout, not the
            // dialog's, so this tracks the keyboard over the activity window.
            final android.view.View rootView = ((android.view.ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);

            onGlobalLayoutListener = new android.view.ViewTreeObserver.OnGlobalLayoutListener()
            {
                private final android.graphics.Rect rect = new android.graphics.Rect();
                private final int visibleThreshold = convertDpToPixels(activity, KEYBOARD_VISIBLE_THRESHOLD_IN_DP);
                private boolean oldVisibilityState = false;

                @Override
                public void onGlobalLayout()
                {
                    rootView.getWindowVisibleDisplayFrame(rect);
                    // The keyboard counts as open when the visible frame is shorter than the root
                    // view by more than the threshold. Example: a 2400 px root, a 1500 px visible
                    // frame and a 300 px threshold give 900 > 300, so it is open.
                    final boolean isOpen = (rootView.getRootView().getHeight() - rect.height() > visibleThreshold);

                    // Repeated layouts with the same state notify no one.
                    if (isOpen == oldVisibilityState)
                        return;

                    oldVisibilityState = isOpen;
                    notifyListeners(isOpen);
                }
            };

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        }

        private void unregisterViewObserver(android.app.Activity activity)
        {
            final android.view.View rootView = ((android.view.ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
        }

        private void notifyListeners(boolean visibility)
        {
            for (int i=0; i<listeners.size(); i++)
                listeners.get(i).onKeyboardVisibilityChange(visibility);
        }

        /**
         * Scales dp by densityDpi / 160 and rounds. Example: 100 dp at 440 dpi is 100 * 2.75 = 275
         * px.
         */
        public static int convertDpToPixels(android.app.Activity activity, float dp)
        {
            android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int px = Math.round(dp * (metrics.densityDpi / (float)android.util.DisplayMetrics.DENSITY_DEFAULT));
            return px;
        }
    }

    /**
     * Window and focus handling shared by both dialog fragment types.
     */
    public static class DialogHelper
    {
        /**
         * Checked on every call; true only when the UnityPlayer class can be loaded.
         */
        public static boolean isRunningInUnity()
        {
            try {
                return Class.forName("com.unity3d.player.UnityPlayer") != null;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        /**
         * Resumes the WebView and reapplies insets, then restores window focus and hides the
         * system UI.
         */
        public static void onResume(Dialog dialog, boolean paused)
        {
            android.webkit.WebView webView = null;
            if (dialog.getGcsWebView() != null) {
                webView = dialog.getGcsWebView().getView();
                if (webView != null) {
                    webView.onResume();
                    webView.requestApplyInsets();
                }
            }
            android.app.Dialog platformDialog = dialog.getDialog();
            if (platformDialog != null) {
                Window window = platformDialog.getWindow();
                if (window != null) {
                    // Focus sequence: onCreateDialog makes the window non-focusable, the first
                    // resume (paused false) clears that at once, a later pause with
                    // isRunningInUnity true sets it again, and the next resume clears it 1000 ms
                    // later. When that delay is needed but no view exists, the flag stays set.
                    if (paused) {
                        if (isRunningInUnity() && webView != null) {
                            // After a pause in Unity, make the window focusable again only after a second.
                            webView.postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                }
                            }, 1000);
                        }
                    } else {
                        // The first resume after the dialog is created always takes this path.
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                    hideSystemUi(window.getDecorView());
                }
            }
        }

        /**
         * Makes the dialog window fill the screen and draw behind the bars, keeps it non-focusable
         * until onResume, and gives the WebView focus so that its key listener receives the back
         * key.
         */
        public static void onCreateDialog(Dialog impl, android.app.Dialog platformDialog)
        {
            android.view.Window window = platformDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(window.getAttributes());
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                // From API 28 the window may extend into the display cutout along the short edges.
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                window.setAttributes(params);
                // From API 30 the decor view stops fitting system windows, so content draws behind
                // the bars.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    window.setDecorFitsSystemWindows(false);
                }

                android.view.View decorView = window.getDecorView();
                if (decorView != null) {
                    // Hide the system bars again whenever the dialog regains focus.
                    decorView.getViewTreeObserver().addOnWindowFocusChangeListener(new android.view.ViewTreeObserver.OnWindowFocusChangeListener() {
                        @Override
                        public void onWindowFocusChanged(boolean hasFocus)
                        {
                            if (hasFocus) {
                                hideSystemUi(impl);
                            }
                        }
                    });
                }
                // The dialog window starts out non-focusable.
                window.setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                hideSystemUi(window.getDecorView());
            }
            // Skipped when the fragment has no WebView or the view has not been created.
            if (!(impl.getGcsWebView() == null || impl.getGcsWebView().getView() == null)) {
                impl.getGcsWebView().getView().requestFocus();
            }
        }

        public static void hideSystemUi(Dialog dialog)
        {
            android.app.Dialog platformDialog = dialog.getDialog();
            if (platformDialog != null) {
                Window window = platformDialog.getWindow();
                if (window != null) {
                    hideSystemUi(window.getDecorView());
                }
            }
        }


        /**
         * From API 30 with an insets controller, only the navigation bar is hidden, and a swipe
         * shows it briefly. Otherwise the legacy flags hide both status and navigation bars in
         * sticky immersive mode.
         */
        public static void hideSystemUi(View view)
        {
            if (view != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R && view.getWindowInsetsController() != null) {
                    view.getWindowInsetsController().setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                    view.getWindowInsetsController().hide(android.view.WindowInsets.Type.navigationBars());
                } else {
                    view.setSystemUiVisibility(
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            }
        }
    }

    private interface IKeyboardListener
    {
        void onKeyboardVisibilityChange(boolean visible);
    }

    /**
     * Exposed to page JavaScript as _WebViewFeatures; interface methods are called on a WebView
     * background thread, not the UI thread.
     */
    private class FeaturesInterface {
        @SuppressWarnings("unused")
        @android.webkit.JavascriptInterface
        public void copyToClipboard(final String text) {
            try {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The text is placed on the system clipboard as plain text under a fixed
                    // label.
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied text", text);
                    clipboard.setPrimaryClip(clip);
                }
            } catch (Exception ex) {
                // Failures are only printed, and the page's writeText call still returns normally.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Exposed as window.GCS only when bindings are enabled.
     */
    private class GcsInterface {
        @SuppressWarnings("unused")
        @android.webkit.JavascriptInterface
        public String getScriptInjections() {
            // The same combined script that initializeWebView built and that executeInjections
            // runs.
            return injectionsScript;
        }

        @SuppressWarnings("unused")
        @android.webkit.JavascriptInterface
        public void _postMessage(final String message) {
            // Messages are forwarded only while not disposed, and disposed is checked when the
            // posted runnable runs.
            Utils.RunOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (disposed) {
                        return;
                    }
                    WebView.onMessageReceived(cppWebView, message);
                }
            });
        }
    }

    public final Activity activity;
    public final long cppWebView;
    /**
     * Replaced only through setPresenter, which never stores null.
     */
    protected Presenter presenter = new DefaultPresenter();
    public final Settings settings;
    /**
     * Built by the first loadUrl and cleared by reset; all access happens on the UI thread.
     */
    protected android.webkit.WebView view;
    protected WebViewClient webViewClient;
    /**
     * Read without the lock by the posted callbacks, and under the lock by shouldLoadUrl.
     */
    protected boolean disposed;
    protected String injectionsScript;
    /**
     * Grows only while no view exists; it is read when initializeWebView builds the injection
     * script.
     */
    protected final ArrayList<String> scriptInjections = new ArrayList<String>();

    // ---------------------------------------------------------------------------------------------
    // Constants

    private static final String TAG = "GcsWebView";
    /**
     * Must match the host in BUNDLED_CONTENT_ORIGIN, because the asset loader answers only this
     * domain while loadUrl prefixes that origin to "/" paths.
     */
    public static final String BUNDLED_CONTENT_DOMAIN = "webview.gcs.example";
    public static final String BUNDLED_CONTENT_ORIGIN = "https://webview.gcs.example";
}
