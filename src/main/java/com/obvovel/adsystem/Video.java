/*
 * Coordinates rewarded video ads across several provider services. It builds the services from
 * config, hears each one's callbacks through one shared listener, and passes those callbacks on to
 * the registered IVideo listeners, sending Events reports for rewards, impressions and ad revenue.
 * A server refresh sets the mediation order in priorities and the per-provider categories, each
 * holding ad unit ids ordered by priority. Queries such as IsAvailable, Show and the reward
 * getters walk priorities and use the first service or category with a ready video. While a player
 * ID is required but not yet set, load requests are queued and replayed when OnPlayerIdSet
 * arrives.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.util.Log;

import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.ELogLevels;
import com.obvovel.adsystem.Parameters.EModule;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class Video extends Module
{
	/**
	 * Registered once on every video service in the constructor; each callback logs and then fans
	 * out to all module listeners, with extra handling for load failures, closes, rewards,
	 * impressions and revenue.
	 */
	private final IVideo serviceListener = new IVideo()
	{
		@Override
		public void OnVideoLoad(EProviders provider, final AdUnitId videoId, final Map<String, String> additionalParams) {
			Log.d("AdSystem: Video", String.format("Loaded video %s, provider: %s.", videoId, provider.GetName()));

			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(IVideo listener) {
					listener.OnVideoLoad(provider, videoId, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoLoadFailed(EProviders provider, final AdUnitId videoId, final Map<String, String> additionalParams) {
			Log.d("AdSystem: Video", String.format("Failed to load video %s, provider: %s.", videoId, provider.GetName()));

			// Maps the callback's provider back to a built service by name; a failure from a
			// provider not among videoServices is dropped without reaching listeners.
			IVideoService foundProvider = null;
			for (IVideoService p : videoServices)
			{
				if (p.GetServiceName().equals(provider.GetName()))
				{
					foundProvider = p;
					break;
				}
			}

			if (foundProvider == null) return;

			// When the provider has categories, each Category is itself a listener on that service
			// and reports the failure only after its last ad unit fails, so reporting here too
			// would duplicate it.
			boolean hasCategories;
			synchronized(videoCategoriesByProviders)
			{
				hasCategories = videoCategoriesByProviders.containsKey(foundProvider);
			}

			// Categories of this provider report the failure themselves once all their ad units have failed.
			if (hasCategories) return;

			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(IVideo listener) {
					listener.OnVideoLoadFailed(provider, videoId, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoOpen(EProviders provider, final AdUnitId videoId, final Map<String, String> additionalParams) {
			Log.d("AdSystem: Video", String.format("Opening video %s, provider: %s.", videoId, provider.GetName()));

			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(IVideo listener) {
					listener.OnVideoOpen(provider, videoId, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoOpenFailed(EProviders provider, final AdUnitId videoId, final Map<String, String> additionalParams) {
			Log.d("AdSystem: Video", String.format("Failed to open video %s, provider: %s.", videoId, provider.GetName()));

			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(IVideo listener) {
					listener.OnVideoOpenFailed(provider, videoId, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoClose(EProviders provider, final AdUnitId videoId, final Map<String, String> additionalParams) {
			Log.d("AdSystem: Video", String.format("Closed video %s, provider: %s.", videoId, provider.GetName()));

			// Reloading starts before listeners hear of the close, so a replacement video is
			// already requested when they react.
			if(automaticVideoLoading)
				LoadAll();

			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(IVideo listener) {
					listener.OnVideoClose(provider, videoId, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoReward(final EProviders provider, final String id, final int amount, final AdUnitId videoId, final Map<String, String> additionalParams) {
			Log.d("AdSystem: Video", String.format("Received reward for video %s. Reward name: %s, amount: %d, provider: %s.", videoId, id, amount, provider.GetName()));

			// Event reporting is optional: without an Events module only the listeners are
			// notified.
			Events events = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(EModule.GetName(EModule.EVENTS));
			if(events != null)
			{
				// A reward from a provider without mediation is reported with mediatedProvider
				// "none".
				String mediatedProvider = additionalParams.get("mediatedProvider");
				if(mediatedProvider == null) mediatedProvider = "none";

				Map<String, String> params = new HashMap<String, String>();
				params.put("provider", provider.GetName());
				params.put("adUnitId", videoId.GetStringId() != null ? videoId.GetStringId() : "");
				params.put("rewardType", id != null ? id : "");
				params.put("rewardAmount", Integer.toString(amount));
				params.put("mediatedProvider", mediatedProvider);
				// Added last, so provider-supplied entries override the fixed keys above; for
				// example an additionalParams "provider" entry replaces the provider name.
				params.putAll(additionalParams);
				events.SendEvent(EProviders.ADJUST.asInt(), "AdReward", params, null);
			}

			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(IVideo listener) {
					listener.OnVideoReward(provider, id, amount, videoId, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoProviderInitialized(final EProviders provider, final Map<String, String> additionalParams) {
			Log.d("AdSystem: Video", String.format("Initialized provider %s.", provider.GetName()));

			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(IVideo listener) {
					listener.OnVideoProviderInitialized(provider, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoImpressionSuccess(EProviders provider, AdUnitId videoId, Map<String, String> params) {
			String mediatedProvider = params.get("mediatedProvider");
			if(mediatedProvider == null) mediatedProvider = "none";

			String videoIdString = videoId.GetStringId() != null ? videoId.GetStringId() : "";

			Log.d("AdSystem: Video", String.format("Successful video impression. Video: %s, provider: %s, mediated provider: %s.", videoId, provider.GetName(), mediatedProvider));

			// The event map starts from provider, adUnitId and mediatedProvider, and the
			// provider's own params are merged over them.
			Events events = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(EModule.GetName(EModule.EVENTS));
			if(events != null)
			{
				Map<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("provider", provider.GetName());
				eventParams.put("adUnitId", videoIdString);
				eventParams.put("mediatedProvider", mediatedProvider);
				eventParams.putAll(params);
				events.SendEvent(EProviders.ADJUST.asInt(), "AdImpression", eventParams, null);
			}

			// Listeners get a copy of the params, so the adUnitId added here never changes the
			// provider's map, and a null params map becomes an empty one.
			Map<String, String> paramsForListeners = params != null ? new HashMap<>(params) : new HashMap<>();
			paramsForListeners.put("adUnitId", videoIdString);

			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(IVideo listener) {
					listener.OnVideoImpressionSuccess(provider, videoId, paramsForListeners);
				}
			});
		}

		@Override
		public void OnAdRevenueEvent(final EProviders provider, final AdUnitId videoId, final Map<String, String> params, final Map<String, Object> nativeParams) {
			String videoIdString = videoId.GetStringId() != null ? videoId.GetStringId() : "";

			Log.d("AdSystem: Video", String.format("Ad revenue event. Video: %s, provider: %s.", videoId, provider.GetName()));

			Events events = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(EModule.GetName(EModule.EVENTS));
			if (events != null)
			{
				// Revenue params and native values go to the event unchanged; only the listener
				// copy is flattened to strings.
				events.SendEvent(EProviders.ADJUST.asInt(), "__AdRevenue", params, nativeParams);
			}

			Map<String, String> paramsForListeners = params != null ? new HashMap<>(params) : new HashMap<>();
			// Each native value is stored with toString and overrides a string param with the same
			// key.
			for (Map.Entry<String, Object> paramEntry : nativeParams.entrySet())
			{
				paramsForListeners.put(paramEntry.getKey(), paramEntry.getValue().toString());
			}

			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(IVideo listener) {
					listener.OnAdRevenueEvent(provider, videoId, paramsForListeners, nativeParams);
				}
			});
		}
	};

	/**
	 * Only the player ID notification has behavior; every other lifecycle callback is a no-op for
	 * this module.
	 */
	private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {
		@Override
		public void OnActivityResult(int requestCode, int resultCode, Intent data) { }
		@Override
		public void OnCreate() { }
		@Override
		public void OnResume() { }
		@Override
		public void OnPause() { }
		@Override
		public void OnStart() { }
		@Override
		public void OnStop() { }
		@Override
		public void OnDestroy() { }
		@Override
		public void OnRemotePushNotificationsTokenSet(String fcmToken) { }

		@Override
		public void OnPlayerIdSet(String player_id)
		{
			Log.d("AdSystem: Video", "OnPlayerIdSet: Received new player ID: \"" + player_id + "\".");

			// With player-ID gating off, IDs are ignored and DelayVideoLoadIfPlayerIdNotSet never
			// delays a load, so no queue builds up.
			if (!usePlayerIdForRewards)
			{
				Log.d("AdSystem: Video", "OnPlayerIdSet: usePlayerIdForRewards = false. Player ID is ignored.");
				return;
			}

			// The first call is always accepted, even with a null ID; later calls with an equal ID
			// (null equal to null) change nothing and replay no loads.
			synchronized(pendingLoadLock)
			{
				if (playerIdWasSet)
				{
					if (playerId == null ? player_id == null : playerId.equals(player_id))
					{
						Log.d("AdSystem: Video", "OnPlayerIdSet: Player ID hasn't changed. Ignoring new player ID.");
						return;
					}
				}

				playerIdWasSet = true;
				playerId = player_id;

				Log.d("AdSystem: Video", "OnPlayerIdSet: Updated player ID.");

				// Every service learns the new ID before the queued loads are replayed, so those
				// loads go out with it.
				for (IVideoService service : videoServices)
				{
					service.VideoOnPlayerIdChanged(player_id);
				}

				// Runs under the same monitor again, which Java allows since monitors are
				// reentrant; playerIdWasSet is already true, so the replayed loads are not
				// deferred a second time.
				LoadPendingVideos();
			}
		}
	};

	/**
	 * Not final: Release swaps in an empty Delegates, while Category objects keep the instance
	 * they were given when created.
	 */
	private Delegates<IVideo> listeners = new Delegates<>();

	/**
	 * The mediation order from the latest refresh. It is empty until the first refresh, so before
	 * then IsAvailable returns false, GetRewardCurrency null and GetRewardAmount 0.
	 */
	private List<IVideoService> priorities = new LinkedList<IVideoService>();
	/**
	 * Every service built from config, whether or not it appears in the mediation order; used for
	 * name lookups, listener registration and query building.
	 */
	private IVideoService[] videoServices = new IVideoService[0];
	/**
	 * Guarded by its own monitor; holds only services that the latest "adkeys" config named.
	 */
	private final Map<IVideoService, VideoCategories> videoCategoriesByProviders = new HashMap<>();

	/**
	 * Insertion-ordered and free of duplicates, so each category is replayed once in request
	 * order; ignored while allCategoriesPendingLoad is set.
	 */
	private Set<String> categoriesPendingLoad = new LinkedHashSet<>();
	private boolean allCategoriesPendingLoad = false;
	private final Object pendingLoadLock = new Object();

	private String playerId = null;
	private boolean playerIdWasSet = false;
	private boolean usePlayerIdForRewards = true;

	/**
	 * Fixed at construction; when true, refreshes and video closes trigger LoadAll.
	 */
	private final boolean automaticVideoLoading;

	/**
	 * The order matters: the reward flag is read before a known player ID is replayed, and the
	 * services are built and attached before that replay so VideoOnPlayerIdChanged reaches them.
	 */
	public Video(Communicator comm, IVideo l, Map<Integer, Object> config)
	{
		super(comm, "Video");

		if(l != null)
		{
			listeners.AddThreadSafe(l);
		}

		try
		{
			// A config value of exactly 1 turns player-ID gating off; a missing value or any other
			// number keeps it on, and a read that throws leaves the default true.
			Integer alternateRewardLogic = (Integer) config.get(EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS);
			usePlayerIdForRewards = (alternateRewardLogic == null || alternateRewardLogic != 1);
		}
		catch (Exception ignored) { }

		AdSystem.GetInstance().AddListener(adsystemService);

		List<IVideoService> videoServicesList = Provider.BuildAll(EModule.VIDEO, config, IVideoService.class);
		videoServices = videoServicesList.toArray(new IVideoService[videoServicesList.size()]);

		for (IVideoService service : videoServices)
		{
			service.VideoAddListener(serviceListener);
		}

		// Only the value 1 enables automatic loading; a missing key leaves it off.
		automaticVideoLoading = (config.containsKey(EKey.VIDEO_AUTOMATIC_LOADING) && (Integer)config.get(EKey.VIDEO_AUTOMATIC_LOADING) == 1);

		// If the player ID was already set before this module was constructed, pass it to the video providers here:
		String currentPlayerId = AdSystem.GetInstance().GetPlayerId();
		if(currentPlayerId != null)
		{
			adsystemService.OnPlayerIdSet(currentPlayerId);
		}

		PostInit();
	}

	@Override
	public void Release()
	{
		// Detaches from every service and from AdSystem first, so no callback reaches the module
		// while its collections are being reset.
		for (IVideoService service : videoServices)
		{
			service.VideoRemoveListener(serviceListener);
		}

		AdSystem.GetInstance().RemoveListener(adsystemService);

		listeners = new Delegates<>();

		videoServices = new IVideoService[0];

		priorities = new LinkedList<IVideoService>();

		// Each category unregisters its service listener before the categories are dropped.
		for (VideoCategories categories : videoCategoriesByProviders.values())
		{
			categories.RemoveAllCategories();
		}
		videoCategoriesByProviders.clear();

		super.Release();
	}

	/**
	 * Services are checked in mediation order. With a category, only that category's ad units
	 * count; with null, the service is asked directly with a null ad unit.
	 */
	public boolean IsAvailable(String category)
	{
		for(IVideoService service : priorities)
		{
			if(category != null)
			{
				Category cat = GetVideoCategory(category, service);
				if(cat != null && cat.VideoAvailable())
					return true;
			}
			else
			{
				if(service.VideoAvailable(null))
					return true;
			}
		}

		return false;
	}

	public void Show(String category)
	{
		boolean result = false;
		// Stops at the first service with an available video even when its show call returns
		// false, so lower-priority services are not tried.
		for(IVideoService service : priorities)
		{
			boolean canShow = false;
			if(category != null)
			{
				Category cat = GetVideoCategory(category, service);
				if(cat != null && cat.VideoAvailable())
				{
					canShow = true;
					result = cat.VideoShow();
				}
			}
			else
			{
				if(service.VideoAvailable(null))
				{
					canShow = true;
					result = service.VideoShow(null);
				}
			}

			if(canShow)
				break;
		}

		// A failed or impossible show is reported to listeners as an open failure from UNKNOWN,
		// with an empty ad unit key and the category name, or an empty one for null.
		if(!result)
		{
			Map<String, String> params = new HashMap<String, String>();
			serviceListener.OnVideoOpenFailed(EProviders.UNKNOWN, new AdUnitId("", (category == null) ? "" : category), params);
		}
	}

	/**
	 * A null category loads everything; otherwise every initialized service in priorities that has
	 * the category starts that category's loading queue.
	 */
	public void Load(String category)
	{
		if (DelayVideoLoadIfPlayerIdNotSet(category))
		{
			Log.d("AdSystem: Video", "Player ID not set - delaying video load for category '" + category + "'.");
			return;
		}

		// Counts as valid only if an initialized service has the category; a category found only
		// on uninitialized services still ends in the error log.
		boolean validCategory = (category == null);

		if(category == null)
		{
			// If we want to load all video, we do not have to check categories.
			LoadAll();
		}
		else
		{
			// If we want to load a specific category, pass the request down to all providers.
			for(IVideoService service : priorities)
			{
				Category cat = GetVideoCategory(category, service);

				if(!service.IsInitializedForVideos())
				{
					Log.d("AdSystem: Video", "Tried to request video load from not initialized provider (" + service.GetServiceName() + ") – ignoring");
					continue;
				}

				if(cat != null)
				{
					validCategory = true;
					cat.VideoLoad();
				}
			}
		}

		if(!validCategory)
		{
			Log.e("AdSystem: Video", "Received video load request for non-existent category '" + category + "'! Ignoring.");
		}
	}

	/**
	 * Uses the same order and availability checks as Show, so while availability holds steady it
	 * describes the video Show would play.
	 */
	public String GetRewardCurrency(String category)
	{
		for(IVideoService service : priorities)
		{
			if(category != null)
			{
				Category cat = GetVideoCategory(category, service);
				if(cat != null && cat.VideoAvailable())
				{
					return cat.GetRewardCurrency();
				}
			}
			else
			{
				if(service.VideoAvailable(null))
					return service.GetRewardCurrency(null);
			}
		}

		return null;
	}

	/**
	 * Returns 0 when nothing is available, just as the category version does.
	 */
	public float GetRewardAmount(String category)
	{
		for(IVideoService service : priorities)
		{
			if(category != null)
			{
				Category cat = GetVideoCategory(category, service);
				if (cat != null && cat.VideoAvailable())
				{
					return cat.GetRewardAmount();
				}
			}
			else
			{
				if(service.VideoAvailable(null))
				{
					return service.GetRewardAmount(null);
				}
			}
		}

		return 0;
	}

	/**
	 * The flag selects between the two registration methods of Delegates; the constructor's
	 * listener always uses the thread-safe one.
	 */
	public void AddListener(IVideo listener, boolean isThreadsafe)
	{
		if (isThreadsafe)
		{
			listeners.AddThreadSafe(listener);
		}
		else
		{
			listeners.Add(listener);
		}
	}

	/**
	 * A deferred call marks all categories as pending. Otherwise services with categories load
	 * each category in turn, services without categories load with a null ad unit, and
	 * uninitialized services are skipped.
	 */
	private void LoadAll()
	{
		if (DelayVideoLoadIfPlayerIdNotSet(null))
			return;

		for(IVideoService service : priorities)
		{
			VideoCategories categories = null;

			// The categories are read under their own lock, but the loads run after the lock is
			// released.
			synchronized(videoCategoriesByProviders)
			{
				categories = videoCategoriesByProviders.get(service);
			}

			if(!service.IsInitializedForVideos())
			{
				Log.d("AdSystem: Video", "Tried to request video from not initialized provider (" + service.GetServiceName() + ") – ignoring");
				continue;
			}

			if(categories != null)
			{
				for(Category cat: categories.GetAllCategories())
					cat.VideoLoad();
			}
			else
			{
				service.VideoLoad(null);
			}
		}
	}

	/**
	 * Called from OnPlayerIdSet while pendingLoadLock is held. A full load covers every queued
	 * category, so they are not loaded one by one; both markers are cleared afterwards.
	 */
	private void LoadPendingVideos()
	{
		synchronized (pendingLoadLock)
		{
			if (allCategoriesPendingLoad)
			{
				LoadAll();
			}
			else
			{
				// Load does not add to this set here because playerIdWasSet is already true, so
				// the set is not modified while it is iterated.
				for (String category : categoriesPendingLoad)
				{
					Load(category);
				}
			}

			categoriesPendingLoad.clear();
			allCategoriesPendingLoad = false;
		}
	}

	/**
	 * Returns null for a null name, for a service with no categories, or for a name that service
	 * lacks.
	 */
	private Category GetVideoCategory(String category, IVideoService service)
	{
		if(category == null) return null;

		synchronized (videoCategoriesByProviders)
		{
			if(videoCategoriesByProviders.containsKey(service))
			{
				return videoCategoriesByProviders.get(service).GetCategory(category);
			}
		}

		return null;
	}

	/**
	 * Only services in the current priorities are told their ad units; one without categories gets
	 * an empty list, replacing whatever it had before.
	 */
	private void PassVideoUnitIdsToProviders()
	{
		// Providers in the current priorities get the video unit ids of their categories;
		// providers without categories get an empty list.
		synchronized (videoCategoriesByProviders)
		{
			for (IVideoService service : priorities)
			{
				if(videoCategoriesByProviders.containsKey(service))
				{
					VideoCategories categories = videoCategoriesByProviders.get(service);
					ArrayList<AdUnitId> allVideoUnitIds = categories.GetAllVideoIds();

					service.SetVideoUnitIds(allVideoUnitIds);
				}
				else
				{
					service.SetVideoUnitIds(new ArrayList<>());
				}
			}
		}
	}

	/**
	 * Each "adkeys" network key goes to the first Provider in priorities that responds to it;
	 * networks outside the mediation order are ignored. Categories are then created or updated,
	 * and those of unnamed services are unregistered and removed, so a missing "adkeys" drops all
	 * categories.
	 */
	private void ParseVideoUnitIdsFromJSON(JSONObject json)
	{
		// This will be a list of all providers used by the received JSON config.
		// Whatever in videoCategoriesByProviders is not in this list will be discarded,
		// as it represents a provider that's no longer in use.
		synchronized (videoCategoriesByProviders)
		{
			ArrayList<IVideoService> allServicesUsedInConfig = new ArrayList<>();

			// The "adkeys" object maps provider keys to {videoName : videoKey} objects, with videoName
			// being the video category name and videoKey the ad unit id.
			JSONObject payloadsByKeys = json.optJSONObject("adkeys");
			if (payloadsByKeys != null)
			{
				Iterator<String> keys = payloadsByKeys.keys();
				while(keys.hasNext()) // For each used ad network
				{
					String network = keys.next();
					IVideoService service = null;

					for (IVideoService s : priorities)
					{
						if (!(s instanceof Provider))
						{
							continue;
						}

						Provider p = (Provider) s;

						if (p.RespondsTo(network))
						{
							service = s;
							break;
						}
					}

					if (service != null)
					{
						allServicesUsedInConfig.add(service);
						JSONObject categories = payloadsByKeys.optJSONObject(network);

						if (videoCategoriesByProviders.containsKey(service))
						{
							// We already have a VideoCategories instance that corresponds to the service instance,
							// so we can just update its categories with the newly received ones.
							videoCategoriesByProviders.get(service).UpdateCategories(categories);
						}
						else
						{
							// We do not already have a VideoCategories instance for this service instance,
							// so we need to create one.
							videoCategoriesByProviders.put(service, new VideoCategories(categories, service, listeners));
						}
					}
				}
			}

			// Removing through the iterator keeps the map's iteration valid; each dropped
			// VideoCategories first detaches its categories from the service.
			Iterator<Map.Entry<IVideoService, VideoCategories>> iterator = videoCategoriesByProviders.entrySet().iterator();

			while(iterator.hasNext())
			{
				Map.Entry<IVideoService, VideoCategories> categoriesEntry = iterator.next();
				IVideoService service = categoriesEntry.getKey();
				VideoCategories categories = categoriesEntry.getValue();

				if (!allServicesUsedInConfig.contains(service))
				{
					categories.RemoveAllCategories();
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Returns true and records the request while gating is on and no ID has arrived. Example:
	 * Load("a"), then Load("b"), then a full load leaves the set empty and the all flag set, and
	 * any later single category is not recorded because the full load covers it.
	 */
	private boolean DelayVideoLoadIfPlayerIdNotSet(String category)
	{
		synchronized (pendingLoadLock)
		{
			if (usePlayerIdForRewards && !playerIdWasSet)
			{
				if (!allCategoriesPendingLoad)
				{
					if (category == null)
					{
						allCategoriesPendingLoad = true;
						categoriesPendingLoad.clear();
					}
					else
					{
						categoriesPendingLoad.add(category);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Only services never asked to initialize are initialized, so a service kept across refreshes
	 * is not initialized twice.
	 */
	private void SetNewProviderPriorities(List<IVideoService> newPriorities)
	{
		priorities = newPriorities;

		for(IVideoService service: priorities)
		{
			if (!service.WasInitializationRequested())
			{
				// Initialize providers that have not been asked to initialize yet.
				service.Initialize();
			}
		}
	}

	/**
	 * The "Video" string lists provider names split on commas or pipes, so "A,B|C" gives three
	 * names. Each name maps to the first built service that responds to it; unknown names are
	 * logged. A missing or empty string leaves priorities empty, and that then drops every
	 * category.
	 */
	@Override
	protected void Refresh(int type, JSONObject response)
	{
		String mediationOrder = response.optString("Video");

		List<IVideoService> mediationPriorities = new LinkedList<IVideoService>();

		if (!mediationOrder.isEmpty())
		{
			for (String serviceName : mediationOrder.split("[,|]"))
			{
				IVideoService srv = null;
				for (IVideoService service : videoServices)
				{
					if (((Provider) service).RespondsTo(serviceName))
					{
						srv = service;
						break;
					}
				}

				if (srv != null)
				{
					mediationPriorities.add(srv);
				}
				else
				{
					if (Communicator().LogLevelEnabled(ELogLevels.ALL))
						Log.e("AdSystem: Video", "System received request for video from unknown provider: " + serviceName);
				}
			}
		}

		// Priorities must be set first, since the category parsing and the ad unit hand-off both
		// look services up in priorities; categories must exist before their ids are passed on.
		SetNewProviderPriorities(mediationPriorities);
		ParseVideoUnitIdsFromJSON(response);
		PassVideoUnitIdsToProviders();

		if (automaticVideoLoading)
		{
			LoadAll();
		}
	}

	/**
	 * Cached data takes the same path as a live response, with type 0.
	 */
	@Override
	protected void RefreshFromCache(JSONObject data, long signatureTimestamp, long signatureExpiresTimeoutMs)
	{
		Refresh(0, data);
	}

	@Override
	protected JSONObject BuildRefreshQuery(int type, JSONObject baseQuery, boolean update)
	{
		// Only update queries are extended, via Utils.JSONExtendParams, with the video services.
		if (update)
		{
			Utils.JSONExtendParams(baseQuery, videoServices);
		}
		return baseQuery;
	};

	/**
	 * Callback contract for the module, its services and categories; OnAdRevenueEvent has an empty
	 * default, so implementers may leave it out.
	 */
	public interface IVideo
	{
		class ParameterNames
		{
			public static final String MEDIATION_PROVIDER = "mediation_provider";
			public static final String RESPONSE_ID = "response_id";
		}

		void OnVideoLoad(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams);

		void OnVideoLoadFailed(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams);

		void OnVideoOpen(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams);

		void OnVideoOpenFailed(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams);

		void OnVideoClose(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams);

		void OnVideoReward(EProviders provider, String id, int amount, AdUnitId videoId, Map<String, String> additionalParams);

		void OnVideoProviderInitialized(EProviders provider, Map<String, String> additionalParams);

		void OnVideoImpressionSuccess(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams);

		default void OnAdRevenueEvent(EProviders provider, AdUnitId videoId, Map<String, String> params, Map<String, Object> nativeParams) { }
	}

	/**
	 * Keeps one Category per name for a single service. The Delegates instance passed in is the
	 * one its categories notify when a whole load queue fails.
	 */
	private class VideoCategories
	{
		private final IVideoService videoService;
		private final Delegates<IVideo> listeners;
		private final Map<String, Category> videoCategories = new HashMap<>();

		/**
		 * Groups the config's entries by category name and creates one Category for each group.
		 */
		VideoCategories(JSONObject categories, IVideoService videoService, Delegates<IVideo> listeners)
		{
			this.videoService = videoService;
			this.listeners = listeners;

			Map<String, ArrayList<Entry>> categorizedEntries = GetCategorizedEntriesFromJson(categories);

			for (Map.Entry<String, ArrayList<Entry>> entry : categorizedEntries.entrySet())
			{
				CreateCategoryIfNotExists(entry.getKey(), entry.getValue());
			}
		}

		/**
		 * Brings the categories in line with new config: names absent from it are unregistered and
		 * removed, existing ones get their ad units replaced, and new names get fresh categories.
		 */
		void UpdateCategories(JSONObject categories)
		{
			Map<String, ArrayList<Entry>> categorizedEntries = GetCategorizedEntriesFromJson(categories);

			synchronized(videoCategories)
			{
				// We need to find all categories that are not in the newly received set, so that we can
				// remove the ones not contained in it. Keys in "categorizedEntries" correspond to category names,
				// so we can use that to remove all categories not received from the server.
				Set<String> newCategories = categorizedEntries.keySet();

				Iterator<Map.Entry<String, Category>> iterator = videoCategories.entrySet().iterator();
				while(iterator.hasNext())
				{
					Map.Entry<String, Category> categoryEntry = iterator.next();
					String category = categoryEntry.getKey();
					Category videoCategory = categoryEntry.getValue();

					if (!newCategories.contains(category))
					{
						videoCategory.UnregisterVideoServiceListener();

						iterator.remove();
					}
				}

				for (Map.Entry<String, ArrayList<Entry>> entry : categorizedEntries.entrySet())
				{
					String category = entry.getKey();
					ArrayList<Entry> entries = entry.getValue();
					// This call takes the videoCategories lock again, which is allowed since the
					// monitor is reentrant; it returns false only when the category does not exist
					// yet.
					if (!ReplaceExistingCategoryEntries(category, entries))
					{
						CreateCategoryIfNotExists(category, entries);
					}
				}
			}
		}

		/**
		 * Each category is detached from the service before the map is cleared, so it stops
		 * receiving load callbacks.
		 */
		void RemoveAllCategories()
		{
			synchronized(videoCategories)
			{
				for (Category category: videoCategories.values())
				{
					category.UnregisterVideoServiceListener();
				}

				videoCategories.clear();
			}
		}

		Category GetCategory(String category)
		{
			synchronized(videoCategories)
			{
				return videoCategories.get(category);
			}
		}

		ArrayList<Category> GetAllCategories()
		{
			synchronized(videoCategories)
			{
				// A copy, so callers can load categories without holding the lock.
				return new ArrayList<>(videoCategories.values());
			}
		}

		/**
		 * Ids of every category joined together, each category's in ascending priority; the order
		 * of the categories follows the HashMap.
		 */
		ArrayList<AdUnitId> GetAllVideoIds()
		{
			ArrayList<AdUnitId> allVideos = new ArrayList<>();

			synchronized(videoCategories)
			{
				for (Category c: videoCategories.values())
				{
					allVideos.addAll(c.GetAllVideoIds());
				}
			}

			return allVideos;
		}

		/**
		 * Every key/value pair becomes an Entry, and entries are grouped under the category of
		 * their AdUnitId, so "rewarded_p1" and "rewarded_p2" land in the same group with
		 * priorities 1 and 2.
		 */
		private Map<String, ArrayList<Entry>> GetCategorizedEntriesFromJson(JSONObject categories)
		{
			// Keys in this map correspond to category names.
			Map<String, ArrayList<Entry>> categorizedEntries = new HashMap<>();

			Iterator<String> entryIterator = categories.keys();
			while(entryIterator.hasNext())
			{
				String key = entryIterator.next();
				String videoKey = categories.optString(key);

				Entry videoEntry = new Entry(key, videoKey);

				String categoryName = videoEntry.GetVideoId().GetCategory();

				if (!categorizedEntries.containsKey(categoryName))
				{
					categorizedEntries.put(categoryName, new ArrayList<>());
				}

				ArrayList<Entry> priorityList = categorizedEntries.get(categoryName);
				if (priorityList != null) priorityList.add(videoEntry);
			}

			return categorizedEntries;
		}

		/**
		 * A new Category registers itself on the service in its constructor. Entries with equal
		 * priorities overwrite one another, so of "a_p1" and "a_p01" only the one put last
		 * remains.
		 */
		private boolean CreateCategoryIfNotExists(String category, ArrayList<Entry> entries)
		{
			synchronized(videoCategories)
			{
				if (!videoCategories.containsKey(category))
				{
					Category videoCategory = new Category(category, videoService, listeners);
					videoCategories.put(category, videoCategory);

					for (Entry entry : entries)
					{
						videoCategory.PutVideoId(entry.GetVideoId(), entry.GetVideoIdPriority());
					}

					return true;
				}
			}

			return false;
		}

		private boolean ReplaceExistingCategoryEntries(String categoryName, ArrayList<Entry> entries)
		{
			Category category;

			synchronized(videoCategories)
			{
				category = videoCategories.get(categoryName);
			}

			if (category != null)
			{
				// Entries are keyed by priority, so a duplicate priority keeps the later entry,
				// just as PutVideoId does.
				Map<Integer, AdUnitId> entriesMap = new HashMap<>();

				for (Entry entry : entries)
				{
					entriesMap.put(entry.GetVideoIdPriority(), entry.GetVideoId());
				}

				category.ReplaceAllVideoIds(entriesMap);

				return true;
			}

			return false;
		}

		/** Helper class which turns the received string video entries into more usable ones. */
		private class Entry
		{
			/**
			 * Turns a config key and ad unit key into an AdUnitId plus a load priority.
			 */
			private static final String PRIORITY_SEPARATOR = "_p";
			/**
			 * Keys without a valid suffix sort after explicit priorities up to 999 and load after
			 * them.
			 */
			private static final int DEFAULT_PRIORITY = 1000;
			private static final int MIN_PRIORITY_VALUE = 1;

			private AdUnitId videoId;
			private int priority;

			/**
			 * Example: "rewarded_p3" splits at the last "_p", giving "rewarded" with priority 3;
			 * "my_ad_p2" gives "my_ad" with 2. "rewarded_p", "rewarded_p0" and "rewarded_px" keep
			 * the whole name as the category with priority 1000.
			 */
			Entry(String videoName, String videoKey)
			{
				// Normalize video names – if they do not contain priorities (e.g., "rewarded"), assign the default one,
				// else assign the one we received.
				// Predefined priorities have the following format: (videoName)_pN, where N is a number greater than 0.
				// If the suffix is missing or invalid, the whole name is used with the default priority.

				int prioritySeparatorIndex = videoName.lastIndexOf(PRIORITY_SEPARATOR);

				try
				{
					if (prioritySeparatorIndex == -1)
					{
						throw new IllegalArgumentException();
					}
					else if (prioritySeparatorIndex + PRIORITY_SEPARATOR.length() >= videoName.length())
					{
						// We have nothing after that separator, throw error.
						throw new IllegalArgumentException();
					}

					// NumberFormatException is a subclass of IllegalArgumentException, so a
					// non-numeric or overflowing suffix also falls through to the default; a
					// suffix like "-5" parses and is then rejected by the minimum check.
					int value = Integer.parseInt(videoName.substring(prioritySeparatorIndex + PRIORITY_SEPARATOR.length()));

					if (value < MIN_PRIORITY_VALUE)
					{
						throw new IllegalArgumentException();
					}

					videoId = new AdUnitId(videoKey, videoName.substring(0, prioritySeparatorIndex));
					priority = value;
				}
				catch (IllegalArgumentException exception)
				{
					videoId = new AdUnitId(videoKey, videoName);
					priority = DEFAULT_PRIORITY;
				}
			}

			AdUnitId GetVideoId()
			{
				return videoId;
			}

			int GetVideoIdPriority()
			{
				return priority;
			}
		}
	}

	/** Represents a video category; its ad unit ids are ordered by priority for loading. */
	private class Category implements IVideo
	{
		/**
		 * Each category is also a listener on its service, used to step through its ad units one
		 * priority at a time.
		 */
		private final String name;
		/**
		 * TreeMap order is ascending, so the lowest number is loaded and shown first.
		 */
		private final TreeMap<Integer, AdUnitId> prioritizedVideoIds = new TreeMap<>();
		private final IVideoService videoService;
		private final Delegates<IVideo> listeners;
		/**
		 * The priority whose ad unit is currently loading; null when no loading queue is running.
		 */
		private Integer priorityBeingLoaded = null;
		private final Object lock = new Object();

		Category(String name, IVideoService videoService, Delegates<IVideo> listeners)
		{
			this.name = name;
			this.videoService = videoService;
			this.listeners = listeners;

			// Registration in the constructor means each category hears every callback from its
			// service until UnregisterVideoServiceListener is called.
			videoService.VideoAddListener(this);
		}

		void UnregisterVideoServiceListener()
		{
			videoService.VideoRemoveListener(this);
		}

		void PutVideoId(AdUnitId videoId, int priority)
		{
			synchronized(lock)
			{
				prioritizedVideoIds.put(priority, videoId);
			}
		}

		boolean ContainsVideoId(String videoId)
		{
			synchronized(lock)
			{
				return prioritizedVideoIds.containsValue(videoId);
			}
		}

		/**
		 * A copy in ascending priority, so service calls made while iterating run without holding
		 * the lock.
		 */
		ArrayList<AdUnitId> GetAllVideoIds()
		{
			synchronized(lock)
			{
				return new ArrayList<>(prioritizedVideoIds.values());
			}
		}

		void ReplaceAllVideoIds(Map<Integer, AdUnitId> newVideoIds)
		{
			synchronized(lock)
			{
				prioritizedVideoIds.clear();

				if (newVideoIds != null)
				{
					prioritizedVideoIds.putAll(newVideoIds);
				}
			}
		}

		boolean VideoAvailable()
		{
			for (AdUnitId videoId : GetAllVideoIds())
			{
				if (videoService.VideoAvailable(videoId))
				{
					return true;
				}
			}

			return false;
		}

		/**
		 * Shows the lowest-numbered ad unit that is available and returns the service's show
		 * result.
		 */
		boolean VideoShow()
		{
			for (AdUnitId videoId : GetAllVideoIds())
			{
				if (videoService.VideoAvailable(videoId))
				{
					return videoService.VideoShow(videoId);
				}
			}

			return false;
		}

		/**
		 * Trace with ids {1:A, 5:B, 1000:C}: the first call loads A; if A fails, higherKey moves
		 * to 5 and B loads; then C; when C fails, higherKey gives null and listeners hear of the
		 * failure. If a refresh removed the current priority, the queue restarts from the first
		 * key.
		 */
		void VideoLoad()
		{
			if (VideoAvailable())
			{
				// If some of the videos are available, the loading queue is finished, so reset the priorityBeingLoaded value.

				synchronized(lock)
				{
					priorityBeingLoaded = null;
				}
			}
			else
			{
				// If none are available, continue the loading queue or start a new one:

				AdUnitId videoId;

				synchronized(lock)
				{
					if (priorityBeingLoaded == null || !prioritizedVideoIds.containsKey(priorityBeingLoaded))
					{
						priorityBeingLoaded = prioritizedVideoIds.firstKey();
					}

					videoId = prioritizedVideoIds.get(priorityBeingLoaded);
				}

				// Called outside the lock, so a callback fired during the load can take the lock
				// without blocking.
				videoService.VideoLoad(videoId);
			}
		}

		String GetRewardCurrency()
		{
			for (AdUnitId videoId : GetAllVideoIds())
			{
				if (videoService.VideoAvailable(videoId))
				{
					return videoService.GetRewardCurrency(videoId);
				}
			}

			return null;
		}

		float GetRewardAmount()
		{
			for (AdUnitId videoId : GetAllVideoIds())
			{
				if (videoService.VideoAvailable(videoId))
				{
					return videoService.GetRewardAmount(videoId);
				}
			}

			// Return 0 if no videos are fetched.
			return 0;
		}

		/**
		 * Any of this category's ad units loading ends its queue.
		 */
		@Override
		public void OnVideoLoad(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams)
		{
			if (videoId == null)
				return;

			synchronized(lock)
			{
				if (prioritizedVideoIds.containsValue(videoId))
				{
					priorityBeingLoaded = null;
				}
			}
		}

		@Override
		public void OnVideoLoadFailed(final EProviders provider, final AdUnitId videoId, final Map<String, String> additionalParams)
		{
			if (videoId == null)
				return;

			Integer nextPriority = null;

			synchronized(lock)
			{
				// The service sends failures for every ad unit, so a category ignores units that
				// are not its own.
				if (!prioritizedVideoIds.containsValue(videoId))
				{
					return; // Not a video that we are requesting.
				}

				// With no running queue, for example after a null-unit load by LoadAll,
				// nextPriority stays null and the failure goes straight to listeners.
				if (priorityBeingLoaded != null)
				{
					// Mark down the next priority – this value will be used to check if we should continue
					// with the loading queue or if it's finished.
					nextPriority = prioritizedVideoIds.higherKey(priorityBeingLoaded);
					priorityBeingLoaded = nextPriority;
				}
			}

			if (nextPriority != null)
			{
				// There are still videos to load! We should continue our queue.
				VideoLoad();
			}
			else
			{
				// This is the last video in the queue, no luck.
				listeners.ForEach(new Delegates.Action<IVideo>() {
					@Override
					public void perform(IVideo listener) {
						listener.OnVideoLoadFailed(provider, videoId, additionalParams);
					}
				});
			}
		}

		//
		// The following provider methods are not used for Category classes, so we can just ignore them.
		//

		@Override
		public void OnVideoOpen(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams) { }

		@Override
		public void OnVideoOpenFailed(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams) { }

		@Override
		public void OnVideoClose(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams) { }

		@Override
		public void OnVideoReward(EProviders provider, String id, int amount, AdUnitId videoId, Map<String, String> additionalParams) { }

		@Override
		public void OnVideoProviderInitialized(EProviders provider, Map<String, String> additionalParams) { }

		@Override
		public void OnVideoImpressionSuccess(EProviders provider, AdUnitId videoId, Map<String, String> additionalParams) { }
	}

}
