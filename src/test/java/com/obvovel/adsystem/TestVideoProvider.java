package com.obvovel.adsystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import org.json.JSONObject;

/**
 * A video and events provider for tests, under the Vungle id (no such provider class exists). It
 * records the calls it gets; a unit with a non-empty key loads at once, and a show runs open,
 * reward and close. Also holds what the tests share.
 */
public class TestVideoProvider extends Provider implements IVideoService, IEventsService, AdSystem.IAdSystemNotification
{
	public static final String KEY = "secret";
	public static final String CONFIG = "{\"Video\": \"Vungle\", \"adkeys\": {\"Vungle\": {\"rewarded_p1\": \"unit-a\", \"rewarded_p2\": \"\"}},"
	                                    + " \"eventkeys\": {\"Purchase\": \"tok\"}, \"testmode\": true}";
	public static TestVideoProvider last;

	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private final Delegates<Video.IVideo> listeners = new Delegates<>();
	private boolean initializationRequested = false;

	private final AdUnitsService units = new AdUnitsService()
	{
		@Override
		public AdUnit CreateAdUnit(final AdUnitId id)
		{
			return new AdUnit()
			{
				boolean loaded = false;

				public void Load()
				{
					loaded = !id.GetStringId().isEmpty();
					listeners.ForEach(l -> { if (loaded) l.OnVideoLoad(Parameters.EProviders.VUNGLE, id, new HashMap<>()); else l.OnVideoLoadFailed(Parameters.EProviders.VUNGLE, id, new HashMap<>()); });
				}

				public boolean Show()
				{
					loaded = false;
					listeners.ForEach(l -> l.OnVideoOpen(Parameters.EProviders.VUNGLE, id, new HashMap<>()));
					listeners.ForEach(l -> l.OnVideoReward(Parameters.EProviders.VUNGLE, "coins", 5, id, new HashMap<>()));
					listeners.ForEach(l -> l.OnVideoClose(Parameters.EProviders.VUNGLE, id, new HashMap<>()));
					return true;
				}

				public boolean IsLoading() { return false; }
				public boolean IsLoaded() { return loaded; }
				public boolean IsShowing() { return false; }
				public void SetPlayerId(String playerId) { }
				public AdUnitId GetId() { return id; }
				public String GetRewardCurrency() { return "coins"; }
				public float GetRewardAmount() { return 5; }
				public void ResetIfObsolete() { }
			};
		}
	};

	TestVideoProvider()
	{
		super(Parameters.EProviders.VUNGLE.GetName());
		last = this;
	}

	/** Registers this provider's factory afresh and gives the parameters that enable it. */
	public static Map<Integer, Object> Setup()
	{
		Provider.ClearInstances();
		Provider.Register(Parameters.EProviders.VUNGLE.asInt(), (params, key) -> new TestVideoProvider());
		Map<Integer, Object> params = new HashMap<>();
		params.put(Parameters.EKey.VUNGLE_FLAGS, Parameters.EModule.VIDEO | Parameters.EModule.EVENTS);
		params.put(Parameters.EKey.COMMUNICATOR_SECRET_KEY, KEY);
		params.put(Parameters.EKey.COMMUNICATOR_APP_ID, "app");
		params.put(Parameters.EKey.ADSYSTEM_LOG_LEVEL, Parameters.ELogLevels.BASIC.asInt());
		return params;
	}

	public static GameServer Server(String configuration) throws Exception
	{
		File file = File.createTempFile("config", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), configuration.getBytes("UTF-8"));
		return new GameServer(file, KEY, null);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void Await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	public String GetServiceName() { return GetName(); }
	public void Initialize() { initializationRequested = true; calls.add("Initialize"); }
	public boolean WasInitializationRequested() { return initializationRequested; }
	public boolean IsInitializedForVideos() { return initializationRequested; }
	public void SetVideoUnitIds(List<AdUnitId> ids) { units.SetAdUnitIds(ids); }
	public void VideoLoad(AdUnitId id) { calls.add("VideoLoad " + id); units.Load(id); }
	public boolean VideoShow(AdUnitId id) { return units.Show(id); }
	public boolean VideoAvailable(AdUnitId id) { return units.IsAvailable(id); }
	public void VideoAddListener(Video.IVideo listener) { listeners.Add(listener); }
	public void VideoRemoveListener(Video.IVideo listener) { listeners.Remove(listener); }
	public void VideoOnPlayerIdChanged(String playerId) { calls.add("VideoOnPlayerIdChanged " + playerId); }
	public String GetRewardCurrency(AdUnitId id) { return units.GetRewardCurrency(id); }
	public float GetRewardAmount(AdUnitId id) { return units.GetRewardAmount(id); }

	public void SendEvent(String eventName) { }
	public void SendEvent(String eventName, Map<String, String> strings, Map<String, Object> objects) { calls.add("SendEvent " + eventName + " " + strings.get("rewardAmount")); }
	public void SendEvent(int eventId, int value) { }
	public void SetSessionParameter(String name, String value) { }
	public void UpdateEventKeys(Map<String, String> keys) { calls.add("UpdateEventKeys " + keys); }

	@Override
	public void Init() { calls.add("Init"); }
	public void OnPlayerIdSet(String id) { calls.add("OnPlayerIdSet " + id); }
	public void OnRemotePushNotificationsTokenSet(String token) { calls.add("OnRemotePushNotificationsTokenSet " + token); }

	@Override
	protected JSONObject GetParameters(JSONObject base)
	{
		Utils.JSONPut(base, "Status", "test");
		return base;
	}

	@Override
	protected void OnDeviceIdGenerated(String newDeviceId) { }
}
