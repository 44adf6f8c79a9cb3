package com.obvovel.adproviders;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides communication with Adjust SDK.
 */
class Adjust extends Provider
				implements  AdSystem.IAdSystemNotification,
							Communicator.ICommunicator,
							IEventsService,
							Privacy.IPrivacy
{
	/**
	 * Tag for internal logging.
	 */
	private static final String TAG = "AdSystem: Adjust";

	/**
	 * Adjust environment name.
	 */
	private String environment = null;

	/**
	 * Player ID.
	 */
	private String playerId = null;

	/**
	 * Map containing Adjust event tokens from server.
	 */
	private Map<String, String> eventTokens = new HashMap<>();

	/**
	 * Guards both reads and replacement of eventTokens.
	 */
	private final Object tokensLock = new Object();
	
	private String sdkVersion = "";
	/**
	 * Stays "-" until the getAdid callback stores an ID.
	 */
	private String adjustID = "-";

	/**
	 * Stays false until the isEnabled callback reports otherwise.
	 */
	private boolean isEnabled = false;
  
	/**
	 * Called when the player ID is set.
	 *
	 * @param playerId Player ID
	 */
	@Override
	public void OnPlayerIdSet(String playerId)
	{
		Log.d(TAG, "OnPlayerIdSet: Updated player ID to \"" + playerId + "\".");

		this.playerId = playerId;
		com.adjust.sdk.Adjust.addGlobalCallbackParameter("pid", this.playerId);
	}
  
  /**
   * Called on activity result.
   *
   * @param requestCode Request code
   * @param resultCode Result code
   * @param data Data
   */
  @Override
  public void OnActivityResult(int requestCode, int resultCode, Intent data) { }

	/**
	 * Called when the remote push notifications token is set.
	 *
	 * @param token Remote push notifications token
	 */
	@Override
	public void OnRemotePushNotificationsTokenSet(String token)
	{
		com.adjust.sdk.Adjust.setPushToken(token, GetAdSystem().GetActivity());
	}

	/**
	 * Called when the test mode is toggled.
	 *
	 * @param isTestMode True if test mode has been enabled, false otherwise
	 */
	@Override
	public void OnTestModeChanged(boolean isTestMode)
	{
		if(isTestMode)
		{
			// Every later event carries adsystem_test=1 until test mode is turned off.
			com.adjust.sdk.Adjust.addGlobalCallbackParameter("adsystem_test", "1");
		}
		else
		{
			com.adjust.sdk.Adjust.removeGlobalCallbackParameter("adsystem_test");
		}
	}

	/**
	 * Sends event with specified event ID.
	 * @param eventName Human-readable name of the event.
	 */
	@Override
	public void SendEvent(String eventName)
	{
		final String eventToken = getEventTokenFromName(eventName);
		if(eventToken == null) return;

		Log.d(TAG, String.format("Registered event \"%s\". Token: \"%s\"", eventName, eventToken));

		// Create and send event
		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		com.adjust.sdk.Adjust.trackEvent(adjustEvent);
	}
	
	/**
	 * Sends event with specified event ID and parameters.
	 * @param eventName Human-readable name of the event.
	 * @param stringParameters Dictionary of string-based event parameters. String values should be readable (specifically, not Base64-encoded).
	 * @param parameters Dictionary of event parameters.
	 */
	@Override
	public void SendEvent(String eventName, Map<String, String> stringParameters, Map<String, Object> parameters)
	{
		// Ad revenue goes out before any token lookup, so "__AdRevenue" needs no entry in
		// eventTokens.
		if (eventName.equals("__AdRevenue"))
		{
			SendAdRevenue(parameters);
			return;
		}

		final String eventToken = getEventTokenFromName(eventName);
		if(eventToken == null) return;

		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		// A purchase without a transaction parameter is dropped entirely.
		if(eventName.equals("Purchase"))
		{
			// Check for required attribute: transaction
			if(!stringParameters.containsKey("transaction"))
			{
				Log.e(TAG, "Received purchase event without transaction parameter. Not registering event.");
				return;
			}

			String sku = null;
			String transactionId = null;
			Double revenue = null;
			String currency = null;

			JSONObject purchaseProduct = null;
			final String product = stringParameters.get("product");
			if(product != null)
			{
				purchaseProduct = Utils.JSONParse(product);
			}

			// Without a parseable product, one is built from the micros and currency parameters,
			// so the code below reads both from a single JSON shape. Both parameters are required
			// here, and a non-numeric micros value drops the event.
			if(purchaseProduct == null)
			{
				String priceAmountInMicros = stringParameters.get("price_amount_in_micros");
				if(priceAmountInMicros == null)
				{
					Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + product + "\" and missing PURCHASE_PRICE_AMOUNT_IN_MICROS parameter. Please provide either of them. Not registering event.");
					return;
				}

				String priceCurrencyCode = stringParameters.get("currency_code");
				if(priceCurrencyCode == null)
				{
					Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + product + "\" and missing PURCHASE_CURRENCY_CODE parameter. Please provide either of them. Not registering event.");
					return;
				}

				long priceAmountInMicrosLong;
				try
				{
					priceAmountInMicrosLong = Long.parseLong(priceAmountInMicros);
				}
				catch (Exception exception)
				{
					Log.e(TAG, "Received purchase event with invalid purchase product parameter: \"" + product + "\" and invalid PURCHASE_PRICE_AMOUNT_IN_MICROS parameter: \"" + priceAmountInMicros + "\". Please fix either of them. Not registering event.");
					return;
				}

				purchaseProduct = new JSONObject();
				try
				{
					purchaseProduct.put("price_amount_micros", priceAmountInMicrosLong);
					purchaseProduct.put("price_currency_code", priceCurrencyCode);
				}
				catch (JSONException exception)
				{
					Log.e(TAG, "Unexpected JSON error when preparing purchase event. Event won't be sent.");
					return;
				}
			}

			try
			{
				// Price is in micros, so 1990000 becomes 1.99. If price_amount_micros is absent,
				// revenue stays null and the price-string fallback below runs.
				revenue = purchaseProduct.getDouble("price_amount_micros") / 1000000.0; // api returns revenue in micros
				currency = purchaseProduct.getString("price_currency_code");
			}
			catch (JSONException exception)
			{
				// price amount in micros not present
			}

			// When the price cannot be parsed, revenue is sent as 0.0 and the raw price text goes
			// along as a callback parameter, so the purchase is still tracked.
			if(revenue == null)
			{
				// most likely Amazon - rely on provided price and market
				String priceString = purchaseProduct.optString("price", "");

				if(!stringParameters.containsKey("store_country_code"))
				{
					Log.e(TAG, "Received Amazon purchase event without store country code parameter. Not registering event.");
					return;
				}
				final String marketId = stringParameters.get("store_country_code");

				try
				{
					Utils.PriceParser.Price parsedPrice = Utils.PriceParser.Parse(priceString, marketId);
					revenue = parsedPrice.GetValue();
					currency = parsedPrice.GetCurrency();
				}
				catch(InvalidParameterException e)
				{
					revenue = 0.0;
					adjustEvent.addCallbackParameter("revenue_string", priceString);
				}
			}

			adjustEvent.setRevenue(revenue, currency);

			// playstore and amazon purchases will have transaction parameter
			JSONObject transaction = Utils.JSONParse(stringParameters.get("transaction"));
			// If the transaction text is not valid JSON, the event is still sent, but with no
			// order ID or SKU.
			if(transaction != null)
			{
				transactionId = transaction.optString("orderId");
				sku = transaction.optString("productId");

				// optString yields "" for a missing key. So an empty orderId falls back to
				// receiptId, and an empty productId falls back to sku.
				if(transactionId.isEmpty())
				{
					transactionId = transaction.optString("receiptId");
				}

				if(sku.isEmpty())
				{
					sku = transaction.optString("sku");
				}

				adjustEvent.setOrderId(transactionId);

				adjustEvent.addCallbackParameter("transaction_id", transactionId);
				adjustEvent.addCallbackParameter("sku", sku);

				adjustEvent.addPartnerParameter("sku", sku);
			}

			Log.d(TAG, String.format("Registered purchase event. Token: \"%s\", revenue: %.2f, currency: \"%s\", sku: \"%s\", transaction ID: \"%s\"", eventToken, revenue, currency, sku, transactionId));
		}
		else
		{
			// Every string parameter is attached both as a callback and as a partner parameter.
			// The object map is not used for these events.
			for(Map.Entry<String, String> parameter : stringParameters.entrySet())
			{
				adjustEvent.addCallbackParameter(parameter.getKey(), parameter.getValue());
				adjustEvent.addPartnerParameter(parameter.getKey(), parameter.getValue());
			}

			Log.d(TAG, String.format("Registered event \"%s\". Token: \"%s\", parameters: %s", eventName, eventToken, (new JSONObject(stringParameters)).toString()));
		}

		com.adjust.sdk.Adjust.trackEvent(adjustEvent);
	}

	@Override
	public void SendEvent(int eventId, int value) {}

	/**
	 * Sets a session parameter.
	 *
	 * @param parameterName  Parameter name
	 * @param parameterValue Parameter value
	 */
	@Override
	public void SetSessionParameter(String parameterName, String parameterValue)
	{
		Log.d(TAG, String.format("Registered session parameter \"%s\" with value \"%s\"", parameterName, parameterValue));

		com.adjust.sdk.Adjust.addGlobalCallbackParameter(parameterName, parameterValue);
	}

	/**
	 * Updates map with all available keys for communication with server.
	 *
	 * @param parameters Available keys
	 */
	@Override
	public void UpdateEventKeys(Map<String, String> parameters)
	{
		synchronized (tokensLock)
		{
			// The map is replaced as a whole under the lock, so each lookup sees either the old
			// set of tokens or the new one.
			eventTokens = parameters;
		}
	}
	
	/**
	 * Called when activity lifecycle is started
	 */
	@Override
	public void OnStart() {}

	/**
	 * Called when activity lifecycle is resumed
	 */
	@Override
	public void OnResume() {}

	/**
	 * Called when activity lifecycle is paused
	 */
	@Override
	public void OnPause() {}

	/**
	 * Called when activity lifecycle is stopped
	 */
	@Override
	public void OnStop() {}

	/**
	 * Called when activity lifecycle is created
	 */
	@Override
	public void OnCreate() { }

	/**
	 * Called when activity lifecycle is destroyed
	 */
	@Override
	public void OnDestroy() {}

	/**
	 * Called when device id is generated for current device.
	 *
	 * @param deviceId
	 */
	@Override
	protected void OnDeviceIdGenerated(String deviceId) { }

	/**
	 * Collects the provider state into a JSON object.
	 */
	@Override
	protected JSONObject GetParameters(JSONObject parameters)
	{
		// Both results arrive through callbacks, so the fields read below may still hold values
		// from the constructor or an earlier call.
		com.adjust.sdk.Adjust.isEnabled(GetAdSystem().GetActivity(), enabled -> isEnabled = enabled);
		com.adjust.sdk.Adjust.getAdid(adid -> adjustID = adid);
		
		JSONObject appInfo = Utils.JSONEmptyIfNull(parameters);
		Utils.JSONPut(appInfo, "App token", this.parameters.get(Parameters.EKey.ADJUST_APP_TOKEN));

		synchronized (tokensLock)
		{
			Utils.JSONPut(appInfo, "Event tokens", this.eventTokens);
		}

		Utils.JSONPut(appInfo, "Environment", this.environment);

		final String adjustId = this.adjustID;
		Log.d(TAG, String.format("Adjust device ID: %s", adjustId));
		Utils.JSONPut(appInfo, "Adjust device ID", adjustId);

		// A missing player ID is reported as "-".
		final String playerId = this.playerId == null ? "-" : this.playerId;
		Utils.JSONPut(appInfo, "Player ID", playerId);
		Utils.JSONPut(appInfo, "Version", this.sdkVersion);
		Utils.JSONPut(appInfo, "Status", isEnabled ? "enabled" : "disabled");

		String signatureVersion = "-";
		Class<?> signatureClass = null;

		try
		{
			signatureClass = Class.forName("com.adjust.sdk.sig.Signer");

		}
		catch(Exception ignored) {}

		// If the signature module is missing or getVersion fails, the version is reported as "-".
		if(signatureClass != null)
		{
			try
			{
				Method getVersion = signatureClass.getMethod("getVersion");
				Object result = getVersion.invoke(null);
				if(result != null)
				{
					signatureVersion = (String)result;
				}
			}
			catch(Exception ignored) {}
		}

		Utils.JSONPut(appInfo, "Signature SDK version", signatureVersion);

		WriteConnectedModulesToJson(appInfo);

		return appInfo;
	}

	/**
	 * Private constructor. Use Adjust.Factory.Build() instead.
	 *
	 * @param parameters Parameters provided by AdSystem.
	 */
	private Adjust(Map<Integer, Object> parameters)
	{
		super(Parameters.EProviders.ADJUST.GetName());

		this.parameters = parameters;

		// Subscribe to Communicator on server events
		GetAdSystem().GetCommunicator().AddListener(this, false);
		GetAdSystem().GetPrivacy().AddListener(this, false);

		// Parse parameters
		boolean useSandboxEnvironment = parameters.containsKey(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) && (int)parameters.get(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) == 1;
		String appToken = (String)parameters.get(Parameters.EKey.ADJUST_APP_TOKEN);
		// Set up environment
		environment = useSandboxEnvironment ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;

		String fbAppId = null;
		if(parameters.containsKey(Parameters.EKey.ADJUST_FACEBOOK_APP_ID))
		{
			fbAppId = (String)parameters.get(Parameters.EKey.ADJUST_FACEBOOK_APP_ID);
		}

		AdjustConfig config = new AdjustConfig(GetAdSystem().GetActivity(), appToken, environment);
		config.setLogLevel(LogLevel.VERBOSE);
		config.enablePreinstallTracking();

		// Facebook app ID
		if(fbAppId != null && !fbAppId.isEmpty())
		{
			config.setFbAppId(fbAppId);
		}

		// Whether the first session is delayed is decided once, from the consent status at
		// construction.
		if (NeedFirstSessionDelay())
		{
			config.enableFirstSessionDelay();
		}

		// Update player ID and  test mode
		String dControlPlayerId = GetAdSystem().GetPlayerId();
		// Replays a player ID that was set before this provider existed, so "pid" is attached from
		// the start.
		if(dControlPlayerId != null)
		{
			OnPlayerIdSet(dControlPlayerId);
		}

		// Applies the current test mode now. Later changes arrive through OnTestModeChanged.
		OnTestModeChanged(GetAdSystem().IsTestMode());

		// Try to get OAID using the Adjust OAID module
		Class<?> oaidClass = null;
		try
		{
			oaidClass = Class.forName("com.adjust.sdk.oaid.AdjustOaid");
		}
		catch(Exception ignored) {}

		// The OAID module is optional, and its absence is skipped silently. But if the module is
		// present and readOaid fails, construction is aborted with a RuntimeException.
		if(oaidClass != null)
		{
			try
			{
				Method readOaid = oaidClass.getMethod("readOaid", Context.class);
				readOaid.invoke(null, AdSystem.GetInstance().GetActivity());
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				throw new RuntimeException(TAG + ": Exception while getting OAID", exception);
			}
		}

		// Initialize Adjust
		SendGoogleDMAParams();
		com.adjust.sdk.Adjust.initSdk(config);

		// Execute onResume() for Adjust right after initSdk()
		GetAdSystem().GetActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Adjust.this.OnResume();
			}
		});


		// Update remote push notification token
		String remotePushNotificationsToken = GetAdSystem().GetRemotePushNotificationsToken();
		// Replays a push token received before construction.
		if(remotePushNotificationsToken != null)
		{
			OnRemotePushNotificationsTokenSet(remotePushNotificationsToken);
		}

		// These fill the fields that GetParameters reports. Until each callback runs, the defaults
		// remain.
		com.adjust.sdk.Adjust.isEnabled(GetAdSystem().GetActivity(), enabled -> isEnabled = enabled);
		com.adjust.sdk.Adjust.getAdid(adid -> adjustID = adid);
		com.adjust.sdk.Adjust.getSdkVersion(sdkVersion -> this.sdkVersion = sdkVersion);
	}

	private String getEventTokenFromName(String eventName)
	{
		String value;
		synchronized (tokensLock)
		{
			value = eventTokens.get(eventName);
		}

		// An unknown name returns null, and every caller then drops the event.
		if(value == null)
		{
			Log.e(TAG, String.format("Tried to send non-existent event \"%s\"!", eventName));
		}

		return value;
	}

	private void SendGoogleDMAParams()
	{
		Privacy.EGDPRConsentStatus consentStatus = AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus();
		boolean isChinaBuild = AdSystem.GetInstance().GetPrivacy().IsChinaBuild();

		// Outside a China build, nothing is sent while consent is unknown or still required.
		// OnGDPRConsentInfoLoaded and OnGDPRConsentPopupClosed call this again once consent
		// changes.
		if (!isChinaBuild && (consentStatus == Privacy.EGDPRConsentStatus.UNKNOWN || consentStatus == Privacy.EGDPRConsentStatus.REQUIRED))
		{
			return;
		}

		Privacy.EGoogleAdsConfiguration configuration = AdSystem.GetInstance().GetPrivacy().GetGoogleAdsConfiguration();


		// Past the early return, eea is 1 only for a non-China build whose status is neither
		// NOT_REQUIRED, UNKNOWN nor REQUIRED. With eea 0, personalization and user data are both
		// reported as "1".
		int eea = (!isChinaBuild && consentStatus != Privacy.EGDPRConsentStatus.NOT_REQUIRED) ? 1 : 0;
		int personalization = (eea == 0 || configuration == Privacy.EGoogleAdsConfiguration.PERSONALIZED) ? 1 : 0;
		// User data is "1" inside the EEA only with consent for purpose 7 for the Google vendor.
		int userData = (eea == 0 || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(7, Privacy.EGDPRVendor.GOOGLE)) ? 1 : 0;

		AdjustThirdPartySharing adjustThirdPartySharing = new AdjustThirdPartySharing(null);
		adjustThirdPartySharing.addGranularOption("google_dma", "eea", (eea != 0 ? "1" : "0"));
		adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", (personalization != 0 ? "1" : "0"));
		adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", (userData != 0 ? "1" : "0"));

		com.adjust.sdk.Adjust.trackThirdPartySharing(adjustThirdPartySharing);
	}

	/**
	 * Called when ad revenue occurs and lets us track it
	 * @param parameters Parameters of the revenue event
	 */
	private void SendAdRevenue(Map<String, Object> parameters)
	{
		final String KEY_REVENUE_VALUE_IN_MICROS = "revenueValueInMicros";
		final String KEY_REVENUE_CURRENCY = "revenueCurrency";
		final String KEY_REVENUE_NETWORK = "revenueNetwork";

		// The micros value must be a Long, or the cast throws.
		Long revenueValueInMicros = (Long) parameters.get(KEY_REVENUE_VALUE_IN_MICROS);
		String currency = (String) parameters.get(KEY_REVENUE_CURRENCY);
		String network = (String) parameters.get(KEY_REVENUE_NETWORK);

		// All three values must be present. Otherwise nothing is tracked and nothing is logged.
		// For example, 2500 micros becomes 0.0025.
		if (revenueValueInMicros != null && currency != null && network != null)
		{
			AdjustAdRevenue adRevenue = new AdjustAdRevenue("admob_sdk");
			adRevenue.setRevenue(revenueValueInMicros.longValue() / 1000000.0, currency);
			adRevenue.setAdRevenueNetwork(network);
			com.adjust.sdk.Adjust.trackAdRevenue(adRevenue);
		}
	}

	private boolean NeedFirstSessionDelay()
	{
		Privacy.EGDPRConsentStatus consentStatus = GetAdSystem().GetPrivacy().GetGDPRConsentStatus();
		// This is true exactly when SendGoogleDMAParams returns early, so the first session is
		// held back for as long as the DMA options cannot be sent.
		return (!GetAdSystem().GetPrivacy().IsChinaBuild()) && (consentStatus == Privacy.EGDPRConsentStatus.REQUIRED || consentStatus == Privacy.EGDPRConsentStatus.UNKNOWN);
	}

	@Override
	public void OnGDPRConsentPopupClosed()
	{
		SendGoogleDMAParams();
		// The delay ends only after the DMA options have been sent, and only once consent no
		// longer blocks them.
		if (!NeedFirstSessionDelay())
		{
			com.adjust.sdk.Adjust.endFirstSessionDelay();
		}
	}

	@Override
	public void OnGDPRConsentInfoLoaded()
	{
		SendGoogleDMAParams();
		if (!NeedFirstSessionDelay())
		{
			com.adjust.sdk.Adjust.endFirstSessionDelay();
		}
	}

	/**
	 * Builds Adjust instances.
	 */
	public static class Factory implements Provider.Factory
	{
		/**
		 * Builds and returns a new Adjust instance.
		 *
		 * @param parameters Parameters provided by AdSystem.
		 * @return A new Adjust instance.
		 */
		@Override
		public Provider Build(Map<Integer, Object> parameters, int paramsKey)
		{
			// Adjust integration is blocked if app token not provided
			if(parameters.get(Parameters.EKey.ADJUST_APP_TOKEN) == null)
			{
				return null;
			}

			return new Adjust(parameters);
		}
	}

}
