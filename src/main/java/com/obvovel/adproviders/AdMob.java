/*
 * Adapts the Google Mobile Ads SDK to the ad system as one provider. Banners go through a single
 * AdView, while rewarded, interstitial and app open ads go through per-unit objects that an
 * AdUnitsService creates and keys by AdUnitId. Initialization waits until privacy allows ad
 * requests (or consent info failed to load) and Initialize has been called. It then runs once on a
 * background thread that applies test mode, forwards consent to any mediated SDKs found on the
 * classpath by reflection, and starts MobileAds. Each ad unit keeps its ad and flags under its own
 * lock, does SDK work on the UI thread, and reports load, show, impression, revenue and reward
 * events to the shared video listeners. GetParameters gathers diagnostics: IDs, status, active
 * mediated providers, consent states, and SDK and adapter versions read reflectively.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.Video.IVideo;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IBannersService;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Registers itself for privacy and communicator events in the constructor, so consent callbacks
 * can trigger the deferred initialization. The constructor is private, so instances come from the
 * nested Factory.
 */
class AdMob extends Provider
						  implements AdSystem.IAdSystemNotification,
						             Communicator.ICommunicator,
						             IBannersService,
						             IVideoService,
						             Privacy.IPrivacy {
	/**
	 * Single banner view. It is created on the UI thread during initialization only when the flags
	 * enable banners and a banners layout exists. It stays null otherwise, which turns every
	 * banner method below into a no-op.
	 */
	private AdView adMobView = null;
	/**
	 * Held as weak references, so registered banner listeners are not kept alive by this provider.
	 */
	private final Set<WeakReference<Banners.IBanners>> iBannersListeners = new HashSet<>();
	/**
	 * Set true by the banner's load callback and false by its failure callback; it stays false
	 * until the first banner load finishes.
	 */
	private boolean bannerAvailable = false;

	/**
	 * Shared by every ad unit: all load, show, impression, reward, revenue and initialization
	 * events fan out through this one list.
	 */
	private final Delegates<Video.IVideo> iVideoListeners = new Delegates<>();

	// Names of mediated providers that were reported ready or have loaded an ad.
	private final Set<String> activeMediatedProviders = new HashSet<>();

	/**
	 * Base of the three full-screen formats, and the SDK's full-screen and paid-event callback for
	 * its own ad. The lock on the unit instance guards ad, the flags and the pending impression
	 * map. Subclasses supply DoLoad, DoShow, GetFormat and GetResponseInfo.
	 */
	private abstract class AdUnit extends FullScreenContentCallback
								  implements AdUnitsService.AdUnit, OnPaidEventListener {
		AdUnit(AdUnitId id) {
			this.id = id;
		}

		/**
		 * Resets state synchronously so IsLoading reports true at once, then runs DoLoad on the UI
		 * thread while holding the unit's lock. Any previous ad is dropped here, so calling Load
		 * on a loaded unit discards that ad.
		 */
		public void Load() {
			synchronized (this) {
				ad = null;
				isLoading = true;
				isObsolete = false;
			}

			GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
				public void run() {
					synchronized (AdUnit.this) {
						DoLoad();
					}
				}
			});
		}

		public void SetPlayerId(String value) {
		}

		/**
		 * Always returns true, because the outcome is only known later on the UI thread. There, a
		 * missing ad clears isShowing and is reported to listeners as an open failure, not through
		 * this return value.
		 */
		public boolean Show() {
			synchronized (this) {
				isShowing = true;
			}

			GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
				public void run() {
					synchronized (AdUnit.this) {
						if (!DoShow()) {
							isShowing = false;
							final Map<String, String> additionalParams = GetCommonAdditionalParams();
							iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
								public void perform(IVideo iVideo) {
									iVideo.OnVideoOpenFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
								}
							});
						}
					}
				}
			});

			return true;
		}

		protected abstract void DoLoad();
		protected abstract boolean DoShow();

		public boolean IsLoading() {
			return isLoading;
		}

		/**
		 * True only while an ad object is held. The dismissal and show-failure callbacks null it,
		 * so an ad that has been shown is not reported as loaded again.
		 */
		public boolean IsLoaded() {
			synchronized (this) {
				return ad != null;
			}
		}

		public boolean IsShowing() {
			return isShowing;
		}

		public AdUnitId GetId() {
			return id;
		}

		/**
		 * Defaults for formats without a reward; only the rewarded unit overrides this and
		 * GetRewardAmount.
		 */
		public String GetRewardCurrency() {
			return null;
		}

		public float GetRewardAmount() {
			return 0f;
		}

		public abstract String GetFormat();

		/**
		 * Drops a held ad when it was marked obsolete or has outlived expirationPeriodInHours, but
		 * never while it is showing. With the default period, an ad expires once it was loaded 4
		 * hours or more ago.
		 */
		public void ResetIfObsolete() {
			synchronized (this) {
				boolean isExpired = (IsLoaded() && !WasLoadTimeLessThanNHoursAgo(expirationPeriodInHours));

				if ((isObsolete || isExpired) && !isShowing) {
					ad = null;
					isObsolete = false;
				}
			}
		}

		/**
		 * Example: with hours = 4, interval = 4 × 60 × 60 × 1000 = 14,400,000 ms. An ad loaded
		 * 14,399,999 ms ago passes; one loaded exactly 14,400,000 ms ago does not. loadTime stays
		 * 0 until a load succeeds.
		 */
		protected boolean WasLoadTimeLessThanNHoursAgo(long hours) {
			long now = (new Date()).getTime();
			long ms = now - loadTime;
			long interval = hours * 60 * 60 * 1000;
			return (ms < interval);
		}

		protected abstract ResponseInfo GetResponseInfo();

		/**
		 * Takes and clears the pending map under the lock, so each collected map is sent at most
		 * once. Listeners are then notified outside the lock with a copy.
		 */
		protected void SendAdImpressionEvent() {
			final Map<String, String> params;

			synchronized (this) {
				// Nothing to send.
				if (adImpressionParams == null) {
					return;
				}

				params = new HashMap<>(adImpressionParams);

				adImpressionParams = null;
			}

			// Supplies "9" as the precision whenever the paid event has not added one, as when
			// only onAdImpression filled the map before a flush.
			if (!params.containsKey("precision")) {
				params.put("precision", "9");
			}

			iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
				public void perform(IVideo iVideo) {
					iVideo.OnVideoImpressionSuccess(Parameters.EProviders.ADMOB, GetId(), params);
				}
			});
		}

		/**
		 * Sends whatever part of the impression data was gathered when the ad closes or fails to
		 * show before both the impression and the paid event have arrived.
		 */
		protected void FlushAdImpressionEvent() {
			if (adImpressionParams != null) {
				SendAdImpressionEvent();
			}
		}

		/**
		 * Holds the SDK ad object of the subclass's type, and null means nothing is loaded. The
		 * subclasses' typed getters cast it.
		 */
		protected Object ad;
		protected long loadTime = 0;
		// In hours.
		protected int expirationPeriodInHours = 4;
		protected boolean isLoading = false;
		/**
		 * Set when the player ID changes mid-load; the rewarded load callbacks then discard their
		 * result and start a new load.
		 */
		protected boolean isObsolete = false;
		protected boolean isShowing = false;
		/**
		 * Filled by both onAdImpression and onPaidEvent, and null means no impression is pending.
		 * Whichever event arrives first creates the map, and the second one sends it.
		 */
		protected Map<String, String> adImpressionParams = null;
		protected final AdUnitId id;

		/**
		 * The mediation_provider and response_id keys are added only when known. Both depend on a
		 * held ad, so once the ad is cleared the returned map is empty.
		 */
		protected Map<String, String> GetCommonAdditionalParams() {
			Map<String, String> additionalParams = new HashMap<>();
			String mediatedAdapterClassName = GetMediationAdapterClassName();

			if (mediatedAdapterClassName != null) {
				additionalParams.put("mediation_provider", mediatedAdapterClassName);
			}

			ResponseInfo responseInfo = GetResponseInfo();

			if (responseInfo != null) {
				String responseId = responseInfo.getResponseId();

				if (responseId != null) {
					additionalParams.put("response_id", responseId);
				}
			}

			return additionalParams;
		}

		/**
		 * Shortens the adapter class name to an upper-case provider label via
		 * ExtractProviderNameFromAdapter; returns null when there is no ad or no response info.
		 */
		protected String GetMediationProviderName() {
			return ExtractProviderNameFromAdapter(GetMediationAdapterClassName());
		}

		protected String GetMediationAdapterClassName() {
			ResponseInfo responseInfo = GetResponseInfo();
			String adapterClassName = null;

			if (responseInfo != null) {
				adapterClassName = responseInfo.getMediationAdapterClassName();
			}

			return adapterClassName;
		}

		/**
		 * Clears the unit so it can load again, flushes any half-collected impression, and reports
		 * an open failure. The params are built after the ad was cleared, so they carry no
		 * mediation or response keys.
		 */
		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			synchronized (this) {
				ad = null;
				isShowing = false;
				isObsolete = false;
			}

			Log.e("AdSystem: Video", "AdMob: Failed to show ad " + GetId()
						  + ", error code: " + adError.getCode()
						  + ", reason: " + adError.getCause());

			FlushAdImpressionEvent();

			final Map<String, String> additionalParams = GetCommonAdditionalParams();

			iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
				public void perform(IVideo iVideo) {
					iVideo.OnVideoOpenFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
				}
			});
		}

		/**
		 * Listeners get OnVideoOpen while the ad is still held, so the params include mediation
		 * and response IDs when the SDK provides them.
		 */
		@Override
		public void onAdShowedFullScreenContent() {
			final Map<String, String> additionalParams = GetCommonAdditionalParams();

			iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
				public void perform(IVideo iVideo) {
					iVideo.OnVideoOpen(Parameters.EProviders.ADMOB, GetId(), additionalParams);
				}
			});
		}

		/**
		 * Applies the same reset as a show failure, then sends OnVideoClose. Because the ad is
		 * cleared first, the close params carry no mediation or response keys.
		 */
		@Override
		public void onAdDismissedFullScreenContent() {
			synchronized (this) {
				ad = null;
				isShowing = false;
				isObsolete = false;
			}

			FlushAdImpressionEvent();

			final Map<String, String> additionalParams = GetCommonAdditionalParams();

			iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
				public void perform(IVideo iVideo) {
					iVideo.OnVideoClose(Parameters.EProviders.ADMOB, GetId(), additionalParams);
				}
			});
		}

		/**
		 * Does nothing once the ad has been cleared, so impression callbacks arriving after
		 * dismissal send nothing.
		 */
		@Override
		public void onAdImpression() {
			boolean shouldSend;

			synchronized (this) {
				if (ad == null) {
					return;
				}

				// The impression is sent once both this and the paid event have arrived.
				shouldSend = (adImpressionParams != null);

				if (adImpressionParams == null) {
					adImpressionParams = new HashMap<>();
				}

				adImpressionParams.put("adFormat", GetFormat());

				ResponseInfo responseInfo = GetResponseInfo();

				if (responseInfo != null) {
					AdapterResponseInfo adapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo();
					// Uses an empty adSourceId when the SDK reports no loaded adapter.
					String adSourceId = (adapterResponseInfo != null ? adapterResponseInfo.getAdSourceId() : "");
					adImpressionParams.put("adSourceId", adSourceId);

					String responseId = responseInfo.getResponseId();
					adImpressionParams.put("responseId", responseId != null ? responseId : "");

					String mediatedProviderName = GetMediationProviderName();
					adImpressionParams.put("mediatedProvider", mediatedProviderName != null
																   ? mediatedProviderName
																   : "");

					// Takes credentials from the first adapter response without an error and
					// stores them as JSON text. Later responses are not looked at.
					for (AdapterResponseInfo a : responseInfo.getAdapterResponses()) {
						if (a.getAdError() == null) {
							JSONObject credentialsJson = Utils.JSONEmptyIfNull(Utils.JSONParse(a.getCredentials()));
							adImpressionParams.put("credentials", credentialsJson.toString());
							break;
						}
					}
				}
			}

			if (shouldSend) {
				SendAdImpressionEvent();
			}
		}

		/**
		 * Records the value in micros, the currency and the precision for the paired impression
		 * event, then emits a separate ad revenue event.
		 */
		@Override
		public void onPaidEvent(AdValue adValue) {
			boolean shouldSend;
			long revenue;
			String currencyCode;
			String adapterName;

			synchronized (this) {
				if (ad == null) {
					return;
				}

				// The impression is sent once both this and the impression event have arrived.
				shouldSend = (adImpressionParams != null);

				if (adImpressionParams == null) {
					adImpressionParams = new HashMap<>();
				}

				// Micros are millionths of the currency unit, so 1,500 micros means 0.0015 of that
				// currency.
				revenue = adValue.getValueMicros();
				currencyCode = adValue.getCurrencyCode();
				int precisionType = adValue.getPrecisionType();
				adImpressionParams.put("valueInMicros", String.valueOf(revenue));
				adImpressionParams.put("currencyCode", currencyCode);
				adImpressionParams.put("precision", String.valueOf(precisionType));

				ResponseInfo responseInfo = GetResponseInfo();
				if (responseInfo != null) {
					AdapterResponseInfo adapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo();

					if (adapterResponseInfo != null) {
						adapterName = adapterResponseInfo.getAdSourceName();
					} else {
						adapterName = null;
					}
				} else {
					adapterName = null;
				}
			}

			if (shouldSend) {
				SendAdImpressionEvent();
			}

			// Revenue is reported only when the ad source is known.
			if (adapterName != null) {
				// Revenue travels in the object map with the micros kept as a Long; the string map
				// passed alongside it is empty.
				final Map<String, Object> params = new HashMap<>();
				params.put("revenueValueInMicros", revenue);
				params.put("revenueCurrency", currencyCode);
				params.put("revenueNetwork", adapterName);

				iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
					public void perform(IVideo iVideo) {
						iVideo.OnAdRevenueEvent(Parameters.EProviders.ADMOB, GetId(), new HashMap<String, String>(), params);
					}
				});
			}
		}
	};

	/**
	 * Rewarded format. It refuses to load without a player ID unless that check is disabled,
	 * attaches the player ID for server-side verification, and reloads when the ID changes.
	 */
	private class RewardedVideoUnit extends AdUnit {
		RewardedVideoUnit(AdUnitId id) {
			super(id);
		}

		public RewardedAd GetRewardedAd() {
			synchronized (this) {
				return (RewardedAd) ad;
			}
		}

		protected void DoLoad() {
			Log.d("AdSystem: Video", "AdMob: Requested rewarded video load for id " + GetId());

			// Rewarded videos need the player ID so that the reward can be verified by the server.
			if (usePlayerIdForRewards && (playerId == null)) {
				Log.w("AdSystem: Video", "AdMob: WARNING: Tried to load a rewarded video without"
											 + " setting player ID first! Ignoring. If you really want"
											 + " to do this, pass parameter VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS"
											 + " to AdSystem.");
				// isLoading must be cleared here because Load set it before this check; otherwise
				// the unit would keep reporting that it is loading.
				synchronized (this) {
					isLoading = false;
				}

				final Map<String, String> additionalParams = GetCommonAdditionalParams();

				iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
					public void perform(IVideo iVideo) {
						iVideo.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
					}
				});

				return;
			}

			// The callback's ad parameter shadows the ad field, which is why the field is written
			// as RewardedVideoUnit.this.ad below.
			RewardedAd.load(GetAdSystem().GetActivity(),
							GetId().GetStringId(),
							new AdRequest.Builder().build(),
							new RewardedAdLoadCallback() {
				@Override
				public void onAdLoaded(@NonNull RewardedAd ad) {
					synchronized (RewardedVideoUnit.this) {
						isLoading = false;

						// A player ID change during the load marked it obsolete. The fresh ad is
						// then discarded and Load starts over, so listeners get no OnVideoLoad for
						// it.
						if (isObsolete) {
							Log.d("AdSystem: Video", "AdMob: Loaded obsolete video " + GetId() + ", reloading.");
							isObsolete = false;
							RewardedVideoUnit.this.Load();
							return;
						} else {
							RewardedVideoUnit.this.ad = ad;

							// Starts the expiration clock that ResetIfObsolete checks.
							loadTime = new Date().getTime();

							RegisterActiveMediatedProvider(GetMediationProviderName());
							UpdateRewardInfo();
						}
					}

					// Callbacks are attached outside the lock, and the unit itself receives the
					// full-screen and paid events.
					ad.setFullScreenContentCallback(RewardedVideoUnit.this);
					ad.setOnPaidEventListener(RewardedVideoUnit.this);

					Log.d("AdSystem: Video", "AdMob: Loaded video " + GetId()
													 + " from mediated provider "
													 + GetMediationProviderName());

					// Reads the provider-wide playerId at load completion, so the ID attached to
					// the ad is whichever one was current at that moment.
					if (playerId != null) {
						ad.setServerSideVerificationOptions(
							new ServerSideVerificationOptions.Builder()
								.setUserId(playerId)
								.build());
						Log.d("AdSystem: Video", "AdMob: Passed player ID \"" + playerId
													 + "\" to ad unit " + GetId() + ".");
					} else {
						Log.w("AdSystem: Video", "AdMob: WARNING: Player ID isn't set, so it's not possible"
													 + " to pass it to ad unit " + GetId() + ". Reward won't be"
													 + " sent to the game server!");
					}

					final Map<String, String> additionalParams = GetCommonAdditionalParams();

					iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
						public void perform(IVideo iVideo) {
							iVideo.OnVideoLoad(Parameters.EProviders.ADMOB, GetId(), additionalParams);
						}
					});
				}

				// As on success, a failed obsolete load is retried silently instead of being
				// reported.
				@Override
				public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
					synchronized (RewardedVideoUnit.this) {
						isLoading = false;

						if (isObsolete) {
							Log.d("AdSystem: Video", "AdMob: Failed to load obsolete video " + GetId() + ", reloading.");
							isObsolete = false;
							RewardedVideoUnit.this.Load();
							return;
						}
					}

					Log.e("AdSystem: Video", "AdMob: Failed to load video " + GetId()
												 + ", error code: " + loadAdError.getCode()
												 + ", reason: " + loadAdError.getCause());

					final Map<String, String> additionalParams = GetCommonAdditionalParams();

					iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
						public void perform(IVideo iVideo) {
							iVideo.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
						}
					});
				}
			});
		}

		/**
		 * Called by Show on the UI thread under the unit lock; returning false makes Show report
		 * an open failure.
		 */
		protected boolean DoShow() {
			if (ad != null) {
				RewardedAd rewardedAd = GetRewardedAd();
				Log.d("AdSystem: Video", "AdMob: Opening video " + GetId()
												 + " from " + GetMediationProviderName() + " provider.");

				// Logs the expected reward only; listeners receive the actual reward in
				// onUserEarnedReward.
				RewardItem rewardItem = rewardedAd.getRewardItem();
				Log.d("AdSystem: Video", "AdMob: Expected reward: type = " + rewardItem.getType()
					             + ", amount = " + rewardItem.getAmount());

				rewardedAd.show(GetAdSystem().GetActivity(), new OnUserEarnedRewardListener() {
					@Override
					public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
						// Reads response details at reward time. If dismissal has already cleared
						// the ad, both extra params fall back to empty strings.
						ResponseInfo responseInfo = GetResponseInfo();
						String responseId = (responseInfo != null ? responseInfo.getResponseId() : "");
						String mediatedProviderName = GetMediationProviderName();

						Map<String, String> additionalOnRewardParams = new HashMap<>();
						additionalOnRewardParams.put("mediatedProvider", mediatedProviderName != null
																			 ? mediatedProviderName
																			 : "");
						additionalOnRewardParams.put("responseId", responseId != null ? responseId : "");

						iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
							public void perform(IVideo iVideo) {
								iVideo.OnVideoReward(Parameters.EProviders.ADMOB, rewardItem.getType(), rewardItem.getAmount(),
										GetId(), additionalOnRewardParams);
							}
						});
					}
				});

				return true;
			} else {
				return false;
			}
		}

		/**
		 * Only rewarded units react to a new player ID. A load in progress is marked obsolete so
		 * its callback reloads, and a loaded ad is reloaded at once. An idle unit with no ad
		 * simply picks up the new ID on its next Load.
		 */
		public void SetPlayerId(String playerId) {
			synchronized (this) {
				AdUnitId adUnitId = GetId();
				Log.d("AdSystem: Video", "AdMob: Ad unit " + adUnitId + " received new player ID \"" + playerId + "\".");

				if (IsLoading()) {
					// Drop the load result, it's not valid anymore.
					Log.d("AdSystem: Video", "AdMob: Ad unit " + adUnitId + " was in the process of loading."
												 + " Marking load result as obsolete.");
					isObsolete = true;
				} else if (IsLoaded()) {
					Log.d("AdSystem: Video", "AdMob: Ad unit " + adUnitId + " was already loaded."
												 + " Requesting reload.");
					// Load nulls ad before reloading, so the old ad, bound to the previous ID, can
					// no longer be shown.
					Load();
				}
			}
		}

		/**
		 * Stays null, and GetRewardAmount stays 0, until UpdateRewardInfo has run after a
		 * successful load. Neither value is cleared when the ad is.
		 */
		public String GetRewardCurrency() {
			return rewardCurrency;
		}

		public float GetRewardAmount() {
			return rewardAmount;
		}

		public String GetFormat() {
			return "Rewarded";
		}

		/**
		 * Reads the reward item on the UI thread. The null check covers the ad being cleared
		 * between the load callback and this task.
		 */
		private void UpdateRewardInfo() {
			GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
				public void run() {
					synchronized (RewardedVideoUnit.this) {
						if (ad != null) {
							RewardItem rewardItem = GetRewardedAd().getRewardItem();
							rewardAmount = rewardItem.getAmount();
							rewardCurrency = rewardItem.getType();
						}
					}
				}
			});
		}

		/**
		 * Returns null when nothing is loaded; every params builder relies on that to leave out
		 * mediation and response keys.
		 */
		protected ResponseInfo GetResponseInfo() {
			synchronized (this) {
				return ad != null ? GetRewardedAd().getResponseInfo() : null;
			}
		}

		private String rewardCurrency;
		private float rewardAmount;
	}

	/**
	 * App open format: loads and shows ads without player ID handling or checks for obsolete
	 * results.
	 */
	private class AppOpenAdUnit extends AdUnit {
		AppOpenAdUnit(AdUnitId id) {
			super(id);
		}

		public AppOpenAd GetAppOpenAd() {
			synchronized (this) {
				return (AppOpenAd) ad;
			}
		}

		protected void DoLoad() {
			Log.d("AdSystem: Video", "AdMob: Requested app open ad load for id " + GetId());

			AppOpenAd.load(GetAdSystem().GetActivity(),
						   GetId().GetStringId(),
						   new AdRequest.Builder().build(),
						   new AppOpenAd.AppOpenAdLoadCallback() {
							   @Override
							   public void onAdLoaded(@NonNull AppOpenAd a) {
								   synchronized (AppOpenAdUnit.this) {
									   ad = a;
									   isLoading = false;
									   loadTime = new Date().getTime();
									   RegisterActiveMediatedProvider(GetMediationProviderName());
								   }

								   a.setFullScreenContentCallback(AppOpenAdUnit.this);
								   a.setOnPaidEventListener(AppOpenAdUnit.this);

								   Log.d("AdSystem: Video", "AdMob: Loaded app open ad " + GetId()
																+ " from mediated provider "
																+ GetMediationProviderName());

								   final Map<String, String> additionalParams = GetCommonAdditionalParams();

								   iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
									   public void perform(IVideo iVideo) {
										   iVideo.OnVideoLoad(Parameters.EProviders.ADMOB, GetId(), additionalParams);
									   }
								   });
							   }

							   @Override
							   public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
								   synchronized (AppOpenAdUnit.this) {
									   isLoading = false;
								   }

								   Log.e("AdSystem: Video", "AdMob: Failed to load app open ad " + GetId()
																+ ", error code: " + loadAdError.getCode()
																+ ", reason: " + loadAdError.getCause());

								   final Map<String, String> additionalParams = GetCommonAdditionalParams();

								   iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
									   public void perform(IVideo iVideo) {
										   iVideo.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
									   }
								   });
							   }
						   });
		}

		/**
		 * Runs from Show on the UI thread; the SDK then drives the full-screen callbacks inherited
		 * from AdUnit.
		 */
		protected boolean DoShow() {
			if (ad != null) {
				Log.d("AdSystem: Video", "AdMob: Opening app open ad " + GetId()
												 + " from " + GetMediationProviderName() + " provider.");
				GetAppOpenAd().show(GetAdSystem().GetActivity());
				return true;
			} else {
				return false;
			}
		}

		public String GetFormat() {
			return "App open ad";
		}

		protected ResponseInfo GetResponseInfo() {
			synchronized (this) {
				return ad != null ? GetAppOpenAd().getResponseInfo() : null;
			}
		}
	}

	/**
	 * Interstitial format, handled like app open ads apart from the SDK classes it uses.
	 */
	private class InterstitialAdUnit extends AdUnit {
		InterstitialAdUnit(AdUnitId id) {
			super(id);
		}

		public InterstitialAd GetInterstitialAd() {
			synchronized (this) {
				return (InterstitialAd) ad;
			}
		}

		protected void DoLoad() {
			Log.d("AdSystem: Video", "AdMob: Requested interstitial load for id " + GetId());

			InterstitialAd.load(GetAdSystem().GetActivity(),
								GetId().GetStringId(),
								new AdRequest.Builder().build(),
								new InterstitialAdLoadCallback() {
									@Override
									public void onAdLoaded(@NonNull InterstitialAd a) {
										synchronized (InterstitialAdUnit.this) {
											ad = a;
											isLoading = false;
											loadTime = new Date().getTime();
											RegisterActiveMediatedProvider(GetMediationProviderName());
										}

										a.setFullScreenContentCallback(InterstitialAdUnit.this);
										a.setOnPaidEventListener(InterstitialAdUnit.this);

										Log.d("AdSystem: Video", "AdMob: Loaded interstitial " + GetId()
																		 + " from mediated provider "
																		 + GetMediationProviderName());

										final Map<String, String> additionalParams = GetCommonAdditionalParams();

										iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
											public void perform(IVideo iVideo) {
												iVideo.OnVideoLoad(Parameters.EProviders.ADMOB, GetId(), additionalParams);
											}
										});
									}

									@Override
									public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
										synchronized (InterstitialAdUnit.this) {
											isLoading = false;
										}

										Log.e("AdSystem: Video", "AdMob: Failed to load interstitial " + GetId()
																+ ", error code: " + loadAdError.getCode()
																		 + ", reason: " + loadAdError.getCause());

										final Map<String, String> additionalParams = GetCommonAdditionalParams();

										iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
											public void perform(IVideo iVideo) {
												iVideo.OnVideoLoadFailed(Parameters.EProviders.ADMOB, GetId(), additionalParams);
											}
										});
									}
								});
		}

		protected boolean DoShow() {
			if (ad != null) {
				Log.d("AdSystem: Video", "AdMob: Opening interstitial " + GetId()
												 + " from " + GetMediationProviderName() + " provider.");
				GetInterstitialAd().show(GetAdSystem().GetActivity());
				return true;
			} else {
				return false;
			}
		}

		public String GetFormat() {
			return "Interstitial";
		}

		protected ResponseInfo GetResponseInfo() {
			synchronized (this) {
				return ad != null ? GetInterstitialAd().getResponseInfo() : null;
			}
		}
	}

	/**
	 * Picks the unit type from the category, lowercased with the root locale so matching does not
	 * depend on device language. "Interstitial_Main" becomes "interstitial_main" and gets an
	 * InterstitialAdUnit; a category containing "appopenad" gets an AppOpenAdUnit; anything else
	 * gets a RewardedVideoUnit. The interstitial check runs first, so it wins when a category
	 * contains both words.
	 */
	private final AdUnitsService adUnitsService = new AdUnitsService() {
		public AdUnit CreateAdUnit(AdUnitId id) {
			final String category = id.GetCategory().toLowerCase(Locale.ROOT);

			if (category.contains("interstitial")) {
				return new InterstitialAdUnit(id);
			} else if (category.contains("appopenad")) {
				return new AppOpenAdUnit(id);
			} else {
				return new RewardedVideoUnit(id);
			}
		}

		// Stores the ID on the provider before delegating, so rewarded loads completing afterwards
		// read the new value.
		public void OnPlayerIdChanged(String playerId) {
			AdMob.this.playerId = playerId;
			Log.d("AdSystem: Video", "AdMob: Updated player ID to \"" + AdMob.this.playerId + "\".");
			super.OnPlayerIdChanged(playerId);
		}
	};

	public String GetServiceName() {
		return GetName();
	}

	/**
	 * Posts to the layout so resume runs on its thread; does nothing when banners were never set
	 * up.
	 */
	public void BannersShow() {
		LinearLayout bannersLayout = GetAdSystem().GetBannersLayout();

		if (bannersLayout != null && adMobView != null) {
			bannersLayout.post(new Runnable() {
				public void run() {
					adMobView.resume();
				}
			});
		}
	}

	public void BannersHide() {
		LinearLayout bannersLayout = GetAdSystem().GetBannersLayout();

		if (bannersLayout != null && adMobView != null) {
			bannersLayout.post(new Runnable() {
				public void run() {
					adMobView.pause();
				}
			});
		}
	}

	/**
	 * Requests a fresh banner. This is the only place a banner load starts, since initialization
	 * leaves the view paused.
	 */
	public void BannersRefresh() {
		LinearLayout bannersLayout = GetAdSystem().GetBannersLayout();

		if (bannersLayout != null && adMobView != null) {
			bannersLayout.post(new Runnable() {
								   public void run() {
									   adMobView.loadAd(new AdRequest.Builder().build());
								   }
							   }
			);
		}
	}

	@Override
	public boolean BannersAvailable() {
		return bannerAvailable;
	}

	public View BannersGetView() {
		return adMobView;
	}

	/**
	 * Each call wraps the listener in a new WeakReference, and WeakReference compares by identity,
	 * so adding the same listener twice stores two entries.
	 */
	public void BannersAddListener(Banners.IBanners iBanners) {
		iBannersListeners.add(new WeakReference<>(iBanners));
	}

	/**
	 * Walks the listener set with Utils.ForEach, matching each entry by identity against the given
	 * listener.
	 */
	public void BannersRemoveListener(final Banners.IBanners iBanners) {
		Utils.ForEach(iBannersListeners, new Utils.Action<Banners.IBanners>() {
			@Override
			public boolean perform(Banners.IBanners item) {
				return (item == iBanners);
			}
		});
	}

	public static class Factory implements Provider.Factory {
		public Provider Build(Map<Integer, Object> parameters, int priority) {
			return new AdMob(parameters);
		}
	}

	/**
	 * After the consent dialog closes, pushes consent to mediated SDKs before attempting
	 * initialization, so they receive it even when MobileAds was already started.
	 */
	public void OnGDPRConsentPopupClosed() {
		PassGDPRConsentToMediationProviders();
		InitAdMob();
	}
	public void OnGDPRConsentInfoLoaded() {
		// A successful load clears any earlier error, so from then on only CanRequestAds decides.
		receivedGDPRConsentInfoLoadError = false;
		InitAdMob();
	}
	public void OnGDPRConsentInfoLoadError(Privacy.GDPRConsentInfoLoadError errorType) {
		// Lets initialization proceed even though CanRequestAds is false, so a failed consent
		// lookup does not block ads.
		receivedGDPRConsentInfoLoadError = true;
		InitAdMob();
	}

	public void OnRemotePushNotificationsTokenSet(String deviceToken) { }
	public void OnPlayerIdSet(String playerId) { }
	protected void OnDeviceIdGenerated(String deviceId) { }
	/**
	 * Re-applies the test device settings whenever the ad system's test mode changes.
	 */
	public void OnTestModeChanged(boolean isTestMode) {
		RefreshTestModeStatus();
	}

	public void OnCreate() { }
	public void OnStart() { }
	public void OnResume() { }
	public void OnPause() { }
	public void OnStop() { }
	public void OnDestroy() { }
	public void OnActivityResult(int requestCode, int resultCode, android.content.Intent data) { }

	/**
	 * CanInitialize requires this flag, so consent callbacks that arrive earlier never start
	 * initialization on their own.
	 */
	public void Initialize() {
		initializationRequested = true;
		InitAdMob();
	}

	public boolean WasInitializationRequested() {
		return initializationRequested;
	}

	/**
	 * Probes each mediated SDK by class name. An absent SDK is skipped quietly, but a present SDK
	 * whose reflective calls fail raises a RuntimeException out of this method. Consent is a
	 * single flag: true when the Google ads configuration is PERSONALIZED. Called before and after
	 * MobileAds.initialize and when the consent dialog closes.
	 */
	private void PassGDPRConsentToMediationProviders() {
		Class<?> cls;
		final boolean isPersonalized = (GetAdSystem().GetPrivacy().GetGoogleAdsConfiguration()
											== Privacy.EGoogleAdsConfiguration.PERSONALIZED);
		final boolean hasGDPRApplied = (GetAdSystem().GetPrivacy().GetGDPRConsentStatus()
											!= Privacy.EGDPRConsentStatus.NOT_REQUIRED);

		cls = null;

		try {
			cls = Class.forName("com.chartboost.sdk.Chartboost");
		} catch (final Exception ignored) { }

		if (cls != null) {
			try {
				// Picks the enum constant by name from the consent flag and wraps it in a GDPR
				// object for addDataUseConsent.
				String gdprConsentField = isPersonalized ? "BEHAVIORAL" : "NON_BEHAVIORAL";
				Class<?> gdprConsentClass = Class.forName("com.chartboost.sdk.privacy.model.GDPR$GDPR_CONSENT");
				Object gdprConsent = gdprConsentClass.getField(gdprConsentField).get(null);
				Class<?> gdprClass = Class.forName("com.chartboost.sdk.privacy.model.GDPR");
				Constructor<?> gdprCtor = gdprClass.getConstructor(gdprConsentClass);
				Object gdpr = gdprCtor.newInstance(gdprConsent);
				Class<?> dataUseConsentClass = Class.forName("com.chartboost.sdk.privacy.model.DataUseConsent");
				Method addDataUseConsent = cls.getMethod("addDataUseConsent", Context.class, dataUseConsentClass);
				addDataUseConsent.invoke(null, AdSystem.GetInstance().GetActivity(), gdpr);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing Chartboost API via reflection. Probably API has changed.", e);
			}
		}

		cls = null;

		try {
			cls = Class.forName("com.fyber.inneractive.sdk.external.InneractiveAdManager");
		} catch (final Exception ignored) { }

		if (cls != null) {
			try {
				Method setGdprConsent = cls.getMethod("setGdprConsent", boolean.class);
				setGdprConsent.invoke(null, isPersonalized);
				// Only some SDKs have their passed value recorded here;
				// WriteGDPRConsentStatusToJson reads these records instead of querying those SDKs.
				gdprConsentStatuses.put(EMediatedProviders.DT_EXCHANGE, isPersonalized);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing DT Exchange API via reflection. Probably API has changed.", e);
			}
		}

		cls = null;

		try {
			cls = Class.forName("com.hyprmx.android.sdk.core.HyprMX");
		} catch (final Exception ignored) { }

		if (cls != null) {
			try {
				Class<?> configClass = Class.forName("com.hyprmx.android.HyprMXAdapterConfiguration");
				// Consent for this SDK goes through the adapter configuration's INSTANCE
				// singleton, not through the class that was probed.
				Field instance = configClass.getField("INSTANCE");
				Object configObj = instance.get(null);
				Method setHasUserConsent = configClass.getMethod("setHasUserConsent", Boolean.class);
				setHasUserConsent.invoke(configObj, isPersonalized);
				gdprConsentStatuses.put(EMediatedProviders.HYPRMX, isPersonalized);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing HyprMX API via reflection. Probably API has changed.", e);
			}
		}

		cls = null;

		try {
			cls = Class.forName("com.inmobi.sdk.InMobiSdk");
		} catch (final Exception ignored) { }

		if (cls != null) {
			try {
				JSONObject consentObj = new JSONObject();
				Field field = cls.getField("IM_GDPR_CONSENT_GDPR_APPLIES");
				// Key names come from the SDK's own public constants rather than from literal
				// strings.
				String gdprKey = (String) field.get(null);
				field = cls.getField("IM_GDPR_CONSENT_AVAILABLE");
				String consentKey = (String) field.get(null);

				// The applies key takes the string "1" or "0", while the availability key takes a
				// boolean.
				consentObj.put(gdprKey, hasGDPRApplied ? "1" : "0");
				consentObj.put(consentKey, isPersonalized);

				Class<?> consentClass = Class.forName("com.google.ads.mediation.inmobi.InMobiConsent");
				Method updateGDPRConsent = consentClass.getMethod("updateGDPRConsent", JSONObject.class);
				updateGDPRConsent.invoke(null, consentObj);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing InMobi API via reflection. Probably API has changed.", e);
			}
		}

		cls = null;

		try {
			cls = Class.forName("com.moloco.sdk.publisher.privacy.MolocoPrivacy$PrivacySettings");
		} catch (final Exception ignored) { }

		if (cls != null) {
			try {
				// Sets only the first argument, the consent flag; the other two are passed as
				// null.
				Constructor<?> constructor = cls.getConstructor(Boolean.class, Boolean.class, Boolean.class);
				Object privacySettings =
					constructor.newInstance(isPersonalized, null, null);
				Class<?> molocoPrivacyClass = Class.forName("com.moloco.sdk.publisher.privacy.MolocoPrivacy");
				Method setPrivacy = molocoPrivacyClass.getMethod("setPrivacy", cls);
				setPrivacy.invoke(null, privacySettings);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing Moloco API via reflection. Probably API has changed.", e);
			}
		}

		cls = null;

		try {
			cls = Class.forName("com.mbridge.msdk.MBridgeSDK");
		} catch (final Exception ignored) { }

		if (cls != null) {
			try {
				Class<?> factoryClass = Class.forName("com.mbridge.msdk.out.MBridgeSDKFactory");
				Method getMBridgeSDKMethod = factoryClass.getMethod("getMBridgeSDK");
				Object mbridgeSdk = getMBridgeSDKMethod.invoke(null);
				// Looks up the int constant named by the flag and passes its value to
				// setConsentStatus.
				String status = isPersonalized ? "IS_SWITCH_ON" : "IS_SWITCH_OFF";
				Class<?> constantsClass = Class.forName("com.mbridge.msdk.MBridgeConstans");
				Field statusField = constantsClass.getField(status);
				int statusId = statusField.getInt(null);
				Method setConsentStatus = cls.getMethod("setConsentStatus", Context.class, int.class);
				setConsentStatus.invoke(mbridgeSdk, AdSystem.GetInstance().GetActivity(), statusId);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing Mintegral API via reflection. Probably API has changed.", e);
			}
		}

		cls = null;

		try {
			cls = Class.forName("com.unity3d.ads.UnityAds");
		} catch (final Exception ignored) { }

		if (cls != null) {
			try {
				Class<?> metaDataClass = Class.forName("com.unity3d.ads.metadata.MetaData");
				Constructor<?> metaDataCtor = metaDataClass.getConstructor(Context.class);
				Object metaData = metaDataCtor.newInstance(AdSystem.GetInstance().GetActivity());
				Method set = metaDataClass.getMethod("set", String.class, Object.class);
				// The metadata value takes effect through commit, which is called next.
				set.invoke(metaData, "gdpr.consent", isPersonalized);
				Method commit = metaDataClass.getMethod("commit");
				commit.invoke(metaData);
				gdprConsentStatuses.put(EMediatedProviders.UNITY_ADS, isPersonalized);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing Unity Ads API via reflection. Probably API has changed.", e);
			}
		}

		cls = null;

		try {
			cls = Class.forName("com.vungle.ads.VunglePrivacySettings");
		} catch (final Exception ignored) { }

		if (cls != null) {
			try {
				Method setGDPRStatus = cls.getMethod("setGDPRStatus", boolean.class, String.class);
				setGDPRStatus.invoke(null, isPersonalized, "1.0.0");
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing Vungle API via reflection. Probably API has changed.", e);
			}
		}

		try {
			Class.forName("com.bytedance.sdk.openadsdk.api.init.PAGConfig");
		} catch (final Exception ignored) { }
	}

	@Override
	public void SetVideoUnitIds(List<AdUnitId> adUnitIds) {
		// Video calls delegate to adUnitsService, which owns the units keyed by AdUnitId.
		adUnitsService.SetAdUnitIds(adUnitIds);
	}

	@Override
	public void VideoLoad(AdUnitId adUnitId) {
		adUnitsService.Load(adUnitId);
	}

	@Override
	public boolean VideoShow(AdUnitId adUnitId) {
		return adUnitsService.Show(adUnitId);
	}

	@Override
	public boolean VideoAvailable(AdUnitId adUnitId) {
		return adUnitsService.IsAvailable(adUnitId);
	}

	@Override
	public void VideoAddListener(Video.IVideo iVideo) {
		iVideoListeners.Add(iVideo);
	}

	@Override
	public void VideoRemoveListener(Video.IVideo iVideo) {
		iVideoListeners.Remove(iVideo);
	}

	@Override
	public void VideoOnPlayerIdChanged(String playerId) {
		adUnitsService.OnPlayerIdChanged(playerId);
	}

	@Override
	public boolean IsInitializedForVideos() {
		// True only after MobileAds reports initialization complete, not when it has merely been
		// started.
		return initialized;
	}

	@Override
	public String GetRewardCurrency(AdUnitId adUnitId) {
		// Rewarded units return their stored reward; other formats return null and 0.
		return adUnitsService.GetRewardCurrency(adUnitId);
	}

	@Override
	public float GetRewardAmount(AdUnitId adUnitId) {
		return adUnitsService.GetRewardAmount(adUnitId);
	}

	/**
	 * Builds a diagnostics object on top of details, or on an empty one if details is null. As a
	 * side effect it registers every adapter that is READY as an active mediated provider before
	 * listing them.
	 */
	public JSONObject GetParameters(JSONObject details) {
		JSONObject result = Utils.JSONEmptyIfNull(details);
		Utils.JSONPut(result, "App ID", appId);
		Utils.JSONPut(result, "Banners ad unit ID", parameters.get(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));
		Utils.JSONPut(result, "Video ad unit IDs", adUnitsService.GetAllAdUnitIdsJson());
		Utils.JSONPut(result, "Player ID", playerId != null ? playerId : "-");

		if (initialized) {
			// Re-scans adapter statuses on every call, adding any adapter that is READY at that
			// moment.
			Map<String, AdapterStatus> statusMap = MobileAds.getInitializationStatus().getAdapterStatusMap();

			for (String key : statusMap.keySet()) {
				AdapterStatus status = statusMap.get(key);

				if (status.getInitializationState() == AdapterStatus.State.READY) {
					RegisterActiveMediatedProvider(key);
				}
			}
		}

		synchronized (activeMediatedProviders) {
			Utils.JSONPut(result, "Active mediated providers", activeMediatedProviders);
		}

		// Combines banner view presence with video initialization: both give "initialized", the
		// view alone "banners-initialized", initialization alone "video-initialized", and neither
		// "not-initialized".
		Utils.JSONPut(result,
					  "Status",
					  (adMobView != null
						   ? (initialized ? "initialized" : "banners-initialized")
						   : (initialized ? "video-initialized" : "not-initialized")));
		Utils.JSONPut(result,
					  "Version",
					  MobileAds.getVersion().toString());

		// Each writer adds its section as a JSON string rather than as a nested object.
		WriteGDPRConsentStatusToJson(result);
		WriteConnectedModulesToJson(result);
		WriteMediatedProvidersVersionsToJson(result);
		WriteMediationAdaptersVersionsToJson(result);

		return result;
	}

	/**
	 * Keys for gdprConsentStatuses; of these, only DT_EXCHANGE, HYPRMX and UNITY_ADS are ever
	 * written.
	 */
	private enum EMediatedProviders {
		APPLOVIN,
		CHARTBOOST,
		DT_EXCHANGE,
		FACEBOOK_AUDIENCE_NETWORK,
		HYPRMX,
		INMOBI,
		IRONSOURCE,
		MINTEGRAL,
		MOLOCO,
		PANGLE,
		UNITY_ADS,
		VUNGLE
	}

	/**
	 * Example: ads allowed by consent, Initialize called and not yet initialized gives true. The
	 * same state without the Initialize call gives false.
	 */
	private boolean CanInitialize() {
		return ((GetAdSystem().GetPrivacy().CanRequestAds() || receivedGDPRConsentInfoLoadError)
					&& initializationRequested && !IsInitializedForVideos());
	}

	private AdMob(Map<Integer, Object> parameters) {
		super(Parameters.EProviders.ADMOB.GetName());

		this.parameters = parameters;

		try {
			// Only the integer value 1 turns off the player ID requirement. A missing or
			// non-integer value lands in the catch and keeps it on.
			usePlayerIdForRewards = ((int) parameters.get(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS)) != 1;
		} catch (Exception ignored) {
			usePlayerIdForRewards = true;
		}

		GetAdSystem().GetPrivacy().AddListener(this, false);
		GetAdSystem().GetCommunicator().AddListener(this, false);

		Activity activity = GetAdSystem().GetActivity();
		try {
			// Reads the app ID from the manifest's meta-data. A missing package entry or meta-data
			// bundle leaves appId null, and appId is only reported by GetParameters.
			appId = activity.getPackageManager().getApplicationInfo(
				activity.getPackageName(),
				PackageManager.GET_META_DATA
			).metaData.getString("com.google.android.gms.ads.APPLICATION_ID");
		} catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
		}

		InitAdMob();
	}

	private void InitAdMob() {
		// The body runs at most once, because getAndSet is atomic and so concurrent calls from the
		// constructor, consent callbacks and Initialize cannot both pass. When CanInitialize is
		// false the flag stays unset, so a later callback can try again.
		if (CanInitialize() && !isInitializeCalled.getAndSet(true)) {
			final Activity activity = GetAdSystem().GetActivity();

			// Initialize on a background thread.
			Thread initAdMob = new Thread(() -> {
				RefreshTestModeStatus();
				PassGDPRConsentToMediationProviders();

				MobileAds.initialize(activity, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus status) {
						// Marks the provider ready for videos, then registers every adapter that
						// reports READY.
						initialized = true;

						Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
						for (String adapterClass : statusMap.keySet()) {
							AdapterStatus adapterStatus = statusMap.get(adapterClass);

							if (adapterStatus.getInitializationState() == AdapterStatus.State.READY) {
								RegisterActiveMediatedProvider(adapterClass);
							}
						}

						PassGDPRConsentToMediationProviders();

						Map<String, String> additionalParams = new HashMap<>();

						iVideoListeners.ForEach(new Delegates.Action<IVideo>() {
							public void perform(IVideo iVideo) {
								iVideo.OnVideoProviderInitialized(Parameters.EProviders.ADMOB, additionalParams);
							}
						});
					}
				});
			});
			initAdMob.start();

			// Check if we need to initialize banners as well.
			try {
				// Banners are set up only when ADMOB_FLAGS contains every bit of the banners
				// module. A missing or non-integer flags value skips banners, while video
				// initialization has already started above either way.
				int admobFlags = (int) parameters.get(Parameters.EKey.ADMOB_FLAGS);
				if ((admobFlags & Parameters.EModule.BANNERS) != Parameters.EModule.BANNERS) {
					return;
				}
			} catch (Exception ignored) {
				return;
			}

			LinearLayout bannersLayout = GetAdSystem().GetBannersLayout();
			// Without a banners layout there is nothing to attach the view to, so banner setup
			// stops here.
			if (bannersLayout == null) {
				return;
			}

			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Builds the view on the UI thread; its listener is attached in a task posted
					// to the layout.
					adMobView = new AdView(activity);
					adMobView.setAdSize(AdSize.SMART_BANNER);
					adMobView.setAdUnitId((String) parameters.get(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));

					bannersLayout.post(new Runnable() {
						public void run() {
							adMobView.setAdListener(new AdListener() {
								// Updates bannerAvailable before the weakly held listeners are
								// told about a load or a failure.
								@Override
								public void onAdLoaded() {
									AdMob.this.bannerAvailable = true;
									Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
										@Override
										public void simplePerform(Banners.IBanners item) {
											item.OnBannersLoaded(Parameters.EProviders.ADMOB);
										}
									});
								}

								@Override
								public void onAdFailedToLoad(LoadAdError loadAdError) {
									AdMob.this.bannerAvailable = false;
									Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
										@Override
										public void simplePerform(Banners.IBanners item) {
											item.OnBannersLoadFailed(Parameters.EProviders.ADMOB);
										}
									});
								}

								@Override
								public void onAdOpened() {
									Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
										@Override
										public void simplePerform(Banners.IBanners item) {
											item.OnBannersOpen(Parameters.EProviders.ADMOB);
										}
									});
								}

								@Override
								public void onAdClosed() {
									Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
										@Override
										public void simplePerform(Banners.IBanners item) {
											item.OnBannersClose(Parameters.EProviders.ADMOB);
										}
									});
								}
							});

							// The banner is not loaded here; BannersRefresh() loads it.
							adMobView.pause();
						}
					});
				}
			});
		}
	}

	/**
	 * Ignores null names. The set keeps one entry per shortened provider name, so repeated loads
	 * from the same adapter add nothing.
	 */
	private void RegisterActiveMediatedProvider(String adapterClassName) {
		if (adapterClassName == null) {
			return;
		}

		String provider = ExtractProviderNameFromAdapter(adapterClassName);
		synchronized (activeMediatedProviders) {
			activeMediatedProviders.add(provider);
		}
	}

	// Enables AdMob test ads for this device when test mode and the test ads parameter are on.
	private void RefreshTestModeStatus() {
		// Clears any previous test device first, so turning test mode off takes effect.
		PassTestDeviceIdToAdMob(null);

		// All three conditions must hold; containsKey keeps the cast from running on a missing
		// entry.
		boolean shouldEnableTestAds = AdSystem.GetInstance().IsTestMode()
										  && parameters.containsKey(Parameters.EKey.ADMOB_ENABLE_TEST_ADS)
										  && ((int) parameters.get(Parameters.EKey.ADMOB_ENABLE_TEST_ADS) == 1);

		if (shouldEnableTestAds) {
			CalcTestDeviceId();
			PassTestDeviceIdToAdMob(testDeviceId);
		} else {
			testDeviceId = null;
		}
	}

	/**
	 * Hashes the Android ID with MD5 and renders the digest as upper-case hex. If hashing throws,
	 * including when the Android ID is null, testDeviceId becomes null and no test device is
	 * registered.
	 */
	private void CalcTestDeviceId() {
		String androidId = Settings.Secure.getString(GetAdSystem().GetActivity().getContentResolver(),
													 Settings.Secure.ANDROID_ID);

		String calculatedTestDeviceId;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(androidId.getBytes());
			calculatedTestDeviceId = Utils.AsHex(bytes).toUpperCase();
		} catch (Exception ignored) {
			calculatedTestDeviceId = null;
		}

		testDeviceId = calculatedTestDeviceId;
	}

	/**
	 * Builds a fresh RequestConfiguration carrying only the test device list: a one-element list
	 * when an ID is given, null otherwise.
	 */
	private void PassTestDeviceIdToAdMob(String deviceId) {
		List<String> deviceIds = (deviceId != null)
									 ? Arrays.asList(deviceId)
									 : null;
		MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(deviceIds).build());
	}

	/**
	 * Example: "com.google.ads.mediation.unity.UnityMediationAdapter" becomes
	 * "UnityMediationAdapter", then "UnityMediation", then "Unity", and finally "UNITY". A class
	 * named exactly AdMobAdapter or MobileAds after the last dot maps to "ADMOB".
	 */
	private String ExtractProviderNameFromAdapter(String adapterClassName) {
		if (adapterClassName == null) {
			return null;
		}

		int lastDotIndex = adapterClassName.lastIndexOf(".");

		// Keeps only the text after the last dot, and only when at least one character follows it;
		// "x." stays whole.
		if (lastDotIndex >= 0 && adapterClassName.length() >= (lastDotIndex + 2)) {
			adapterClassName = adapterClassName.substring(lastDotIndex + 1);
		}

		String[] prefixes = { "MobileAds", "AdMobAdapter" };
		for (int prefixIndex = 0; prefixIndex < prefixes.length; prefixIndex++) {
			String prefix = prefixes[prefixIndex];
			// Matches exactly, so names that merely start with these words are not mapped to
			// AdMob.
			if (adapterClassName.equals(prefix)) {
				adapterClassName = "AdMob";
				break;
			}
		}

		// Removes every occurrence of both words, not only at the end of the name.
		return adapterClassName.replace("Adapter", "").replace("Mediation", "").toUpperCase();
	}

	/**
	 * Writes one entry for each mediated SDK found on the classpath. Some values are read back
	 * from the SDK by reflection, some come from what PassGDPRConsentToMediationProviders
	 * recorded, and some are fixed as "N_A" or "UNKNOWN". Reflection failures throw, except in the
	 * Vungle query, which falls back to "UNKNOWN".
	 */
	private void WriteGDPRConsentStatusToJson(JSONObject jsonResult) {
		JSONObject gdprConsentStatus = new JSONObject();

		// Always pass.
		Utils.JSONPut(gdprConsentStatus,
					  "AdMob",
					  AdSystem.GetInstance().GetPrivacy().GetGoogleAdsConfiguration().GetName());

		Class<?> cls = null;

		try {
			cls = Class.forName("com.applovin.sdk.AppLovinSdk");
		} catch (final Exception ignored) { }

		if (cls != null) {
			Utils.JSONPut(gdprConsentStatus, "AppLovin", "N_A");
		}

		cls = null;

		try {
			cls = Class.forName("com.chartboost.sdk.Chartboost");
		} catch (final Exception ignored) { }

		if (cls != null) {
			String consentValue = "UNKNOWN";

			try {
				Method method = cls.getMethod("getDataUseConsent", Context.class, String.class);
				Object gdpr = method.invoke(null, AdSystem.GetInstance().GetActivity(), "gdpr");
				Class<?> gdprClass = Class.forName("com.chartboost.sdk.privacy.model.GDPR");
				method = gdprClass.getMethod("getConsent");
				consentValue = (String) method.invoke(gdpr);

				// The SDK's consent string "1" maps to YES, "0" to NO, and anything else to
				// UNKNOWN.
				if (consentValue.equals("1")) {
					consentValue = "YES";
				} else if (consentValue.equals("0")) {
					consentValue = "NO";
				} else {
					consentValue = "UNKNOWN";
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing Chartboost API via reflection. Probably API has changed.", e);
			}

			Utils.JSONPut(gdprConsentStatus, "Chartboost", consentValue);
		}

		cls = null;

		try {
			cls = Class.forName("com.fyber.inneractive.sdk.external.InneractiveAdManager");
		} catch (final Exception ignored) { }

		if (cls != null) {
			String consentValue;
			// Stays null until PassGDPRConsentToMediationProviders has recorded a value, and is
			// then reported as UNKNOWN.
			Boolean consent = gdprConsentStatuses.get(EMediatedProviders.DT_EXCHANGE);

			if (consent != null) {
				consentValue = consent ? "YES" : "NO";
			} else {
				consentValue = "UNKNOWN";
			}

			Utils.JSONPut(gdprConsentStatus, "DT Exchange", consentValue);
		}

		cls = null;

		try {
			cls = Class.forName("com.facebook.ads.AudienceNetworkAds");
		} catch (final Exception ignored) { }

		if (cls != null) {
			Utils.JSONPut(gdprConsentStatus, "Facebook Audience Network", "N_A");
		}

		cls = null;

		try {
			cls = Class.forName("com.hyprmx.android.sdk.core.HyprMX");
		} catch (final Exception ignored) { }

		if (cls != null) {
			String consentValue;
			Boolean consent = gdprConsentStatuses.get(EMediatedProviders.HYPRMX);

			if (consent != null) {
				consentValue = consent ? "YES" : "NO";
			} else {
				consentValue = "UNKNOWN";
			}

			Utils.JSONPut(gdprConsentStatus, "HyprMX", consentValue);
		}

		cls = null;

		try {
			cls = Class.forName("com.inmobi.sdk.InMobiSdk");
		} catch (final Exception ignored) { }

		if (cls != null) {
			String consentValue = "UNKNOWN";

			try {
				Class<?> consentClass = Class.forName("com.google.ads.mediation.inmobi.InMobiConsent");
				// getDeclaredMethod together with setAccessible allows calling the method even
				// when it is not public.
				Method method = consentClass.getDeclaredMethod("getConsentObj");
				method.setAccessible(true);
				JSONObject consentObj = (JSONObject) method.invoke(null);

				if (consentObj != null) {
					Field field = cls.getField("IM_GDPR_CONSENT_GDPR_APPLIES");
					String gdprKey = (String) field.get(null);
					field = cls.getField("IM_GDPR_CONSENT_AVAILABLE");
					String consentKey = (String) field.get(null);
					boolean hasConsent = false;

					// Both keys must be present, or the value stays UNKNOWN. An applies value of
					// "0" gives N_A, "1" gives YES or NO from the consent flag, and any other
					// value stays UNKNOWN.
					if (consentObj.has(gdprKey) && consentObj.has(consentKey)) {
						String gdprApplies = consentObj.getString(gdprKey);
						hasConsent = consentObj.getBoolean(consentKey);

						if (gdprApplies.equals("0")) {
							consentValue = "N_A";
						} else if (gdprApplies.equals("1")) {
							consentValue = (hasConsent) ? "YES" : "NO";
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing InMobi API via reflection. Probably API has changed.", e);
			}

			Utils.JSONPut(gdprConsentStatus, "InMobi", consentValue);
		}

		cls = null;

		try {
			cls = Class.forName("com.moloco.sdk.publisher.privacy.MolocoPrivacy");
		} catch (final Exception ignored) { }

		if (cls != null) {
			String consentValue;

			try {
				// Reads the privacy settings from the INSTANCE singleton and calls isUserConsent
				// on them.
				Field instance = cls.getField("INSTANCE");
				Object molocoObj = instance.get(null);
				Method getPrivacySettings = cls.getMethod("getPrivacySettings");
				Object privacySettings = getPrivacySettings.invoke(molocoObj);
				Method isUserConsent = privacySettings.getClass().getMethod("isUserConsent");
				boolean consentResult = (boolean) isUserConsent.invoke(privacySettings);
				consentValue = (consentResult) ? "YES" : "NO";
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.WriteGDPRConsentStatusToJson: Exception"
											   + " while accessing Moloco API via reflection. Probably API has changed.", e);
			}

			Utils.JSONPut(gdprConsentStatus, "Moloco", consentValue);
		}

		cls = null;

		try {
			cls = Class.forName("com.mbridge.msdk.MBridgeSDK");
		} catch (final Exception ignored) { }

		if (cls != null) {
			String consentValue;

			try {
				Class<?> factoryClass = Class.forName("com.mbridge.msdk.out.MBridgeSDKFactory");
				Method getMBridgeSDKMethod = factoryClass.getMethod("getMBridgeSDK");
				Object mbridgeSdk = getMBridgeSDKMethod.invoke(null);
				Method getConsentStatusMethod = cls.getMethod("getConsentStatus", Context.class);
				boolean consent = (boolean) getConsentStatusMethod.invoke(mbridgeSdk, AdSystem.GetInstance().GetActivity());
				consentValue = consent ? "YES" : "NO";
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("AdSystem: AdMob.PassGDPRConsentToMediationProviders: Exception"
											   + " while accessing Mintegral API via reflection. Probably API has changed.", e);
			}

			Utils.JSONPut(gdprConsentStatus, "Mintegral", consentValue);
		}

		cls = null;

		try {
			cls = Class.forName("com.vungle.ads.VunglePrivacySettings");
		} catch (final Exception ignored) { }

		if (cls != null) {
			String consentValue;

			try {
				Method getGDPRStatus = cls.getMethod("getGDPRStatus");
				// Writes the SDK's own status string as it is.
				consentValue = (String) getGDPRStatus.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
				consentValue = "UNKNOWN";
			}

			Utils.JSONPut(gdprConsentStatus, "Vungle", consentValue);
		}

		cls = null;

		try {
			cls = Class.forName("com.unity3d.ads.UnityAds");
		} catch (final Exception ignored) { }

		if (cls != null) {
			String consentValue;

			Boolean consent = gdprConsentStatuses.get(EMediatedProviders.UNITY_ADS);
			if (consent != null) {
				consentValue = consent ? "YES" : "NO";
			} else {
				consentValue = "UNKNOWN";
			}

			Utils.JSONPut(gdprConsentStatus, "Unity Ads", consentValue);
		}

		cls = null;

		try {
			cls = Class.forName("com.ironsource.mediationsdk.IronSource");
		} catch (final Exception ignored) { }

		if (cls != null) {
			Utils.JSONPut(gdprConsentStatus, "ironSource", "N_A");
		}

		cls = null;

		try {
			cls = Class.forName("com.bytedance.sdk.openadsdk.api.init.PAGConfig");
		} catch (final Exception ignored) { }

		if (cls != null) {
			Utils.JSONPut(gdprConsentStatus, "Pangle", "UNKNOWN");
		}

		Utils.JSONPut(jsonResult, "GDPR consent status", gdprConsentStatus.toString());
	}

	/**
	 * Writes an entry only when both the adapter class and the SDK's version class load. A
	 * non-empty field name takes precedence over the method name, and both are accessed
	 * statically. Reflection errors are printed and that provider is skipped.
	 */
	private void WriteMediatedProvidersVersionsToJson(JSONObject jsonResult) {
		JSONObject mediatedProvidersVersions = new JSONObject();

		List<ProviderInfo> providers = new ArrayList<>();

		providers.add(new ProviderInfo("AppLovin",
									   "com.google.ads.mediation.applovin.AppLovinMediationAdapter",
									   "com.applovin.sdk.AppLovinSdk",
									   "VERSION", ""));

		providers.add(new ProviderInfo("Chartboost",
									   "com.google.ads.mediation.chartboost.ChartboostMediationAdapter",
									   "com.chartboost.sdk.Chartboost",
									   "", "getSDKVersion"));

		providers.add(new ProviderInfo("DT Exchange",
									   "com.google.ads.mediation.fyber.FyberMediationAdapter",
									   "com.fyber.inneractive.sdk.external.InneractiveAdManager",
									   "", "getVersion")); // DT Exchange

		providers.add(new ProviderInfo("Facebook Audience Network",
									   "com.google.ads.mediation.facebook.FacebookMediationAdapter",
									   "com.facebook.ads.BuildConfig",
									   "VERSION_NAME", ""));

		providers.add(new ProviderInfo("HyprMX",
									   "com.hyprmx.android.HyprMXAdapterConfiguration",
									   "com.hyprmx.android.BuildConfig",
									   "HYPRMX_VERSION", ""));

		providers.add(new ProviderInfo("InMobi",
									   "com.google.ads.mediation.inmobi.InMobiMediationAdapter",
									   "com.inmobi.sdk.InMobiSdk",
									   "", "getVersion"));

		providers.add(new ProviderInfo("ironSource",
									   "com.google.ads.mediation.ironsource.IronSourceMediationAdapter",
									   "com.ironsource.mediationsdk.config.VersionInfo",
									   "VERSION", ""));

		providers.add(new ProviderInfo("Moloco",
									   "com.google.ads.mediation.moloco.MolocoMediationAdapter",
									   "com.moloco.sdk.BuildConfig",
									   "SDK_VERSION_NAME", ""));

		providers.add(new ProviderInfo("Mintegral",
									   "com.google.ads.mediation.mintegral.MintegralMediationAdapter",
									   "com.mbridge.msdk.out.MBConfiguration",
									   "SDK_VERSION", ""));

		providers.add(new ProviderInfo("Pangle",
									   "com.google.ads.mediation.pangle.PangleMediationAdapter",
									   "com.bytedance.sdk.openadsdk.api.init.PAGSdk",
									   "", "getSDKVersion"));

		providers.add(new ProviderInfo("Unity Ads",
									   "com.google.ads.mediation.unity.UnityMediationAdapter",
									   "com.unity3d.ads.BuildConfig",
									   "VERSION_NAME", ""));

		providers.add(new ProviderInfo("Vungle",
									   "com.google.ads.mediation.vungle.VungleMediationAdapter",
									   "com.vungle.ads.BuildConfig",
									   "VERSION_NAME", ""));

		for (ProviderInfo info : providers) {
			Class<?> adapterClass = null;
			Class<?> versionClass = null;

			try {
				versionClass = Class.forName(info.versionClassName);
			} catch (Exception ignored) {
			}

			try {
				adapterClass = Class.forName(info.adapterClassName);
			} catch (Exception ignored) {
			}

			if (versionClass == null || adapterClass == null) {
				continue;
			}

			try {
				String versionString = null;

				if (!info.versionFieldName.isEmpty()) {
					Field field = versionClass.getField(info.versionFieldName);
					versionString = (String) field.get(null);
				} else if (!info.versionMethodName.isEmpty()) {
					Method method = versionClass.getMethod(info.versionMethodName);
					versionString = (String) method.invoke(null);
				}

				if (versionString != null) {
					Utils.JSONPut(mediatedProvidersVersions, info.providerName, versionString);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Utils.JSONPut(jsonResult, "Mediated providers' versions", mediatedProvidersVersions.toString());
	}

	/**
	 * Needs only each adapter's version class. A missing class is skipped, and read errors are
	 * printed without stopping the loop.
	 */
	private void WriteMediationAdaptersVersionsToJson(JSONObject jsonResult) {
		JSONObject mediationAdaptersVersions = new JSONObject();

		List<AdapterInfo> adapters = new ArrayList<>();

		adapters.add(new AdapterInfo("AppLovin",
									 "com.applovin.mediation.BuildConfig",
									 "ADAPTER_VERSION"));

		adapters.add(new AdapterInfo("Chartboost",
									 "com.google.ads.mediation.chartboost.BuildConfig",
									 "ADAPTER_VERSION"));

		adapters.add(new AdapterInfo("DT Exchange",
									 "com.google.ads.mediation.fyber.BuildConfig",
									 "ADAPTER_VERSION")); // DT Exchange

		adapters.add(new AdapterInfo("Facebook Audience Network",
									 "com.google.ads.mediation.facebook.BuildConfig",
									 "ADAPTER_VERSION"));

		adapters.add(new AdapterInfo("HyprMX",
									 "com.hyprmx.android.admobadapter.BuildConfig",
									 "HYPRMX_ADMOB_VERSION"));

		adapters.add(new AdapterInfo("InMobi",
									 "com.google.ads.mediation.inmobi.BuildConfig",
									 "ADAPTER_VERSION"));

		adapters.add(new AdapterInfo("ironSource",
									 "com.google.ads.mediation.ironsource.BuildConfig",
									 "ADAPTER_VERSION"));

		adapters.add(new AdapterInfo("Moloco",
									 "com.google.ads.mediation.moloco.BuildConfig",
									 "ADAPTER_VERSION"));

		adapters.add(new AdapterInfo("Mintegral",
									 "com.google.ads.mediation.mintegral.BuildConfig",
									 "ADAPTER_VERSION"));

		adapters.add(new AdapterInfo("Pangle",
									 "com.google.ads.mediation.pangle.BuildConfig",
									 "ADAPTER_VERSION"));

		adapters.add(new AdapterInfo("Unity Ads",
									 "com.google.ads.mediation.unity.BuildConfig",
									 "ADAPTER_VERSION"));

		adapters.add(new AdapterInfo("Vungle",
									 "com.vungle.mediation.BuildConfig",
									 "ADAPTER_VERSION"));

		for (AdapterInfo info : adapters) {
			Class<?> adapterClass = null;

			try {
				adapterClass = Class.forName(info.versionClassName);
			} catch (Exception ignored) {
			}

			if (adapterClass == null) {
				continue;
			}

			try {
				Field field = adapterClass.getField(info.versionFieldName);
				String versionString = (String) field.get(null);
				Utils.JSONPut(mediationAdaptersVersions, info.providerName, versionString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Utils.JSONPut(jsonResult, "Mediation adapters' versions", mediationAdaptersVersions.toString());
	}

	/**
	 * Locates one SDK's version. In every listed entry exactly one of versionFieldName and
	 * versionMethodName is non-empty, and the other is "".
	 */
	private class ProviderInfo {
		public String providerName;
		public String adapterClassName;
		public String versionClassName;
		public String versionFieldName;
		public String versionMethodName;

		public ProviderInfo(String providerName, String adapterClassName, String versionClassName, String versionFieldName, String versionMethodName) {
			this.providerName = providerName;
			this.adapterClassName = adapterClassName;
			this.versionClassName = versionClassName;
			this.versionFieldName = versionFieldName;
			this.versionMethodName = versionMethodName;
		}
	}

	/**
	 * Locates one adapter's version: a class and the name of its static String field.
	 */
	private class AdapterInfo {
		public String providerName;
		public String versionClassName;
		public String versionFieldName;

		public AdapterInfo(String providerName, String versionClassName, String versionFieldName) {
			this.providerName = providerName;
			this.versionClassName = versionClassName;
			this.versionFieldName = versionFieldName;
		}
	}

	/**
	 * Filled only by PassGDPRConsentToMediationProviders and read back by
	 * WriteGDPRConsentStatusToJson.
	 */
	private Map<EMediatedProviders, Boolean> gdprConsentStatuses = new HashMap<>();
	/**
	 * Set by adUnitsService.OnPlayerIdChanged. It stays null until then, which blocks rewarded
	 * loads while usePlayerIdForRewards is true.
	 */
	private String playerId = null;
	private String appId = null;
	/**
	 * Written by RefreshTestModeStatus, which runs both on the initialization thread and from
	 * OnTestModeChanged.
	 */
	private volatile String testDeviceId = null;
	private final AtomicBoolean isInitializeCalled = new AtomicBoolean(false);
	/**
	 * Set in the MobileAds completion callback; it gates IsInitializedForVideos and the adapter
	 * scan in GetParameters.
	 */
	private boolean initialized = false;
	private boolean initializationRequested = false;
	/**
	 * False only when the VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS parameter is the integer 1.
	 */
	private boolean usePlayerIdForRewards = true;
	private boolean receivedGDPRConsentInfoLoadError = false;
}
