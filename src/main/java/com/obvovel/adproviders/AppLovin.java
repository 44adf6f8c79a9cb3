/*
 * Adapts the AppLovin SDK's incentivized interstitial to the ad system's video service, turning
 * SDK callbacks into events for every registered Video.IVideo listener, each tagged with
 * Parameters.EProviders.APPLOVIN. Startup needs Initialize, which marks the request and calls
 * InitAppLovin. That method starts the SDK at most once and creates the interstitial, while the
 * SDK's completion callback sets initialized, pushes the current player ID and announces
 * readiness. Load, show and availability checks all work on that single interstitial and do
 * nothing or report false until it exists.
 */
package com.obvovel.adproviders;

import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

class AppLovin extends Provider implements IVideoService {
    /**
     * Builds the provider from the shared parameter map, and paramsKey is not used.
     */
    public static class Factory implements Provider.Factory {
        @Override
        public Provider     Build(
                        Map<Integer, Object> parameters,
                        int paramsKey
                )
        {
            return new AppLovin(parameters);
        }
    }

    private AppLovinIncentivizedInterstitial     video;
    /**
     * Load results reach listeners with no ad unit and an empty map, and failures are also logged
     * with the SDK error code.
     */
    private final AppLovinAdLoadListener         videoLoadListener = new AppLovinAdLoadListener()
    {
        @Override
        public void             adReceived(AppLovinAd appLovinAd)
        {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(Video.IVideo listener) {
                    listener.OnVideoLoad(Parameters.EProviders.APPLOVIN, null, new HashMap<>());
                }
            });
        }

        @Override
        public void             failedToReceiveAd(int errorCode)
        {
            Log.e("AdSystem: Video", "Failed to receive AppLovin video, errorCode: " + errorCode);

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(Video.IVideo listener) {
                    listener.OnVideoLoadFailed(Parameters.EProviders.APPLOVIN, null, new HashMap<>());
                }
            });
        }
    };
    private final AppLovinAdRewardListener       videoRewardListener = new AppLovinAdRewardListener()
    {
        @Override
        public void             userRewardVerified(AppLovinAd ad, Map response)
        {
            // The amount arrives as text and is cut to an int, so "2.9" gives 2. If parsing throws
            // NumberFormatException, 0 is sent after a log line.
            final String    currency = (String) response.get("currency");
            final String    amountStr = (String) response.get("amount");
            int             amount = 0;

            try
            {
                amount = (int) Double.parseDouble(amountStr);
            }
            catch (NumberFormatException e)
            {
                Log.e("AdSystem: Video", "Received invalid AppLovin video reward: " + amountStr);
            }

            // The ad's zone ID fills both parts of the AdUnitId handed to listeners.
            final String zoneId = ad.getZoneId();
            final int finalAmount = amount;

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(Video.IVideo listener) {
                    listener.OnVideoReward(Parameters.EProviders.APPLOVIN, currency, finalAmount, new AdUnitId(zoneId, zoneId), new HashMap<>());
                }
            });
        }

        // Over-quota, rejected and failed validations are only logged, so listeners hear nothing
        // and no reward is sent.
        @Override
        public void             userOverQuota(AppLovinAd ad, Map response)
        {
            Log.w("AdSystem: Video", "AppLovin reward validation request exceeded quota with response: " + response);
        }

        @Override
        public void             userRewardRejected(AppLovinAd ad, Map response)
        {
            Log.e("AdSystem: Video", "AppLovin reward validation request was rejected with response: " + response);
        }

        @Override
        public void             validationRequestFailed(AppLovinAd ad, int errorCode)
        {
            Log.e("AdSystem: Video", "AppLovin reward validation request failed with error code: " + errorCode);
        }
    };
    /**
     * The playback and click listeners are passed to show but react to nothing.
     */
    final AppLovinAdVideoPlaybackListener videoPlaybackListener = new AppLovinAdVideoPlaybackListener()
    {
        @Override
        public void             videoPlaybackBegan(AppLovinAd ad) {}
        @Override
        public void             videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched)
        {
        }
    };
    final AppLovinAdDisplayListener     videoDisplayListener = new AppLovinAdDisplayListener()
    {
        @Override
        public void             adDisplayed(AppLovinAd ad)
        {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(Video.IVideo listener) {
                    listener.OnVideoOpen(Parameters.EProviders.APPLOVIN, null, new HashMap<>());
                }
            });
        }

        @Override
        public void             adHidden(AppLovinAd ad)
        {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(Video.IVideo listener) {
                    listener.OnVideoClose(Parameters.EProviders.APPLOVIN, null, new HashMap<>());
                }
            });

        }
    };
    final AppLovinAdClickListener       videoClickListener = new AppLovinAdClickListener()
    {
        @Override
        public void             adClicked(AppLovinAd ad) {}
    };
    private final Delegates<Video.IVideo>           iVideoListeners = new Delegates<>();
    /**
     * isInitializeCalled guards the single SDK start, initializationRequested records that
     * Initialize ran, and initialized turns true only in the SDK's completion callback.
     */
    private final AtomicBoolean                     isInitializeCalled = new AtomicBoolean(false);
    private boolean                                 initialized = false;
    private boolean                                 initializationRequested = false;

    @Override
    public void             Initialize()
    {
        initializationRequested = true;
        InitAppLovin();
    }

    @Override
    public boolean          WasInitializationRequested()
    {
        return initializationRequested;
    }

    @Override
    public void             SetVideoUnitIds(List<AdUnitId> ids)
    {
    }

    @Override
    public void             VideoLoad(AdUnitId adUnitId)
    {
        // Preloads only when the interstitial exists and holds no ready ad, so repeated calls do
        // not reload. adUnitId is not consulted here or in VideoAvailable.
        if (video != null && !VideoAvailable(adUnitId))
            video.preload(videoLoadListener);
    }

    @Override
    public boolean          VideoShow(AdUnitId adUnitId)
    {
        boolean available = VideoAvailable(adUnitId);
        if (available)
            video.show(GetAdSystem().GetActivity(), videoRewardListener, videoPlaybackListener, videoDisplayListener, videoClickListener);

        // Reports whether show was called. Opening and closing reach listeners through the display
        // listener.
        return available;
    }

    @Override
    public boolean          VideoAvailable(AdUnitId adUnitId)
    {
        // Returns false before InitAppLovin has created the interstitial.
        return video != null && video.isAdReadyToDisplay();
    }

    @Override
    public void             VideoAddListener(Video.IVideo listener)
    {
        iVideoListeners.Add(listener);
    }

    @Override
    public void             VideoRemoveListener(Video.IVideo listener)
    {
        iVideoListeners.Remove(listener);
    }

    @Override
    public void             VideoOnPlayerIdChanged(String id)
    {
        Log.d("AdSystem: Video", "AppLovin: Updated player ID to \"" + id + "\".");
        // Sets the SDK's user identifier, which GetParameters later reads back.
        AppLovinSdk.getInstance(GetAdSystem().GetActivity()).getSettings().setUserIdentifier(id);
    }

    @Override
    public float            GetRewardAmount(AdUnitId adUnitId)
    {
        // Always 0 here and null for the currency, so the real amount and currency reach listeners
        // only through OnVideoReward.
        return 0;
    }

    @Override
    public String           GetRewardCurrency(AdUnitId adUnitId)
    {
        return null;
    }

    @Override
    public String           GetServiceName()
    {
        return GetName();
    }

    @Override
    public boolean          IsInitializedForVideos()
    {
        return initialized;
    }

    private                 AppLovin(Map<Integer, Object> parameter)
    {
        super(Parameters.EProviders.APPLOVIN.GetName());
        parameters = parameter;
        // At this point initializationRequested is still false, so InitAppLovin returns at once
        // and the SDK starts only after Initialize.
        InitAppLovin();
    }

    @Override
    protected void          OnDeviceIdGenerated(String deviceId)
    {
    }

    @Override
    protected JSONObject    GetParameters(JSONObject data)
    {
        // Adds diagnostic entries to the given object, or to the one Utils.JSONEmptyIfNull
        // supplies for null. A missing user identifier shows as "-".
        final JSONObject result = Utils.JSONEmptyIfNull(data);
        final AppLovinSdk sdk = AppLovinSdk.getInstance(GetAdSystem().GetActivity());

        final String playerId = sdk.getSettings().getUserIdentifier();
        Utils.JSONPut(result, "Player ID", playerId == null ? "-" : playerId);
        Utils.JSONPut(result, "SDK key", sdk.getSdkKey());
        Utils.JSONPut(result, "Version", AppLovinSdk.VERSION);
        Utils.JSONPut(result, "Status", sdk.isInitialized() ? "initialized" : "not-initialized");
        WriteConnectedModulesToJson(result);

        return result;
    }

    private boolean         CanInitialize()
    {
        // True only after Initialize has run and before the SDK completion callback has set
        // initialized.
        return initializationRequested && !IsInitializedForVideos();
    }

    private void            InitAppLovin()
    {

        // CanInitialize is checked first, so a call before Initialize leaves isInitializeCalled
        // unset and a later call can still proceed. getAndSet then lets exactly one caller
        // through.
        if (!CanInitialize() || isInitializeCalled.getAndSet(true))
        {
            return;
        }

        // The key is cast to String, so the parameter map must hold a String under
        // APPLOVIN_SDK_KEY.
        final AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration
                .builder((String) parameters.get(Parameters.EKey.APPLOVIN_SDK_KEY))
                .setMediationProvider("max")
                .build();

        AppLovinSdk.getInstance(GetAdSystem().GetActivity()).initialize(
                initConfig,
                new AppLovinSdk.SdkInitializationListener()
                {
                    @Override
                    public void onSdkInitialized(
                            AppLovinSdkConfiguration configuration
                    )
                    {
                        initialized = true;
                        final String playerId = GetAdSystem().GetPlayerId();

                        // A known player ID is forwarded only now, after the SDK reports it is
                        // ready.
                        if (playerId != null)
                            VideoOnPlayerIdChanged(playerId);

                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
                        {
                            @Override
                            public void perform(Video.IVideo listener)
                            {
                                listener.OnVideoProviderInitialized(Parameters.EProviders.APPLOVIN, new HashMap<String, String>());
                            }
                        });
                    }
                }
        );

        // The interstitial is created right after initialize is called, without waiting for the
        // completion callback, so VideoLoad can preload before initialized turns true.
        video = AppLovinIncentivizedInterstitial.create(
                GetAdSystem().GetActivity()
        );
    }
}
