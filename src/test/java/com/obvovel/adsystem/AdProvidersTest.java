/*
 * Drives the ad system as the engine does, under Robolectric. start() builds AdSystem,
 * Communicator, Events and Video against a local server that returns a JSON configuration, then
 * waits for the response. Each test then checks two things: the callbacks that gameVideo records
 * in game, and the messages the SDK classes log under their tags, which logs() reads back. Tests
 * that use AdMob call consent() first, because MobileAds initializes only once the consent form is
 * closed. setUp refills params, and tearDown closes the server.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.EModule;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.unity3d.player.UnityPlayerActivity;

import gameserver.GameServer;
import engine.ShadowGcsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The ad providers (AdMob, AppLovin, Taku, Adjust, Feishu) driven through the ad system the way the
 * engine's scripts drive it, against the game's server stand-in and the ad SDK stand-ins, which log
 * what they are given.
 */
@RunWith(RobolectricTestRunner.class)
public class AdProvidersTest
{
	/**
	 * Ad keys are grouped per provider and keyed by category. AdMob's rewarded_p1 and rewarded_p2
	 * are both rewarded units, and the first test expects them loaded in that listed order.
	 * eventkeys maps event names to the tokens Adjust receives.
	 */
	private static final String CONFIG = "{\"Video\": \"AdMob\", \"Banner\": \"AdMob\", \"adkeys\": {"
		+ "\"AdMob\": {\"rewarded_p1\": \"\", \"rewarded_p2\": \"ca-rewarded\", \"interstitial\": \"ca-interstitial\", \"main_appopenad\": \"ca-appopen\"},"
		+ "\"Taku\": {\"rewarded\": \"tk-rewarded\", \"interstitial\": \"tk-interstitial\"}},"
		+ "\"eventkeys\": {\"Purchase\": \"tok-purchase\", \"LevelUp\": \"tok-level\", \"AdReward\": \"tok-reward\", \"AdImpression\": \"tok-impression\"},"
		+ "\"testmode\": false}";

	/**
	 * The list is synchronized so that callbacks appending from other threads and the test thread
	 * polling it through Await do not race on the list.
	 */
	private final List<String> game = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Maps EKey constants to values. The same map goes to Communicator, Events, Video and
	 * Provider.Build, so a test that adds a key before start(), as FEISHU_DELAY_INIT does, changes
	 * what every module sees.
	 */
	private final Map<Integer, Object> params = new HashMap<>();
	private Activity activity;
	private LinearLayout bannersLayout;
	private GameServer server;
	private AdSystem adSystem;
	private Communicator communicator;
	private Events events;
	private Video video;

	/** The game's video listener: records each callback as "name PROVIDER category:unit". */
	private final Video.IVideo gameVideo = new Video.IVideo()
	{
		public void OnVideoLoad(EProviders p, AdUnitId id, Map<String, String> m) { game.add("OnVideoLoad " + p + " " + id); }
		public void OnVideoLoadFailed(EProviders p, AdUnitId id, Map<String, String> m) { game.add("OnVideoLoadFailed " + p + " " + id); }
		public void OnVideoOpen(EProviders p, AdUnitId id, Map<String, String> m) { game.add("OnVideoOpen " + p + " " + id); }
		public void OnVideoOpenFailed(EProviders p, AdUnitId id, Map<String, String> m) { game.add("OnVideoOpenFailed " + p + " " + id); }
		public void OnVideoClose(EProviders p, AdUnitId id, Map<String, String> m) { game.add("OnVideoClose " + p + " " + id); }
		public void OnVideoReward(EProviders p, String type, int amount, AdUnitId id, Map<String, String> m) { game.add("OnVideoReward " + p + " " + id + " " + amount + " " + type); }
		public void OnVideoProviderInitialized(EProviders p, Map<String, String> m) { game.add("OnVideoProviderInitialized " + p); }
		// Impressions are not recorded, so the expected callback sequences never include them.
		public void OnVideoImpressionSuccess(EProviders p, AdUnitId id, Map<String, String> m) { }
	};

	@Before
	public void setUp()
	{
		TestSetup.ClearProviders();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		params.put(EKey.COMMUNICATOR_APP_ID, "game");
		params.put(EKey.COMMUNICATOR_SECRET_KEY, TestSetup.KEY);
		// Flags are EModule bits ORed together. AdMob serves videos and banners, Taku and AppLovin
		// serve videos, and Adjust and Feishu take events.
		params.put(EKey.ADMOB_FLAGS, EModule.VIDEO | EModule.BANNERS);
		params.put(EKey.ADMOB_BANNERS_AD_UNIT_ID, "ca-banner");
		params.put(EKey.TAKU_FLAGS, EModule.VIDEO);
		params.put(EKey.TAKU_APP_ID, "tk-app");
		params.put(EKey.TAKU_APP_KEY, "tk-key");
		params.put(EKey.APPLOVIN_FLAGS, EModule.VIDEO);
		params.put(EKey.APPLOVIN_SDK_KEY, "al-key");
		params.put(EKey.ADJUST_FLAGS, EModule.EVENTS);
		params.put(EKey.ADJUST_APP_TOKEN, "adjust-app");
		params.put(EKey.FEISHU_FLAGS, EModule.EVENTS);
		params.put(EKey.FEISHU_APP_ID, "feishu-app");
		params.put(EKey.FEISHU_CHANNEL_NAME, "store");
	}

	@After
	public void tearDown()
	{
		// The server exists only if start() ran, so tests that never call it skip this.
		if (server != null)
			server.close();
	}

	/** Starts the ad system as the engine's scripts do and waits for the server's configuration. */
	private void start(String configuration) throws Exception
	{
		server = TestSetup.Server(configuration);

		// With EXECUTE_CALLBACK_NONE, AdSystemTest shows that callbacks run at once instead of
		// waiting for ExecuteCallbacks. That is why listener callbacks reach game here without any
		// ExecuteCallbacks call.
		adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
		bannersLayout = new LinearLayout(activity);
		// The layout is set as the content view, so banner views added to it are attached to the
		// activity.
		activity.setContentView(bannersLayout);
		adSystem.SetBannersLayout(bannersLayout);
		communicator = new Communicator(params, server.url("/config"));
		adSystem.SetCommunicator(communicator);
		// A one-element array lets the anonymous listener set a flag on a captured local that must
		// stay effectively final.
		final boolean[] received = { false };
		communicator.AddListener(new Communicator.ICommunicator()
		{
			@Override
			public void OnCommunicatorResponseReceived() { received[0] = true; }
		}, false);
		events = new Events(communicator, params);
		video = new Video(communicator, gameVideo, params);
		// Refresh requests the configuration, and the wait below returns once the listener has
		// seen the response.
		communicator.Refresh();
		TestSetup.Await(() -> received[0]);
	}

	/** The player accepts the consent form; AdMob may then start. */
	private void consent() throws Exception
	{
		// Until this form is closed, MobileAds logs no initialize call, as the consent test
		// checks. The wait ends when AdMob reports its video side initialized.
		adSystem.GetPrivacy().RequestGDPRConsentPopup();
		TestSetup.Await(() -> game.contains("OnVideoProviderInitialized ADMOB"));
	}

	private static List<String> logs(String tag, String prefix)
	{
		// Returns the messages logged under the tag that start with the prefix, in the order they
		// were logged.
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	public void rewardedVideoLoadsByPriorityOncePlayerIdIsSetAndItsShowReachesGameAndAdjust() throws Exception
	{
		start(CONFIG);
		consent();
		video.Load("rewarded");
		// Idling the main looper runs any posted load, so the empty list below shows that loading
		// waits for a player id rather than for time.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.emptyList(), logs("MobileAds", "load rewarded"));

		// Setting the player id releases the pending load. Both rewarded units then load in
		// configuration order, p1's empty key first and then ca-rewarded.
		adSystem.SetPlayerId("player-1");
		TestSetup.Await(() -> game.contains("OnVideoLoad ADMOB rewarded:ca-rewarded"));
		assertEquals(Arrays.asList("load rewarded ad \"\"", "load rewarded ad \"ca-rewarded\""), logs("MobileAds", "load rewarded"));
		assertFalse(game.toString().contains("OnVideoLoadFailed"));
		assertTrue(video.IsAvailable("rewarded"));
		// Currency and amount come from the loaded unit the service finds available. With none
		// available, the service would give null and 0.
		assertEquals("coins", video.GetRewardCurrency("rewarded"));
		assertEquals(10f, video.GetRewardAmount("rewarded"), 0f);

		game.clear();
		video.Show("rewarded");
		TestSetup.Await(() -> game.contains("OnVideoClose ADMOB rewarded:ca-rewarded"));
		assertEquals(Arrays.asList("OnVideoOpen ADMOB rewarded:ca-rewarded", "OnVideoReward ADMOB rewarded:ca-rewarded 10 coins",
			"OnVideoClose ADMOB rewarded:ca-rewarded"), game);
		// The reward carries the player id set earlier, so the id must reach the SDK before the ad
		// is shown.
		assertEquals(Collections.singletonList("reward 10 coins to user \"player-1\""), logs("MobileAds", "reward"));
		List<String> adjust = logs("Adjust", "track");
		assertTrue(adjust.toString(), adjust.stream().anyMatch(m -> m.startsWith("trackEvent: token tok-impression")));
		assertTrue(adjust.toString(), adjust.stream().anyMatch(m -> m.startsWith("trackEvent: token tok-reward")));
		assertTrue(adjust.toString(), adjust.contains("trackAdRevenue: source admob_sdk, revenue 0.001 USD, network AdMob Network"));
		// The shown ad is used up, and no unit is available until another load.
		assertFalse(video.IsAvailable("rewarded"));
	}

	@Test
	public void interstitialAndAppOpenCategoriesMakeThoseAdKinds() throws Exception
	{
		start(CONFIG);
		consent();
		adSystem.SetPlayerId("player-1");
		video.Load("interstitial");
		video.Load("main_appopenad");
		TestSetup.Await(() -> game.contains("OnVideoLoad ADMOB interstitial:ca-interstitial") && game.contains("OnVideoLoad ADMOB main_appopenad:ca-appopen"));
		// The category name picks the ad kind: interstitial loads an interstitial and
		// main_appopenad loads an app open ad. Both keep their own key.
		assertEquals(Arrays.asList("load interstitial \"ca-interstitial\"", "load app open ad \"ca-appopen\""), logs("MobileAds", "load"));

		game.clear();
		video.Show("main_appopenad");
		TestSetup.Await(() -> game.contains("OnVideoClose ADMOB main_appopenad:ca-appopen"));
		// App open ads produce no reward callback, only open and close.
		assertEquals(Arrays.asList("OnVideoOpen ADMOB main_appopenad:ca-appopen", "OnVideoClose ADMOB main_appopenad:ca-appopen"), game);
		assertEquals(Collections.singletonList("show app open ad \"ca-appopen\""), logs("MobileAds", "show"));
	}

	@Test
	public void appLovinAndTakuServeVideosInTheServersOrder() throws Exception
	{
		// The server's Video value lists AppLovin before Taku, and that order decides which
		// provider serves first. These providers start without the consent step.
		start(CONFIG.replace("\"Video\": \"AdMob\"", "\"Video\": \"AppLovin,Taku\""));
		adSystem.SetPlayerId("player-2");
		TestSetup.Await(() -> game.contains("OnVideoProviderInitialized APPLOVIN") && game.contains("OnVideoProviderInitialized TAKU"));
		// Taku is initialized once, with the app id and key from params.
		assertEquals(Collections.singletonList("init: app id \"tk-app\", app key \"tk-key\""), logs("ATSDK", "init"));
		// Before any load, AppLovin has nothing to show and says so.
		assertFalse(Provider.Build(EProviders.APPLOVIN.asInt(), EModule.VIDEO, params, IVideoService.class).VideoShow(null));

		// A null category loads everything: AppLovin's single unit, whose id prints as null, and
		// both Taku categories.
		video.Load(null);
		TestSetup.Await(() -> game.containsAll(Arrays.asList("OnVideoLoad APPLOVIN null", "OnVideoLoad TAKU rewarded:tk-rewarded",
			"OnVideoLoad TAKU interstitial:tk-interstitial")));
		// Only the rewarded category issues a rewarded video load. The player id is passed in its
		// local extra as user_id.
		assertEquals(Collections.singletonList("rewarded video \"tk-rewarded\" local extra {user_id=player-2}"), logs("ATSDK", "rewarded video"));

		// AppLovin has no categories: it serves a request for any video.
		game.clear();
		// A null request is served by AppLovin, which comes first in the server's order. Its
		// reward id prints null:null while its other callbacks print a null id.
		video.Show(null);
		TestSetup.Await(() -> game.contains("OnVideoClose APPLOVIN null"));
		assertEquals(Arrays.asList("OnVideoOpen APPLOVIN null", "OnVideoReward APPLOVIN null:null 10 coins", "OnVideoClose APPLOVIN null"), game);
		assertTrue(logs("AppLovinSdk", "setUserIdentifier").contains("setUserIdentifier \"player-2\""));

		// A category goes past AppLovin to Taku.
		game.clear();
		// A named category cannot be served by AppLovin, which has no categories, so it falls
		// through to Taku.
		video.Show("rewarded");
		TestSetup.Await(() -> game.contains("OnVideoClose TAKU rewarded:tk-rewarded"));
		assertEquals(Arrays.asList("OnVideoOpen TAKU rewarded:tk-rewarded", "OnVideoReward TAKU rewarded:tk-rewarded 10 coins",
			"OnVideoClose TAKU rewarded:tk-rewarded"), game);
		// One reward token is tracked per rewarded show, so two shows give two.
		assertEquals(2, logs("Adjust", "trackEvent: token tok-reward").size());
	}

	@Test
	public void interstitialCategoriesSpelledWithACapitalIMakeInterstitialsInATurkishLocale() throws Exception
	{
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try
		{
			start("{\"Video\": \"AdMob,Taku\", \"adkeys\": {\"AdMob\": {\"Main_Interstitial\": \"ca-i\"}, \"Taku\": {\"Main_Interstitial\": \"tk-i\"}}}");
			consent();
			adSystem.SetPlayerId("player-5");
			video.Load("Main_Interstitial");
			TestSetup.Await(() -> game.contains("OnVideoLoad ADMOB Main_Interstitial:ca-i") && game.contains("OnVideoLoad TAKU Main_Interstitial:tk-i"));
			// Each provider still makes an interstitial, so recognising the category must not
			// depend on the default locale's case rules.
			assertEquals(Collections.singletonList("load interstitial \"ca-i\""), logs("MobileAds", "load"));
			assertEquals(Collections.singletonList("load interstitial \"tk-i\""), logs("ATSDK", "load"));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void bannersShowInTheBannersLayoutAndRefreshOnlyWhileShownAndStarted() throws Exception
	{
		start(CONFIG);
		consent();
		final List<String> gameBanners = Collections.synchronizedList(new ArrayList<>());
		Banners banners = new Banners(communicator, new Banners.IBanners()
		{
			public void OnBannersOpen(EProviders p) { }
			public void OnBannersClose(EProviders p) { }
			public void OnBannersLoaded(EProviders p) { gameBanners.add("OnBannersLoaded " + p); }
			public void OnBannersLoadFailed(EProviders p) { gameBanners.add("OnBannersLoadFailed " + p); }
		}, params);
		// Idling the looper lets the banner view be added to the layout before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		View adMob = bannersLayout.getChildAt(0);
		assertTrue(adMob instanceof AdView);

		banners.Show();
		TestSetup.Await(() -> gameBanners.contains("OnBannersLoaded ADMOB"));
		// The banner unit comes from params, not from the server's adkeys.
		assertEquals(Collections.singletonList("load banner \"ca-banner\""), logs("MobileAds", "load banner"));
		assertEquals(View.VISIBLE, adMob.getVisibility());
		assertEquals(View.VISIBLE, bannersLayout.getVisibility());

		// A new schedule refreshes at once, so each load below shows the old schedule was stopped.
		int paused = logs("MobileAds", "banner paused").size();
		banners.Hide();
		shadowOf(Looper.getMainLooper()).idle();
		// Hiding pauses the banner exactly once and hides the whole layout.
		assertEquals(paused + 1, logs("MobileAds", "banner paused").size());
		assertEquals(View.GONE, bannersLayout.getVisibility());
		assertFalse(banners.AllowedToShow());
		banners.Show();
		// Showing again starts a new schedule, which loads at once, giving the second load.
		TestSetup.Await(() -> logs("MobileAds", "load banner").size() == 2);
		AdSystem.OnStop(activity);
		AdSystem.OnStart(activity);
		// Stop and then start give a third load, so the refresh schedule resumes on start while
		// the banners stay shown.
		TestSetup.Await(() -> logs("MobileAds", "load banner").size() == 3);
		// The banners are hidden at the end so no schedule is left running.
		banners.Hide();
	}

	@Test
	public void eventsReachAdjustWithTheServersTokensAndPurchasesNeedATransaction() throws Exception
	{
		start(CONFIG);
		int adjust = EProviders.ADJUST.asInt();
		Map<String, String> purchase = new HashMap<>();
		// A price of 1990000 micros becomes 1.99 in the tracked event.
		purchase.put("price_amount_in_micros", "1990000");
		purchase.put("currency_code", "EUR");
		// Without a transaction this purchase is not tracked, so only two purchase lines are
		// expected.
		events.SendEvent(adjust, "Purchase", purchase, null);
		purchase.put("transaction", "{\"orderId\": \"GPA.1\", \"productId\": \"gems\"}");
		events.SendEvent(adjust, "Purchase", purchase, null);
		Map<String, String> amazon = new HashMap<>();
		// This price string, with DE as the store country, is expected as 1234.5 EUR. The order
		// and sku are read from receiptId and sku.
		amazon.put("product", "{\"price\": \"1.234,50 €\"}");
		amazon.put("store_country_code", "DE");
		amazon.put("transaction", "{\"receiptId\": \"R.2\", \"sku\": \"coins\"}");
		events.SendEvent(adjust, "Purchase", amazon, null);
		events.SendEvent(adjust, "LevelUp", Collections.singletonMap("level", "3"), null);
		// NoToken has no entry in eventkeys, so nothing is tracked and no line is expected.
		events.SendEvent(adjust, "NoToken", Collections.singletonMap("level", "3"), null);
		assertEquals(Arrays.asList(
			"trackEvent: token tok-purchase, revenue 1.99 EUR, order GPA.1, callback {transaction_id=GPA.1, sku=gems}, partner {sku=gems}",
			"trackEvent: token tok-purchase, revenue 1234.5 EUR, order R.2, callback {transaction_id=R.2, sku=coins}, partner {sku=coins}",
			"trackEvent: token tok-level, revenue null null, order null, callback {level=3}, partner {level=3}"), logs("Adjust", "trackEvent"));
	}

	@Test
	public void closingTheConsentFormSendsDmaOptionsToAdjustAndLetsAdMobStart() throws Exception
	{
		start(CONFIG);
		shadowOf(Looper.getMainLooper()).idle();
		// Before consent, Adjust starts with its first session delayed, shares nothing, and
		// MobileAds is not initialized.
		assertTrue(logs("Adjust", "initSdk").get(0).endsWith("first session delay true"));
		assertEquals(Collections.emptyList(), logs("Adjust", "trackThirdPartySharing"));
		assertEquals(Collections.emptyList(), logs("MobileAds", "initialize"));

		consent();
		// Closing the form sends one DMA sharing call, ends the session delay once, and
		// initializes MobileAds once.
		assertEquals(Collections.singletonList("trackThirdPartySharing: enabled null, granular {google_dma={eea=1, ad_personalization=1, ad_user_data=1}}"),
			logs("Adjust", "trackThirdPartySharing"));
		assertEquals(1, logs("Adjust", "endFirstSessionDelay").size());
		assertEquals(1, logs("MobileAds", "initialize").size());
	}

	@Test
	public void playerIdPushTokenAndDeepLinksReachProvidersAndADelayedFeishuStartsOnRequest() throws Exception
	{
		// A non-zero FEISHU_DELAY_INIT holds Feishu back until InitDelayedProvider names it.
		params.put(EKey.FEISHU_DELAY_INIT, 1);
		start(CONFIG);
		adSystem.SetPlayerId("player-3");
		adSystem.SetRemotePushNotificationsToken("push-token");
		// No Feishu init is logged before the request, even though the player id is already set.
		assertEquals(Collections.emptyList(), logs("AppLog", "init"));
		adSystem.InitDelayedProvider(EProviders.FEISHU.asInt());
		assertEquals(Collections.singletonList("init: app id \"feishu-app\", channel \"store\", log true, play true"), logs("AppLog", "init"));
		adSystem.SetPlayerIdForProvider("player-4", EProviders.FEISHU.asInt());
		// The third setUserUniqueID call logged is the one that carries player-4.
		assertEquals("setUserUniqueID \"player-4\"", logs("AppLog", "setUserUniqueID").get(2));
		// Adjust receives the general player id as the global callback parameter pid.
		assertTrue(logs("Adjust", "addGlobalCallbackParameter").contains("addGlobalCallbackParameter pid=player-3"));
		assertEquals(Collections.singletonList("setPushToken push-token"), logs("Adjust", "setPushToken"));

		// Deep links arrive by three paths: the launch intent read in OnCreate, OnNewIntent, and
		// OnDeepLinkActivated. Each is processed once, in that order.
		activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://start")));
		AdSystem.OnCreate(activity, null);
		AdSystem.OnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop")));
		AdSystem.OnDeepLinkActivated(activity, "game://event");
		assertEquals(Arrays.asList("processDeeplink: game://start", "processDeeplink: game://shop", "processDeeplink: game://event"),
			logs("Adjust", "processDeeplink"));
	}

	@Test
	public void gcsReadsTheAdjustAttributionAndTellsTheNativeSide() throws Exception
	{
		// Recorded native calls are cleared so the wait sees only calls from this test.
		ShadowGcsUtils.calls.clear();
		com.obvovel.gcs.Utils.OnCreate(activity);
		try
		{
			TestSetup.Await(() -> !ShadowGcsUtils.calls("OnAdjustDataReceived").isEmpty());
			// Tracker token, name, network, campaign, adgroup, creative, click label, adid, cost type, amount, currency.
			String attribution = com.obvovel.gcs.Utils.GetAdjustAttribution();
			// With no campaign data, the name and network are Organic, the adid is 32 lowercase
			// hex digits, and the other eight fields are empty.
			assertTrue(attribution, attribution.matches(",Organic,Organic,,,,,[0-9a-f]{32},,,"));
		}
		finally
		{
			// OnDestroy runs even when the wait or assertion fails.
			com.obvovel.gcs.Utils.OnDestroy();
		}
	}
}
