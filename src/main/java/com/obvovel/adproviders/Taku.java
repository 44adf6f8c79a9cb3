/*
 * Connects the ATSDK rewarded-video and interstitial ads to the ad system's video service.
 * Construction registers with the communicator and calls the SDK start, but the start only runs
 * after Initialize has set the request flag. An atomic guard keeps it to one run, and listeners
 * hear of it on a later UI loop. Video calls are forwarded to an AdUnitsService whose CreateAdUnit
 * picks an interstitial or rewarded unit by category. Each unit wraps one SDK ad object and relays
 * its load, open, close, failure and reward callbacks to the shared listener set; rewarded loads
 * also need the player ID kept in this class.
 */
package com.obvovel.adproviders;

import android.provider.Settings;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class Taku extends Provider implements Communicator.ICommunicator, IVideoService
{
	/**
	 * Builds the provider from its parameter map. paramsKey is not used.
	 */
	public static class Factory implements Provider.Factory
	{
		@Override
		public Provider Build(Map<Integer, Object> parameters, int paramsKey) { return new Taku(parameters); }
	}
	
	/**
	 * Filled by VideoAddListener; the initialization notice and every unit callback fan out to all
	 * listeners held here.
	 */
	private final Delegates<Video.IVideo> iVideoListeners = new Delegates<Video.IVideo>();
	
	private final AdUnitsService adUnitsService = new AdUnitsService()
	{
		@Override
		public AdUnit CreateAdUnit(AdUnitId id)
		{
			// The category is lower-cased and matched by substring, so "Main_Interstitial" gets an
			// interstitial unit while any category without that word, such as "rewarded", gets a
			// rewarded unit.
			if(id.GetCategory().toLowerCase(Locale.ROOT).contains("interstitial"))
				return new InterstitialAdUnit(id);
			else
				return new RewardedVideoUnit(id);
		}
		
		@Override
		public void OnPlayerIdChanged(String playerId)
		{
			// The outer field is what rewarded units read at load time and what GetParameters
			// reports, so it is set before the base service handles the change.
			Taku.this.playerId = playerId;
			
			Log.d("AdSystem: Video", "Taku: Updated player ID to \"" + Taku.this.playerId + "\".");
			super.OnPlayerIdChanged(playerId);
		}
	};
	
	private String playerId = null;
	/**
	 * Holds the device's ANDROID_ID only while test mode is active and is reset to null otherwise.
	 */
	private volatile String testDeviceId = null;
	
	//
	// SDK initialization, parameters and such --- begin.
	//
	
	private boolean initializationRequested = false;
	private final AtomicBoolean isInitializeCalled = new AtomicBoolean(false); // Guard aimed to overcome race condition
	
	private Taku(Map<Integer, Object> parameters)
	{
		super(Parameters.EProviders.TAKU.GetName());

		this.parameters = parameters;
		GetAdSystem().GetCommunicator().AddListener(this, false);
		
		// initializationRequested is still false here, so this call returns at once; the SDK
		// starts only once Initialize is called.
		InitTaku();
	}
	
	private boolean CanInitialize()
	{
		return initializationRequested;
	}
	
	private void InitTaku()
	{
		// The request check comes first so an early call does not use up the guard; getAndSet then
		// lets exactly one caller through even if two arrive together.
		if(!CanInitialize() || isInitializeCalled.getAndSet(true))
			return;
		
		// The debugger config is applied before ATSDK.init so the SDK starts with the current test
		// device setting.
		RefreshTestModeStatus();
		// Missing keys give null, and a value that is not a String throws ClassCastException here.
		String appId = (String)parameters.get(Parameters.EKey.TAKU_APP_ID);
		String appKey = (String)parameters.get(Parameters.EKey.TAKU_APP_KEY);
		ATSDK.init(GetAdSystem().GetActivity(), appId, appKey);
		
		// Network logging and the integration check depend only on the test-ads parameter, not on
		// the ad system's test mode.
		if(AreTestAdsRequested())
		{
			ATSDK.setNetworkLogDebug(true);
			ATSDK.integrationChecking(GetAdSystem().GetActivity());
		}
		
		// Listeners are told on the next UI loop with an empty map, and only those registered when
		// it runs are notified.
		Utils.RunOnNextUiThreadLoop(new Runnable() {
			@Override
			public void run() {
				final Map<String, String> additionalParams = new HashMap<>();
				iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
					@Override
					public void perform(Video.IVideo element) {
						element.OnVideoProviderInitialized(Parameters.EProviders.TAKU, additionalParams);
					}
				});
			}
		});
	}
	
	@Override
	public boolean IsInitializedForVideos()
	{
		// Placeholder for now
		return true;
	}
	
	@Override
	public void OnTestModeChanged(boolean isTestMode)
	{
		RefreshTestModeStatus();
	}
	
	private void RefreshTestModeStatus()
	{
		// Clearing first means that switching test mode off also removes an ID passed earlier.
		PassTestDeviceIdToTaku(null);  // Reset previous value
		
		if(IsTestMode())
		{
			CalcTestDeviceId();
			PassTestDeviceIdToTaku(testDeviceId);
		}
		else
		{
			testDeviceId = null;
		}
	}
	
	private void CalcTestDeviceId()
	{
		// The secure ANDROID_ID of this device is used as the test device ID.
		testDeviceId = Settings.Secure.getString(GetAdSystem().GetActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	private void PassTestDeviceIdToTaku(String testDeviceId)
	{
		ATSDK.setDebuggerConfig(GetAdSystem().GetActivity(), testDeviceId, null);
	}
	
	private boolean IsTestMode()
	{
		// Both must hold: with the ad system in test mode but test ads set to 0, this returns
		// false.
		return AdSystem.GetInstance().IsTestMode() && AreTestAdsRequested();
	}
	
	private boolean AreTestAdsRequested()
	{
		// containsKey prevents unboxing a null; the stored value must be an Integer and only 1
		// enables test ads, so 0 or 2 give false.
		return parameters.containsKey(Parameters.EKey.TAKU_ENABLE_TEST_ADS) && (Integer)parameters.get(Parameters.EKey.TAKU_ENABLE_TEST_ADS) == 1;
	}
	
	@Override
	protected void OnDeviceIdGenerated(String deviceId)
	{
	}
	
	@Override
	public boolean WasInitializationRequested()
	{
		return initializationRequested;
	}
	
	@Override
	public void Initialize()
	{
		// The flag is set before InitTaku so CanInitialize passes; repeated calls are stopped by
		// the atomic guard.
		initializationRequested = true;
		InitTaku();
	}
	
	//
	// SDK initialization, parameters and such --- end.
	//
	
	//
	// Video service.
	//
	
	@Override
	public void VideoLoad(AdUnitId id)
	{
		// This and the following video calls are forwarded to adUnitsService, which works with
		// units built by CreateAdUnit above.
		adUnitsService.Load(id);
	}
	
	@Override
	public boolean VideoShow(AdUnitId id)
	{
		return adUnitsService.Show(id);
	}
	
	@Override
	public boolean VideoAvailable(AdUnitId id)
	{
		return adUnitsService.IsAvailable(id);
	}
	
	@Override
	public void VideoAddListener(Video.IVideo listener)
	{
		iVideoListeners.Add(listener);
	}
	
	@Override
	public void VideoRemoveListener(Video.IVideo listener)
	{
		iVideoListeners.Remove(listener);
	}
	
	@Override
	public void VideoOnPlayerIdChanged(String playerId)
	{
		// Goes through the overridden OnPlayerIdChanged above, which also updates the outer
		// playerId.
		adUnitsService.OnPlayerIdChanged(playerId);
	}
	
	@Override
	public String GetServiceName()
	{
		return GetName();
	}
	
	@Override
	public void SetVideoUnitIds(List<AdUnitId> ids)
	{
		adUnitsService.SetAdUnitIds(ids);
	}
	
	@Override
	public String GetRewardCurrency(AdUnitId id)
	{
		return adUnitsService.GetRewardCurrency(id);
	}
	
	@Override
	public float GetRewardAmount(AdUnitId id)
	{
		return adUnitsService.GetRewardAmount(id);
	}
	
	@Override
	public JSONObject GetParameters(JSONObject json)
	{
		// A null argument becomes an empty object so the puts below always have a target.
		json = Utils.JSONEmptyIfNull(json);
		
		Utils.JSONPut(json, "App ID", parameters.get(Parameters.EKey.TAKU_APP_ID));
		Utils.JSONPut(json, "App key", parameters.get(Parameters.EKey.TAKU_APP_KEY));
		// Read once into a local so the null check and the written value agree.
		String playerId = this.playerId;
		// Reports "-" while no player ID has been set.
		Utils.JSONPut(json, "Player ID", playerId != null ? playerId : "-");
		Utils.JSONPut(json, "Version", ATSDK.getSDKVersionName());
		Utils.JSONPut(json, "Video ad unit IDs", adUnitsService.GetAllAdUnitIdsJson());
		
		WriteConnectedModulesToJson(json);
		return json;
	}
	
	//
	// Ad units stuff.
	//
	
	private abstract class AdUnit implements AdUnitsService.AdUnit
	{
		protected final AdUnitId id;
		/**
		 * Set true by Show and cleared on close or show failure, always under this unit's monitor.
		 */
		protected boolean isShowing = false;
		
		AdUnit(AdUnitId id) { this.id = id; }
		
		@Override
		public AdUnitId GetId() { return id; }
		
		@Override public abstract void Load();
		
		@Override public abstract boolean IsLoading();
		@Override public abstract boolean IsLoaded();
		
		/**
		 * Units ignore this; rewarded units read the outer playerId at each load instead.
		 */
		@Override
		public void SetPlayerId(String playerId)
		{
		}
		
		protected abstract Map<String, Object> GetLoadParams();
		protected abstract boolean DoShow();
		
		@Override
		public boolean Show()
		{
			synchronized(this)
			{
				// Set before posting so IsShowing reads true straight away.
				isShowing = true;
			}
			
			// Show returns true at once; the real outcome arrives later through the SDK callbacks,
			// or as OnVideoOpenFailed here when DoShow returns false.
			GetAdSystem().GetActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized(AdUnit.this)
					{
						if(!DoShow())
						{
							isShowing = false;
							iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
							{
								@Override
								public void perform(Video.IVideo arg)
								{
									arg.OnVideoOpenFailed(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
								}
							});
						}
					}
				}
			});
			
			return true;
		}
		
		@Override
		public boolean IsShowing() { return isShowing; }
		
		/**
		 * Rewards are delivered through the onReward callback instead, so the unit reports no
		 * currency and an amount of 0.
		 */
		@Override
		public String GetRewardCurrency() { return null; };
		
		@Override
		public float GetRewardAmount() { return 0.0f; };
		
		@Override
		public void ResetIfObsolete()
		{
		}
	}
	
	private class RewardedVideoUnit extends AdUnit implements ATRewardVideoListener
	{
		private final ATRewardVideoAd ad;
		
		RewardedVideoUnit(AdUnitId id)
		{
			super(id);
			// One SDK ad object per unit, built from the string ID, with the unit itself as its
			// listener.
			ad = new ATRewardVideoAd(GetAdSystem().GetActivity(), id.GetStringId());
			ad.setAdListener(this);
		}
		
		@Override
		protected Map<String, Object> GetLoadParams()
		{
			Map<String, Object> params = new HashMap<String, Object>();
			// user_id is included only when a player ID is known.
			if (playerId != null)
				params.put("user_id", playerId);
			return params;
		}
		
		@Override
		public void Load()
		{
			Log.d("AdSystem: Video", "Taku: Requested rewarded video load for id " + GetId());
			
			// Without a player ID the SDK is not called; listeners get OnVideoLoadFailed
			// synchronously instead.
			if(playerId == null)
			{
				Log.w("AdSystem: Video", "Taku: WARNING: Tried to load a rewarded video without setting player ID first! Ignoring.");
				
				iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
				{
					@Override
					public void perform(Video.IVideo arg)
					{
						arg.OnVideoLoadFailed(Parameters.EProviders.TAKU, RewardedVideoUnit.this.GetId(), new HashMap<String, String>());
					}
				});
				
				return;
			}
			
			// The extras are rebuilt before every load so the current player ID goes out with the
			// request.
			ad.setLocalExtra(GetLoadParams());
			ad.load();
		}
		
		@Override
		public boolean IsLoading() { return ad.checkAdStatus().isLoading(); }
		
		@Override
		public boolean IsLoaded() { return ad.isAdReady(); }
		
		@Override
		protected boolean DoShow()
		{
			ad.show(GetAdSystem().GetActivity());
			return true;
		}
		
		/**
		 * Play start is reported to listeners as the video opening.
		 */
		@Override
		public void onRewardedVideoAdPlayStart(final ATAdInfo atAdInfo) {
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					arg.OnVideoOpen(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
				}
			});
		}
		
		@Override
		public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {}
		
		@Override
		public void onRewardedVideoAdPlayFailed(final AdError adError, final ATAdInfo atAdInfo) {
			// The flag is cleared before listeners hear of the failure so IsShowing already reads
			// false for them.
			synchronized(this)
			{
				isShowing = false;
			}
			
			Log.e("AdSystem: Video", "Taku: Failed to show ad " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getFullErrorInfo());
			
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					arg.OnVideoOpenFailed(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
				}
			});
		}
		
		@Override
		public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
			// Cleared before OnVideoClose so listeners may show again from inside the callback.
			synchronized(this)
			{
				isShowing = false;
			}
			
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					arg.OnVideoClose(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
				}
			});
		}
		
		@Override
		public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {}
		
		@Override
		public void onRewardedVideoAdLoaded() {
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					arg.OnVideoLoad(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
				}
			});
		}
		
		@Override
		public void onRewardedVideoAdFailed(final AdError adError) {
			Log.e("AdSystem: Video", "Taku: Failed to load video " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getFullErrorInfo());
			
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					arg.OnVideoLoadFailed(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
				}
			});
		}
		
		@Override
		public void onReward(final ATAdInfo atAdInfo) {
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					// The reward name and number come from the ad info of this play, not from the
					// unit's GetRewardCurrency or GetRewardAmount.
					arg.OnVideoReward(Parameters.EProviders.TAKU, atAdInfo.getScenarioRewardName(), atAdInfo.getScenarioRewardNumber(), GetId(), new HashMap<String, String>());
				}
			});
		}
	}
	
	private class InterstitialAdUnit extends AdUnit implements ATInterstitialListener
	{
		private final ATInterstitial ad;
		
		InterstitialAdUnit(AdUnitId id)
		{
			super(id);
			ad = new ATInterstitial(GetAdSystem().GetActivity(), id.GetStringId());
			ad.setAdListener(this);
		}
		
		@Override
		protected Map<String, Object> GetLoadParams()
		{
			return new HashMap<String, Object>();
		}
		
		@Override
		public void Load()
		{
			// Interstitials load without the player ID check and send no local extras.
			Log.d("AdSystem: Video", "Taku: Requested interstitial load for id " + GetId());
			ad.load();
		}
		
		@Override
		public boolean IsLoading() { return ad.checkAdStatus().isLoading(); }
		
		@Override
		public boolean IsLoaded() { return ad.isAdReady(); }
		
		@Override
		protected boolean DoShow()
		{
			ad.show(GetAdSystem().GetActivity());
			return true;
		}
		
		@Override
		public void onInterstitialAdLoaded() {
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					arg.OnVideoLoad(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
				}
			});
		}
		
		@Override
		public void onInterstitialAdLoadFail(final AdError adError) {
			Log.e("AdSystem: Video", "Taku: Failed to load interstitial " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getFullErrorInfo());
			
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					arg.OnVideoLoadFailed(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
				}
			});
		}
		
		@Override
		public void onInterstitialAdClicked(ATAdInfo atAdInfo) {}
		
		@Override
		public void onInterstitialAdShow(final ATAdInfo atAdInfo) {
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					// Showing the interstitial is reported as the video opening.
					arg.OnVideoOpen(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
				}
			});
		}
		
		@Override
		public void onInterstitialAdClose(ATAdInfo atAdInfo) {
			// Cleared before listeners hear OnVideoClose so the unit is no longer counted as
			// showing.
			synchronized(this)
			{
				isShowing = false;
			}
			
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					arg.OnVideoClose(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
				}
			});
		}
		
		@Override
		public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {}
		
		@Override
		public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {}
		
		@Override
		public void onInterstitialAdVideoError(final AdError adError) {
			// A video error during an interstitial is reported as a failed open, like a rewarded
			// play failure.
			synchronized(this)
			{
				isShowing = false;
			}
			
			Log.e("AdSystem: Video", "Taku: Failed to show interstitial " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getFullErrorInfo());
			
			iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
			{
				@Override
				public void perform(Video.IVideo arg)
				{
					arg.OnVideoOpenFailed(Parameters.EProviders.TAKU, GetId(), new HashMap<String, String>());
				}
			});
		}
	}
}
