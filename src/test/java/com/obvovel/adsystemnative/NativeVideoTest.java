/*
 * Checks that the native Video bridge forwards ad callbacks to the engine's natives, which
 * ShadowAdSystemNativeVideo records in calls as a name, an id and the arguments. The first test
 * runs end to end through an ad system with AppLovin serving rewarded video, where callbacks wait
 * for ExecuteCallbacks. The second calls the bridge directly and shows that Release stops the
 * forwarding.
 */
package com.obvovel.adsystemnative;

import static engine.ShadowAdSystemNativeVideo.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.EModule;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.TestSetup;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoTest
{
	private final Map<String, String> none = Collections.emptyMap();

	@Before
	public void setUp()
	{
		// calls is static and outlives a test.
		calls.clear();
	}

	@Test
	public void appLovinCallbacksReachTheEngineThroughExecuteCallbacks() throws Exception
	{
		// Ensures the AppLovin provider is built from this test's parameters.
		TestSetup.ClearProviders();
		Map<Integer, Object> params = new HashMap<>();
		params.put(EKey.COMMUNICATOR_SECRET_KEY, TestSetup.KEY);
		params.put(EKey.APPLOVIN_FLAGS, EModule.VIDEO);
		params.put(EKey.APPLOVIN_SDK_KEY, "al-key");
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		AdSystem adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL);
		adSystem.SetPlayerId("player");
		try (GameServer server = TestSetup.Server("{\"Video\": \"AppLovin\", \"adkeys\": {\"AppLovin\": {\"rewarded\": \"zone-1\"}}}"))
		{
			Communicator communicator = new Communicator(params, server.url("/config"));
			adSystem.SetCommunicator(communicator);
			// 42 is the id the engine gets back as the first argument of each call.
			com.obvovel.adsystem.Video video = new com.obvovel.adsystem.Video(communicator, new Video(42), params);
			communicator.Refresh();
			// Waits until startup callbacks have been delivered, then clears them so that only the
			// ad's own calls are compared.
			TestSetup.Await(() -> adSystem.ExecuteCallbacks() > 0 && !calls.isEmpty());
			calls.clear();
			video.Load("rewarded");
			TestSetup.Await(() -> video.IsAvailable("rewarded"));
			video.Show("rewarded");
			TestSetup.Await(() -> !video.IsAvailable("rewarded"));
			// With EXECUTE_CALLBACK_ALL, the ad's callbacks are held until ExecuteCallbacks runs.
			assertTrue(calls.isEmpty());

			adSystem.ExecuteCallbacks();
			// Load, open, reward and close arrive in that order, and the reward carries its name
			// and amount.
			assertEquals(Arrays.asList(
				Arrays.asList("nativeOnVideoLoad", 42L, "", none),
				Arrays.asList("nativeOnVideoOpen", 42L, "", none),
				Arrays.asList("nativeOnVideoReward", 42L, "coins", 10, null, none),
				Arrays.asList("nativeOnVideoClose", 42L, "", none)), calls);
		}
	}

	@Test
	public void forwardsEachCallbackWithTheCategoryAndNothingAfterRelease()
	{
		Video video = new Video(7);
		AdUnitId unit = new AdUnitId("key", "interstitial");
		video.OnVideoLoadFailed(EProviders.TAKU, unit, none);
		video.OnVideoOpenFailed(EProviders.TAKU, unit, none);
		// An impression success is not forwarded.
		video.OnVideoImpressionSuccess(EProviders.TAKU, unit, none);
		// Provider initialization passes the provider as its int value.
		video.OnVideoProviderInitialized(EProviders.TAKU, none);
		List<List<Object>> expected = Arrays.asList(
			Arrays.asList("nativeOnVideoLoadFailed", 7L, "interstitial", none),
			Arrays.asList("nativeOnVideoOpenFailed", 7L, "interstitial", none),
			Arrays.asList("nativeOnVideoProviderInitialized", 7L, EProviders.TAKU.asInt(), none));
		assertEquals(expected, calls);

		// After Release, no callback is forwarded.
		video.Release();
		video.OnVideoLoad(EProviders.TAKU, unit, none);
		video.OnVideoOpen(EProviders.TAKU, unit, none);
		video.OnVideoClose(EProviders.TAKU, unit, none);
		video.OnVideoReward(EProviders.TAKU, "gems", 1, unit, none);
		video.OnVideoLoadFailed(EProviders.TAKU, unit, none);
		video.OnVideoOpenFailed(EProviders.TAKU, unit, none);
		video.OnVideoProviderInitialized(EProviders.TAKU, none);
		assertEquals(expected, calls);
	}
}
