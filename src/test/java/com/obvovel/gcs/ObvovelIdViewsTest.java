/*
 * Robolectric tests for ObvovelIdViews, a static plug-in API that opens its own activity with a
 * WebView that loads pages under PAGES, adding a URL fragment with parameters. Each test calls the
 * static API from a game activity, then starts the activity from the recorded intent through open
 * and drives it through its page bridge, its WebViewClient, its back button and its lifecycle.
 * ShadowObvovelIdViews records the native calls the plug-in makes, and its invokeHandled flag
 * stands in for native code that will answer an invoke later.
 */
package com.obvovel.gcs;

import static com.obvovel.gcs.GcsWebViewTest.bridge;
import static com.obvovel.gcs.GcsWebViewTest.call;
import static com.obvovel.gcs.GcsWebViewTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import engine.ShadowObvovelIdViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ObvovelIdViewsTest {
    private static final String PAGES = "https://id.obvovel.com/assets/Content/html/";
    private UnityPlayerActivity game;
    private ActivityController<ObvovelIdViews> pages;

    @Before
    public void setUp() {
        ShadowObvovelIdViews.clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (pages != null) {
            pages.pause().stop().destroy();
        }
    }

    /** Starts the activity the way the system does for the intent the plug-in started. */
    private WebView open() {
        // The plug-in only records an intent on the game activity, so the test has to build the
        // activity from that intent itself, and it fails early if the target is a different class.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(ObvovelIdViews.class.getName(), intent.getComponent().getClassName());
        pages = Robolectric.buildActivity(ObvovelIdViews.class, intent).setup();
        // The WebView is expected to be the first child of the activity's content view.
        return (WebView) ((ViewGroup) pages.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void engineShowsVerifyPageWhichClosesThroughThePageBridge() throws Exception {
        ObvovelIdViews.init(game);
        ObvovelIdViews.showVerify("a b@x.org", true);
        WebView view = open();

        // The email goes into the fragment form-encoded, with the space becoming + and @ becoming
        // %40, followed by the orientation and the default locale's language.
        String url = PAGES + "verify.html#email=a+b%40x.org&orientation=portrait&language=" + Locale.getDefault().getLanguage();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());

        bridge(view, "Android", "invoke", "{\"action\":\"close\",\"id\":\"1\",\"args\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        // The close action finishes the activity and also finishes the page's call with its id, so
        // the page's promise for "1" settles.
        assertTrue(pages.get().isFinishing());
        assertEquals("window.NidUiNativeReceiver.invokeFinish(...[\"1\"])", shadowOf(view).getLastEvaluatedJavascript());
        // Pausing the activity is what reports the closed state; until then, only the open state
        // true has been recorded.
        pages.pause();
        assertEquals(Arrays.asList(call("nativeInit"), call("nativeGetGameLanguage"), call("nativeReportOpenState", true),
                call("nativeReportOpenState", false)), ShadowObvovelIdViews.calls);
    }

    @Test
    public void showViewLoadsIntoTheOpenPageOrStartsItOnlyWhenAllowed() {
        ObvovelIdViews.init(game, "session");
        ObvovelIdViews.showView("login", false);
        // With false, showView does nothing while no page is open, so no activity is started.
        assertNull(shadowOf(game).getNextStartedActivity());
        ObvovelIdViews.showView("login", true);
        WebView view = open();
        assertEquals(PAGES + "login.html#orientation=portrait&language=" + Locale.getDefault().getLanguage(), shadowOf(view).getLastLoadedUrl());

        ObvovelIdViews.showView("verify", "#email=x", false);
        // With a page already open, the new view loads into it after the looper runs, keeping the
        // fragment it was given and adding orientation and language.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGES + "verify.html#email=x&orientation=portrait&language=" + Locale.getDefault().getLanguage(), shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(game).getNextStartedActivity());

        // Links to other hosts leave the app; links on the pages' host stay.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://help.example/faq", true)));
        // The other host's link is overridden and handed to the system as an activity started with
        // that URL as its data.
        assertEquals("https://help.example/faq", shadowOf(game.getApplication()).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(PAGES + "login.html", true)));

        ObvovelIdViews.hideView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pages.get().isFinishing());
    }

    @Test
    public void pageBridgeCallsNativeAndRepliesReachThePage() throws Exception {
        ObvovelIdViews.init(game);
        ObvovelIdViews.showView("login", true);
        WebView view = open();
        ShadowWebView shadow = shadowOf(view);
        // The records made while opening are cleared, so only the bridge calls below are compared.
        ShadowObvovelIdViews.clear();

        // Only "default_screen" produces a native call, so "other_screen" leaves no record.
        bridge(view, "Android", "open", "default_screen");
        bridge(view, "Android", "open", "other_screen");
        bridge(view, "Android", "copyToClipboard", "code", "1234");
        assertEquals("1234", ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // Native code that will not answer: the call is finished at once.
        bridge(view, "Android", "invoke", "{\"action\":\"login\",\"id\":\"2\",\"args\":{\"user\":\"u\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.NidUiNativeReceiver.invokeFinish(...[\"2\"])", shadow.getLastEvaluatedJavascript());
        // Native code that answers later, and a call without args: nothing goes to the page.
        ShadowObvovelIdViews.invokeHandled = true;
        bridge(view, "Android", "invoke", "{\"action\":\"login\",\"id\":\"3\",\"args\":{}}");
        // A call without args is not passed to native code at all, so it adds no nativeInvoke
        // record and sends nothing to the page.
        bridge(view, "Android", "invoke", "{\"action\":\"login\",\"id\":\"4\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.NidUiNativeReceiver.invokeFinish(...[\"2\"])", shadow.getLastEvaluatedJavascript());
        assertEquals(Arrays.asList(call("nativeShowDefault", true), call("nativeInvoke", "login", "2", "{\"user\":\"u\"}"),
                call("nativeInvoke", "login", "3", "{}")), ShadowObvovelIdViews.calls);

        List<String> sent = new ArrayList<>();
        // A reply is sent as [id, null, result] and an error as [id, error], so the page can tell
        // them apart by position.
        ObvovelIdViews.javascriptReply("3", "{\"a\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        sent.add(shadow.getLastEvaluatedJavascript());
        ObvovelIdViews.javascriptReplyError("3", "{\"code\":5}");
        shadowOf(Looper.getMainLooper()).idle();
        sent.add(shadow.getLastEvaluatedJavascript());
        ObvovelIdViews.javascriptFinish("3");
        // After javascriptFinish, the last script the page received is still the finish call for
        // "3", so the later "not json" reply sends nothing newer.
        ObvovelIdViews.javascriptReply("3", "not json");
        shadowOf(Looper.getMainLooper()).idle();
        sent.add(shadow.getLastEvaluatedJavascript());
        assertEquals(Arrays.asList("window.NidUiNativeReceiver.invokeReply(...[\"3\",null,{\"a\":1}])",
                "window.NidUiNativeReceiver.invokeReply(...[\"3\",{\"code\":5}])",
                "window.NidUiNativeReceiver.invokeFinish(...[\"3\"])"), sent);
    }

    @Test
    public void backAsksThePageFirstAndLifetimeHandlersFollowTheActivity() {
        List<String> events = new ArrayList<>();
        ObvovelIdViews.LifetimeHandler handler = new ObvovelIdViews.LifetimeHandler() {
            public void onPause() { events.add("pause"); }
            public void onResume() { events.add("resume"); }
        };
        ObvovelIdViews.registerLifetimeHandler(handler);
        // Registering the same handler twice still gives one callback per event, as the single
        // resume and the single pause show.
        ObvovelIdViews.registerLifetimeHandler(handler);
        ObvovelIdViews.init(game);
        ObvovelIdViews.showView("login", true);
        WebView view = open();
        pages.pause();
        ObvovelIdViews.unregisterLifetimeHandler(handler);
        // Once the handler is unregistered, this resume reaches nothing, so the list stays at the
        // resume from setup and the pause.
        pages.resume();
        assertEquals(Arrays.asList("resume", "pause"), events);

        ShadowWebView shadow = shadowOf(view);
        pages.get().onBackPressed();
        // Back first asks the page whether its receiver exists, and the reply to that check
        // decides what happens next.
        assertEquals("typeof window.NidUiNativeReceiver !== 'undefined'", shadow.getLastEvaluatedJavascript());
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("window.NidUiNativeReceiver.onHardwareBackButtonPressed();", shadow.getLastEvaluatedJavascript());
        assertFalse(pages.get().isFinishing());
        pages.get().onBackPressed();
        // When the page has no receiver, back finishes the activity instead of passing the press
        // to the page.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(pages.get().isFinishing());
    }
}
