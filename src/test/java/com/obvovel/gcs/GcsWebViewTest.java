/*
 * Robolectric tests for the engine-facing WebView wrapper: each test creates an instance through
 * ShadowGcsWebView under a native handle, drives the underlying Android WebView through its
 * shadow, its WebViewClient and its JavaScript interfaces, and then checks the native callbacks
 * that the shadow records in its shared calls list. Each record is a list that starts with the
 * callback name and the handle, followed by the arguments, so expected values are built with call
 * and compared in recorded order. The setUp and tearDown methods bracket every test with a fresh
 * activity and clear records, so no callbacks or instances carry over between tests.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayerActivity;

import engine.ShadowGcsWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GcsWebViewTest {
    private static final long CPP = 7;
    private static final String REMOTE = "https://news.example/page.html";
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() {
        // Empties the records before the activity exists, so anything the next steps report is
        // kept for the test.
        ShadowGcsWebView.clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        Utils.OnCreate(game.get());
    }

    @After
    public void tearDown() {
        // Undoes Utils.OnCreate before the activity itself is torn down, the reverse of setUp's
        // order.
        Utils.OnDestroy();
        game.pause().stop().destroy();
    }

    /**
     * Builds an expected record in the same layout as the shadow's entries (name, handle,
     * arguments), so the two can be compared with equals.
     */
    static List<Object> call(Object... parts) {
        return Arrays.asList(parts);
    }

    /**
     * Calls the first public method with a matching name on the object registered under name,
     * without checking the argument count, so an overloaded bridge method would resolve to
     * whichever overload reflection lists first.
     */
    static Object bridge(android.webkit.WebView view, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * A minimal main-frame or subframe GET request with a user gesture, no redirect and no
     * headers; only the URL and the frame flag vary between the tests.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the whole response stream as UTF-8 and closes it, so a bundled page can be searched
     * for text.
     */
    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    /**
     * Replays the client callbacks of a page load that finishes normally, in the order the
     * platform delivers them, so the wrapper reports a load from its start through to its end.
     */
    static void settle(android.webkit.WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        client.onPageCommitVisible(view, url);
        client.onPageFinished(view, url);
    }

    /**
     * Copies the records with this name in their recorded order, holding the list's lock so that
     * an append cannot change the list while it is being iterated.
     */
    private List<List<Object>> calls(String name) {
        List<List<Object>> found = new ArrayList<>();
        synchronized (ShadowGcsWebView.calls) {
            for (List<Object> c : ShadowGcsWebView.calls) {
                if (c.get(0).equals(name)) {
                    found.add(c);
                }
            }
        }
        return found;
    }

    @Test
    public void engineLoadsBundledPageShowsItAndHearsItsMessages() throws Exception {
        WebView gcsWebView = ShadowGcsWebView.create(CPP, Map.of("enableBundledContent", true, "enableBindings", true,
                "gcsVersion", "2.1", "gcsPlatform", 3));
        // The handle passed at creation is the key that WebView.getWebView uses to find the
        // instance.
        assertSame(gcsWebView, WebView.getWebView(CPP));

        gcsWebView.loadUrl("/Content/html/verify.html");
        android.webkit.WebView view = gcsWebView.getView();
        // A path that starts with a slash is loaded relative to the bundled-content origin rather
        // than as a remote URL.
        String url = WebView.BUNDLED_CONTENT_ORIGIN + "/Content/html/verify.html";
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // The user agent gets the configured gcsVersion and gcsPlatform appended, for example 2.1
        // and 3 become " GCS/2.1/3".
        assertTrue(view.getSettings().getUserAgentString().endsWith(" GCS/2.1/3"));
        WebResourceResponse page = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url, true));
        assertTrue(body(page).contains("Android.invoke"));

        settle(view, url);
        assertEquals(Arrays.asList(call("onLoadUrlState", CPP, url, 0), call("onLoadUrlState", CPP, url, 4)), calls("onLoadUrlState"));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("_GCS_injectionsExecuted"));

        gcsWebView.show();
        // show and hide are posted to the main thread, so the looper has to run before the view's
        // parent or the callbacks can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view.getParent());
        gcsWebView.hide();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(call("onShownStateChange", CPP, true), call("onShownStateChange", CPP, false)), calls("onShownStateChange"));

        bridge(view, "GCS", "_postMessage", "{\"ready\":true}");
        assertEquals(Collections.singletonList(call("onMessageReceived", CPP, "{\"ready\":true}")), calls("onMessageReceived"));
    }

    @Test
    public void loadStatesReachNativeInOrderAndNativeCanVetoNavigation() {
        WebView gcsWebView = ShadowGcsWebView.create(CPP, Map.of());
        gcsWebView.loadUrl(REMOTE);
        android.webkit.WebView view = gcsWebView.getView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertEquals(REMOTE, shadowOf(view).getLastLoadedUrl());

        // A second load while the first runs: the first is cancelled once and the second waits for it to settle.
        String next = "https://news.example/next.html";
        gcsWebView.loadUrl(next);
        gcsWebView.loadUrl(next);
        // While REMOTE is still loading, both requests for next are held back, and only REMOTE's
        // finish lets next start; the two requests for the same URL lead to a single load.
        assertEquals(REMOTE, shadowOf(view).getLastLoadedUrl());
        client.onPageFinished(view, REMOTE);
        assertEquals(next, shadowOf(view).getLastLoadedUrl());

        // A main-frame error on a page that fully loads gives ERROR.
        client.onReceivedHttpError(view, request(next, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        // The 404 is reported before the page settles, so the final state sent for next reflects
        // that error rather than a normal finish.
        settle(view, next);
        assertEquals(Arrays.asList(call("onLoadUrlState", CPP, REMOTE, 0), call("onLoadUrlState", CPP, REMOTE, 1),
                call("onLoadUrlState", CPP, next, 0), call("onLoadUrlState", CPP, next, 3)), calls("onLoadUrlState"));

        // A page-driven navigation asks native code; a veto stops it, and a disposed view loads nothing.
        String link = "https://news.example/link.html";
        assertFalse(client.shouldOverrideUrlLoading(view, request(link, true)));
        ShadowGcsWebView.allowRequests = false;
        // With the shadow's veto switched off, the same link is still offered to native code,
        // which is why both checks appear among the onInterceptRequest records.
        assertTrue(client.shouldOverrideUrlLoading(view, request(link, true)));
        assertEquals(Arrays.asList(call("onInterceptRequest", CPP, link), call("onInterceptRequest", CPP, link)), calls("onInterceptRequest"));
        // The veto is turned back on before the view is disposed, so the override that follows
        // comes from disposal alone, and the record count stays at two because native code is not
        // asked again.
        ShadowGcsWebView.allowRequests = true;
        gcsWebView.dispose();
        assertTrue(client.shouldOverrideUrlLoading(view, request(link, true)));
        assertEquals(2, calls("onInterceptRequest").size());
    }

    @Test
    public void evalGetUrlAndMessagesAnswerNativeUntilDisposed() throws Exception {
        WebView gcsWebView = ShadowGcsWebView.create(CPP, Map.of("enableBindings", true));
        // Asking for the URL before any page exists is still answered, with an empty string; the
        // eval issued before the load leaves no record at all.
        gcsWebView.getUrl(1);
        gcsWebView.eval("1+1", 2);
        gcsWebView.loadUrl(REMOTE);
        android.webkit.WebView view = gcsWebView.getView();
        gcsWebView.getUrl(3);

        gcsWebView.eval("6*7", 4);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("6*7", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        gcsWebView.eval("undefined", 5);
        // A null result from the page is passed to native code as the string "null" rather than as
        // null.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        // An eval with id 0 goes out with no callback, so native code receives no answer for it.
        gcsWebView.eval("ignored()", 0);
        assertNull(shadow.getLastEvaluatedJavascriptCallback());
        bridge(view, "GCS", "_postMessage", "hello");
        bridge(view, "_WebViewFeatures", "copyToClipboard", "copied");
        assertEquals("copied", ((ClipboardManager) game.get().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        gcsWebView.eval("late()", 6);
        gcsWebView.dispose();
        // Every answer that arrives after disposal is dropped: the late eval result, the message
        // and the getUrl request all leave no record.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        bridge(view, "GCS", "_postMessage", "after");
        gcsWebView.getUrl(7);
        assertTrue(gcsWebView.isDisposed());
        assertNull(gcsWebView.getView());
        assertTrue(shadow.wasDestroyCalled());
        // The records are grouped by callback name, so order is checked only within each kind and
        // not across kinds.
        List<List<Object>> answers = new ArrayList<>(calls("onGetUrlResult"));
        answers.addAll(calls("onEvalResult"));
        answers.addAll(calls("onMessageReceived"));
        assertEquals(Arrays.asList(call("onGetUrlResult", CPP, 1, ""), call("onGetUrlResult", CPP, 3, REMOTE),
                call("onEvalResult", CPP, 4, "42"), call("onEvalResult", CPP, 5, "null"),
                call("onMessageReceived", CPP, "hello")), answers);
    }

    @Test
    public void resetDropsTheViewAndScriptInjectionsTakeEffectOnTheNextLoad() throws Exception {
        WebView gcsWebView = ShadowGcsWebView.create(CPP, Map.of("enableBindings", true));
        gcsWebView.addScriptInjection("window.first = 1;");
        gcsWebView.loadUrl(REMOTE);
        android.webkit.WebView old = gcsWebView.getView();
        // The injection script is fixed when a view is created, so a script added after loadUrl
        // only appears on the next view.
        gcsWebView.addScriptInjection("window.tooLate = 1;");
        String script = (String) bridge(old, "GCS", "getScriptInjections");
        assertTrue(script.contains("window.first = 1;"));
        assertFalse(script.contains("tooLate"));

        gcsWebView.show();
        shadowOf(Looper.getMainLooper()).idle();
        gcsWebView.reset();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(gcsWebView.getView());
        // The stopped page still reports its end after the reset: nothing reaches native code.
        settle(old, REMOTE);
        // Calling show while no view exists records nothing, so the only shown-state changes are
        // the first show and the hide caused by the reset.
        gcsWebView.show();

        gcsWebView.addScriptInjection("window.second = 2;");
        gcsWebView.loadUrl(REMOTE);
        assertTrue(((String) bridge(gcsWebView.getView(), "GCS", "getScriptInjections")).contains("window.second = 2;"));
        assertEquals(Arrays.asList(call("onLoadUrlState", CPP, REMOTE, 0), call("onLoadUrlState", CPP, REMOTE, 0)), calls("onLoadUrlState"));
        assertEquals(Arrays.asList(call("onShownStateChange", CPP, true), call("onShownStateChange", CPP, false)), calls("onShownStateChange"));
    }

    @Test
    public void backKeyGoesBackOrTellsThePageAndPresenterCanBeSwapped() {
        List<String> presented = new ArrayList<>();
        WebView.Presenter presenter = new WebView.Presenter() {
            public void setupWebView(WebView w) { presented.add("setup"); }
            public void show(WebView w) { presented.add("show"); }
            public void hide(WebView w) { presented.add("hide"); }
        };
        WebView bindings = ShadowGcsWebView.create(CPP, Map.of("enableBindings", true));
        bindings.setPresenter(presenter);
        // This show comes before any view exists and reaches no presenter, so the first presenter
        // entry is the setup done by loadUrl.
        bindings.show();
        bindings.loadUrl(REMOTE);
        bindings.show();
        bindings.hide();
        // With bindings enabled, the back key is consumed and passed to the page as an
        // 'android_back' message instead of navigating.
        assertTrue(back(bindings.getView()));
        assertEquals("window.GCS._postFromNative('android_back')", shadowOf(bindings.getView()).getLastEvaluatedJavascript());
        // Removing the presenter hides the view through the old presenter once more, which
        // produces the second "hide" entry; after that, show falls back to attaching the view
        // itself.
        bindings.setPresenter(null);
        assertEquals(Arrays.asList("setup", "show", "hide", "hide"), presented);
        bindings.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bindings.getView().getParent());

        WebView navigation = ShadowGcsWebView.create(8, Map.of("enableNavigation", true));
        navigation.loadUrl(REMOTE);
        android.webkit.WebView view = navigation.getView();
        // With navigation enabled, the back key is consumed only when the view can go back in its
        // history.
        assertFalse(back(view));
        shadowOf(view).setCanGoBack(true);
        assertTrue(back(view));
        navigation.goBack();
        // One call comes from the back key and one from goBack, so both paths end up in the same
        // history call.
        assertEquals(2, shadowOf(view).getGoBackInvocations());
    }

    /**
     * Fetches the key listener that was registered on the view through View's internal listener
     * info, and sends it a back-key press; this fails with a NullPointerException if no listener
     * was set.
     */
    private static boolean back(android.webkit.WebView view) {
        Object listenerInfo = ReflectionHelpers.callInstanceMethod(View.class, view, "getListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(listenerInfo, "mOnKeyListener");
        return listener.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
