/*
 * Tracks GDPR consent through Google's User Messaging Platform, reads the IAB TCF strings from
 * default shared preferences to pick the allowed Google ads configuration, and passes the result
 * to Firebase Analytics through reflection. Initialize starts the consent-info request,
 * initializes device info, notifies listeners and sends any permission requests queued before it
 * ran. A consent popup requested before the info request succeeds is remembered and shown from the
 * success callback. Listeners held in Delegates hear about info loaded, load errors, popup closed,
 * device info and the advertising id. China builds skip the consent platform and report
 * NOT_REQUIRED.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Privacy implements AdSystem.IAdSystemNotification, Communicator.ICommunicator
{
	public enum EGDPRConsentStatus
	{
		UNKNOWN(0), REQUIRED(1), NOT_REQUIRED(2), OBTAINED(3);

		private int code;
		EGDPRConsentStatus(int code)
		{
			this.code = code;
		}

		public int GetCode()
		{
			return code;
		}

		public String GetName()
		{
			switch (this) {
				case UNKNOWN:
					return "UNKNOWN";
				case REQUIRED:
					return "REQUIRED";
				case NOT_REQUIRED:
					return "NOT REQUIRED";
				case OBTAINED:
					return "OBTAINED";
				default:
					return "UNEXPECTED";
			}
		}

		/**
		 * Returns null for any code outside 0 to 3, so FromCode(4) gives null and callers must
		 * check for it.
		 */
		public static EGDPRConsentStatus FromCode(int code)
		{
			switch (code) {
				case 0: return UNKNOWN;
				case 1: return REQUIRED;
				case 2: return NOT_REQUIRED;
				case 3: return OBTAINED;
			}
			return null;
		}
	}

	public enum EGoogleAdsConfiguration
	{
		PERSONALIZED(0), NONPERSONALIZED(1), LIMITED(2), NONE(3);

		private int code;
		EGoogleAdsConfiguration(int code)
		{
			this.code = code;
		}

		public int GetCode()
		{
			return code;
		}

		public String GetName()
		{
			switch (this) {
				case PERSONALIZED:
					return "PERSONALIZED ADS";
				case NONPERSONALIZED:
					return "NON-PERSONALIZED ADS";
				case LIMITED:
					return "LIMITED ADS";
				case NONE:
					return "NO ADS";
				default:
					return "UNEXPECTED";
			}
		}

		/**
		 * Like the consent status lookup, any code outside 0 to 3 yields null.
		 */
		public static EGoogleAdsConfiguration FromCode(int code)
		{
			switch (code) {
				case 0: return PERSONALIZED;
				case 1: return NONPERSONALIZED;
				case 2: return LIMITED;
				case 3: return NONE;
			}
			return null;
		}
	}

	// Vendor positions in the IABTCF vendor consent strings.
	public enum EGDPRVendor
	{
		/**
		 * Positions are one-based, because HasConsentAttribute reads charAt(code - 1); 755
		 * therefore checks character index 754.
		 */
		GOOGLE(755);

		private final int code;
		EGDPRVendor(int code)
		{
			this.code = code;
		}

		public int GetCode()
		{
			return this.code;
		}
	}

	public interface IPrivacy
	{
		void OnGDPRConsentPopupClosed();
		void OnGDPRConsentInfoLoaded();
		/**
		 * Only the first two callbacks must be implemented; the rest default to doing nothing.
		 */
		default void OnGDPRConsentInfoLoadError(GDPRConsentInfoLoadError error) {}
		default void OnDeviceInfoInitialized() {}
		default void OnAdvertisingIdReceived() {}
	}

	private static final String TAG = "AdSystem: Privacy";

	private final Delegates<IPrivacy> delegateHandler = new Delegates<IPrivacy>();
	private ConsentInformation gdprConsentInformation;
	private PermissionRequest.DialogListener permissionDialogListener = null;
	/**
	 * Filled by RequestPermission before Initialize runs and emptied by RequestPendingPermissions,
	 * both under initializationLock.
	 */
	private final List<PendingPermissionRequest> pendingPermissionRequests = new ArrayList<PendingPermissionRequest>();
	private boolean isInitialized = false;
	/**
	 * Guarded by synchronized(this); true while a consent-info request is in flight, so calls from
	 * Initialize and OnCommunicatorResponseReceived can't start a second one, and cleared in both
	 * request callbacks.
	 */
	private boolean isGDPRConsentInfoUpdateRequested = false;
	/**
	 * Set after the first successful info update and not cleared anywhere here; it gates popup
	 * display and further communicator-triggered updates.
	 */
	private boolean isGDPRConsentInfoUpdated = false;
	/**
	 * Records a popup request made before the info update succeeded; the success callback clears
	 * it and replays the request.
	 */
	private boolean isGDPRConsentPopupRequested = false;
	/**
	 * Read and written under advertisingIdReceivedLock, so a listener added concurrently is either
	 * notified by OnAdvertisingIdReceived or replayed the event in AddListener.
	 */
	private boolean isAdvertisingIdReceived = false;
	private final Object advertisingIdReceivedLock = new Object();
	private final Object initializationLock = new Object();
	/**
	 * Supplied by SetAdSystemParameters; only the China build key is read from it.
	 */
	private Map<Integer, Object> params = null;

	//region Public methods
	public Privacy()
	{
		AdSystem.GetInstance().AddListener(this);
	}

	public void Initialize()
	{
		// Holding this lock while flushing pending permissions means RequestPermission either
		// queues before the flush or calls PermissionRequest directly, so no request is lost.
		synchronized (initializationLock)
		{
			if (!isInitialized)
			{
				isInitialized = true;
				// We need to call this once per run to start GDPR handling process.
				// Afterwards any popups will be initiated through RequestGDPRConsentPopup() method.
				UpdateGDPRConsentInfo();
				AdSystem system = AdSystem.GetInstance();
				// The Runnable is how Device reports that the advertising id is available.
				Device.Init(system, system.GetActivity(), system.GetMarketType(), new Runnable() {
					@Override
					public void run() {
						OnAdvertisingIdReceived();
					}
				});
				delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
					@Override
					public void perform(IPrivacy delegate) {
						delegate.OnDeviceInfoInitialized();
					}
				});

				// Runs after isInitialized is set and before the lock is released, so nothing can
				// join the queue once it has been drained.
				RequestPendingPermissions();
				Log.d(TAG, "Initialized.");
			}
		}
	}

	public void RequestPermission(String permission, Runnable onSuccess, Runnable onFailure)
	{
		synchronized (initializationLock)
		{
			if (isInitialized)
			{
				PermissionRequest.getPermissionRequest().RequestPermission(permission, onSuccess, onFailure);
			}
			else
			{
				pendingPermissionRequests.add(new PendingPermissionRequest(permission, onSuccess, onFailure));
			}
		}
	}

	public void RequestGDPRConsentPopup()
	{
		// China builds bypass the consent form but still report it closed, so Firebase consent is
		// sent and listeners carry on.
		if (IsChinaBuild())
		{
			OnGDPRConsentPopupClosed();
			return;
		}

		synchronized (this)
		{
			// Before the info update succeeds the request is only remembered; the success callback
			// in UpdateGDPRConsentInfo calls this method again.
			if (!isGDPRConsentInfoUpdated)
			{
				isGDPRConsentPopupRequested = true;
				return;
			}
		}
		// The form must run on the UI thread; its callback reports the popup closed whether or not
		// a FormError occurred.
		AdSystem.GetInstance().GetActivity().runOnUiThread(() ->
			UserMessagingPlatform.loadAndShowConsentFormIfRequired(AdSystem.GetInstance().GetActivity(), (FormError loadAndShowError) -> OnGDPRConsentPopupClosed()));
	}

	public void ShowGDPROptionsPopup()
	{
		if (IsChinaBuild())
		{
			OnGDPRConsentPopupClosed();
			return;
		}

		AdSystem.GetInstance().GetActivity().runOnUiThread(() ->
			UserMessagingPlatform.showPrivacyOptionsForm(AdSystem.GetInstance().GetActivity(), (FormError loadAndShowError) -> OnGDPRConsentPopupClosed()));
	}

	public boolean CanRequestAds()
	{
		// Outside China builds ads need fetched consent info that allows requests, so this is
		// false until UpdateGDPRConsentInfo has obtained the consent information.
		if (!IsChinaBuild() && (gdprConsentInformation == null || !gdprConsentInformation.canRequestAds())) return false;

		return true;
	}

	public EGDPRConsentStatus GetGDPRConsentStatus()
	{
		if (IsChinaBuild()) return EGDPRConsentStatus.NOT_REQUIRED;

		// Stays UNKNOWN when consent info hasn't been fetched or the platform returns a status not
		// listed below.
		EGDPRConsentStatus result = EGDPRConsentStatus.UNKNOWN;
		if (gdprConsentInformation != null)
		{
			switch (gdprConsentInformation.getConsentStatus())
			{
				case ConsentInformation.ConsentStatus.UNKNOWN:
					result = EGDPRConsentStatus.UNKNOWN;
					break;
				case ConsentInformation.ConsentStatus.REQUIRED:
					result = EGDPRConsentStatus.REQUIRED;
					break;
				case ConsentInformation.ConsentStatus.NOT_REQUIRED:
					result = EGDPRConsentStatus.NOT_REQUIRED;
					break;
				case ConsentInformation.ConsentStatus.OBTAINED:
					result = EGDPRConsentStatus.OBTAINED;
					break;
			}
		}

		return result;
	}

	public EGoogleAdsConfiguration GetGoogleAdsConfiguration()
	{
		// Starts from the best tier and is downgraded by the TCF checks below.
		EGoogleAdsConfiguration googleAdsConfiguration = EGoogleAdsConfiguration.PERSONALIZED;
		if (GetGDPRConsentStatus() == EGDPRConsentStatus.NOT_REQUIRED)
			return googleAdsConfiguration;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AdSystem.GetInstance().GetActivity());
		String purposeConsents = preferences.getString("IABTCF_PurposeConsents", null);
		String purposeLegitimateInterests = preferences.getString("IABTCF_PurposeLegitimateInterests", null);
		String vendorsConsents = preferences.getString("IABTCF_VendorConsents", null);
		String vendorsLegitimateInterests = preferences.getString("IABTCF_VendorLegitimateInterests", null);

		// A missing purpose string with OBTAINED status counts as personalized; otherwise every
		// lookup on null strings is false, so the result falls through to NONE.
		if (purposeConsents == null)
		{
			if (GetGDPRConsentStatus() == EGDPRConsentStatus.OBTAINED)
				return googleAdsConfiguration;
		}

		boolean vendorConsent = HasConsentAttribute(vendorsConsents, EGDPRVendor.GOOGLE.GetCode());
		boolean vendorLegitimateInterest = HasConsentAttribute(vendorsLegitimateInterests, EGDPRVendor.GOOGLE.GetCode());

		int[] personalizedAdsPurposes = {1, 3, 4};
		int[] nonPersonalizedAdsPurposes = {1};
		// Personalized needs purposes 1, 3 and 4 plus Google vendor consent; with purposes "1010"
		// purpose 4 is '0', so if purpose 1 and vendor consent hold the result is NONPERSONALIZED.
		if (!HasConsentFor(personalizedAdsPurposes, purposeConsents, vendorConsent))
		{
			if (HasConsentFor(nonPersonalizedAdsPurposes, purposeConsents, vendorConsent))
				googleAdsConfiguration = EGoogleAdsConfiguration.NONPERSONALIZED;
			else
				googleAdsConfiguration = EGoogleAdsConfiguration.LIMITED;
		}


		// Whatever tier was chosen, each of purposes 2, 7, 9 and 10 must be covered by consent or
		// legitimate interest, or no ads are allowed.
		int[] requiredPurposes = {2, 7, 9, 10};
		if (HasConsentOrLegitimateInterestFor(requiredPurposes, purposeConsents, purposeLegitimateInterests,
		                                      /*Google Vendor Code*/ vendorConsent, vendorLegitimateInterest))
			return googleAdsConfiguration;

		return EGoogleAdsConfiguration.NONE;
	}


	/**
	 * A listener added after the advertising id arrived is still told about it, through
	 * AdSystem.AddCallback when thread safety is requested or by a direct call otherwise.
	 */
	public void AddListener(final IPrivacy delegate, boolean androidThreadSafe)
	{
		synchronized (advertisingIdReceivedLock)
		{
			if (androidThreadSafe)
			{
				delegateHandler.AddThreadSafe(delegate);
				if (isAdvertisingIdReceived) AdSystem.GetInstance().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						delegate.OnAdvertisingIdReceived();
					}
				});
			}
			else
			{
				delegateHandler.Add(delegate);
				if (isAdvertisingIdReceived) delegate.OnAdvertisingIdReceived();
			}
		}
	}

	public void RemoveListener(IPrivacy delegate)
	{
		delegateHandler.Remove(delegate);
	}

	public void ResetGDPRConsent()
	{
		// Has no effect before consent info is fetched, and leaves isGDPRConsentInfoUpdated
		// unchanged.
		if (gdprConsentInformation != null)
		{
			gdprConsentInformation.reset();
		}
	}

	/**
	 * Checks only consent strings, not legitimate interest, and ignores China builds and
	 * NOT_REQUIRED status; TrySendConsentParamsToFirebase handles those cases before calling it.
	 */
	public boolean HasGDPRConsentForPurpose(int purposeIndex, EGDPRVendor vendor)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AdSystem.GetInstance().GetActivity());
		String purposeConsents = preferences.getString("IABTCF_PurposeConsents", null);
		String vendorsConsents = preferences.getString("IABTCF_VendorConsents", null);

		boolean vendorConsent = HasConsentAttribute(vendorsConsents, vendor.GetCode());
		return HasConsentFor(new int[]{purposeIndex}, purposeConsents, vendorConsent);
	}

	public boolean IsChinaBuild()
	{
		// A China build is one with the AdSystem flag set or with PRIVACY_IS_CHINA_BUILD in params
		// equal to 1.
		if (!AdSystem.GetInstance().IsChinaBuildFlagSet() && (params == null || !params.containsKey(Parameters.EKey.PRIVACY_IS_CHINA_BUILD) || ((Integer)params.get(Parameters.EKey.PRIVACY_IS_CHINA_BUILD)) != 1))
		{
			return false;
		}
		return true;
	}

	public void SetAdSystemParameters(Map<Integer, Object> params)
	{
		this.params = params;
	}

	public void SetPermissionDialogListener(PermissionRequest.DialogListener listener)
	{
		permissionDialogListener = listener;
	}

	public PermissionRequest.DialogListener GetPermissionDialogListener()
	{
		return permissionDialogListener;
	}
	//endregion Public methods

	//region Private methods
	private void UpdateGDPRConsentInfo()
	{
		synchronized (this)
		{
			// Returns early while a request is already in flight; the flag is cleared again in
			// both callbacks.
			if (isGDPRConsentInfoUpdateRequested) return;
			isGDPRConsentInfoUpdateRequested = true;
		}

		ConsentRequestParameters requestParameters = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
		this.gdprConsentInformation = UserMessagingPlatform.getConsentInformation(AdSystem.GetInstance().GetActivity());
		this.gdprConsentInformation.requestConsentInfoUpdate(AdSystem.GetInstance().GetActivity(), requestParameters,
			() -> //on success
			{
				// Cleared first so a later update can be requested even while listeners are still
				// being notified.
				synchronized (this) {isGDPRConsentInfoUpdateRequested = false;}
				OnGDPRConsentInfoLoaded();

				// Marked updated only after listeners ran; the pending popup flag is consumed
				// under the lock, and the popup is requested outside it.
				synchronized (this)
				{
					isGDPRConsentInfoUpdated = true;
					if (!isGDPRConsentPopupRequested) return;

					isGDPRConsentPopupRequested = false;
				}

				RequestGDPRConsentPopup();
			},
			(FormError error) -> //on failure
			{
				// A failure leaves isGDPRConsentInfoUpdated false, so a pending popup stays
				// pending and OnCommunicatorResponseReceived can retry the update.
				synchronized (Privacy.this) {isGDPRConsentInfoUpdateRequested = false;}
				GDPRConsentInfoLoadError gdprError = new GDPRConsentInfoLoadError(error.getErrorCode(), error.getMessage());
				delegateHandler.ForEach(new Delegates.Action<IPrivacy>() {
					@Override
					public void perform(IPrivacy delegate)
					{
						delegate.OnGDPRConsentInfoLoadError(gdprError);
					}
				});
				Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
			});
	}

	/**
	 * Uses one-based positions: for "0110", position 2 reads charAt(1) and returns true, while
	 * position 5 exceeds the length of 4 and returns false.
	 */
	private boolean HasConsentAttribute(String bits, int position)
	{
		if (bits == null)
			return false;

		if (bits.length() >= position && bits.charAt(position - 1) == '1')
			return true;

		return false;
	}

	/**
	 * Every listed purpose bit must be '1', after which vendor consent alone decides; an empty
	 * array returns vendorConsent.
	 */
	private boolean HasConsentFor(int[] consentIDs, String purposeList, boolean vendorConsent)
	{
		for (int consent : consentIDs)
			if (!HasConsentAttribute(purposeList, consent))
				return false;

		return vendorConsent;
	}

	/**
	 * Each purpose may be met by either basis on its own: its legitimate-interest bit with vendor
	 * legitimate interest, or its consent bit with vendor consent.
	 */
	private boolean HasConsentOrLegitimateInterestFor(int[] consentIDs, String purposeList, String purposeListLegitimate,
	                                                  boolean vendorConsent, boolean vendorLegitimateInterest)
	{
		for (int consent : consentIDs)
		{
			boolean isLegitimateInterest = HasConsentAttribute(purposeListLegitimate, consent) && vendorLegitimateInterest;
			boolean isCorrespondingConsent = HasConsentAttribute(purposeList, consent) && vendorConsent;
			if (!(isLegitimateInterest || isCorrespondingConsent))
				return false;
		}

		return true;
	}

	//Consent parameters to be granted to Firebase:
	//Consent parameter	- Purpose
	//ad_storage		- P1
	//ad_user_data		- P7
	//ad_personalization- P1, P3, P4 (personalized ads configuration)
	//analytics_storage	- P1
	private void TrySendConsentParamsToFirebase()
	{
		// Firebase is reached only by reflection, so if its classes are absent the lookup throws
		// and the catch block logs it.
		try
		{
			EGDPRConsentStatus consentStatus = AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus();
			boolean isChinaBuild = AdSystem.GetInstance().GetPrivacy().IsChinaBuild();
			// Skip while consent is still undetermined, except on China builds.
			if (!isChinaBuild && (consentStatus == EGDPRConsentStatus.UNKNOWN ||
			                      consentStatus == EGDPRConsentStatus.REQUIRED))
			{
				return;
			}
			Class firebaseClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
			EGoogleAdsConfiguration googleAdsConfiguration = AdSystem.GetInstance().GetPrivacy().GetGoogleAdsConfiguration();

			// After the early return the only non-China status reaching here besides NOT_REQUIRED
			// is OBTAINED; then each signal comes from TCF purposes, otherwise all are granted.
			boolean needsCheckForP = !isChinaBuild && (consentStatus != EGDPRConsentStatus.NOT_REQUIRED);

			boolean analyticsStorageConsent = !needsCheckForP || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(1, EGDPRVendor.GOOGLE);
			boolean adStorageConsent = !needsCheckForP || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(1, EGDPRVendor.GOOGLE);
			boolean adUserDataConsent = !needsCheckForP || AdSystem.GetInstance().GetPrivacy().HasGDPRConsentForPurpose(7, EGDPRVendor.GOOGLE);
			boolean adPersonalizationConsent = !needsCheckForP || (googleAdsConfiguration == EGoogleAdsConfiguration.PERSONALIZED);

			Class consentTypeClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics$ConsentType");
			Object analyticsStorageInternalValue = consentTypeClass.getField("ANALYTICS_STORAGE").get(null);
			Object adStorageInternalValue = consentTypeClass.getField("AD_STORAGE").get(null);
			Object adUserDataValue = consentTypeClass.getField("AD_USER_DATA").get(null);
			Object adPersonalizationValue = consentTypeClass.getField("AD_PERSONALIZATION").get(null);

			Class consentStatusClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics$ConsentStatus");
			Object granted = consentStatusClass.getField("GRANTED").get(null);
			Object denied = consentStatusClass.getField("DENIED").get(null);

			// Maps Firebase ConsentType constants to GRANTED or DENIED, the form setConsent takes.
			Map<Object, Object> consentMapFirebase = new HashMap<>();
			consentMapFirebase.put(analyticsStorageInternalValue, analyticsStorageConsent ? granted : denied);
			consentMapFirebase.put(adStorageInternalValue, adStorageConsent ? granted : denied);
			consentMapFirebase.put(adUserDataValue, adUserDataConsent ? granted : denied);
			consentMapFirebase.put(adPersonalizationValue, adPersonalizationConsent ? granted : denied);

			Method getInstanceMethod = firebaseClass.getMethod("getInstance", Context.class);
			Object firebaseInstance = getInstanceMethod.invoke(null, AdSystem.GetInstance().GetActivity());
			Method setConsentMethod = firebaseClass.getMethod("setConsent", Map.class);
			setConsentMethod.invoke(firebaseInstance, consentMapFirebase);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "Couldn't pass consent params to Firebase. Error: " + e.toString());
		}
	}

	/**
	 * Called only from Initialize while initializationLock is held.
	 */
	private void RequestPendingPermissions()
	{
		for (PendingPermissionRequest request: pendingPermissionRequests)
		{
			PermissionRequest.getPermissionRequest().RequestPermission(request.permission, request.success, request.failure);
		}
		pendingPermissionRequests.clear();
	}

	public void OnGDPRConsentPopupClosed()
	{
		// Firebase receives the updated consent before listeners are notified.
		TrySendConsentParamsToFirebase();
		delegateHandler.ForEach(new Delegates.Action<IPrivacy>()
		{
			@Override
			public void perform(IPrivacy delegate)
			{
				delegate.OnGDPRConsentPopupClosed();
			}
		});
	}

	public void OnGDPRConsentInfoLoaded()
	{
		TrySendConsentParamsToFirebase();
		delegateHandler.ForEach(new Delegates.Action<IPrivacy>()
		{
			@Override
			public void perform(IPrivacy delegate)
			{
				delegate.OnGDPRConsentInfoLoaded();
			}
		});
	}

	private void OnAdvertisingIdReceived()
	{
		// Sets the flag and notifies under the same lock AddListener uses, so no listener misses
		// the event.
		synchronized (advertisingIdReceivedLock)
		{
			isAdvertisingIdReceived = true;
			delegateHandler.ForEach(new Delegates.Action<IPrivacy>()
			{
				@Override
				public void perform(IPrivacy delegate)
				{
					delegate.OnAdvertisingIdReceived();
				}
			});
		}
	}
	//endregion Private methods

	//region Communicator.ICommunicator implementation
	@Override
	public void OnCommunicatorCreated(Communicator communicator)
	{
		communicator.AddListener(this, false);
	}

	@Override
	public void OnCommunicatorResponseReceived()
	{
		synchronized (this)
		{
			// Retries the consent-info update after a communicator response only while no update
			// has succeeded yet.
			if (isGDPRConsentInfoUpdated) return;
		}
		UpdateGDPRConsentInfo();
	}
	//endregion Communicator.ICommunicator implementation

	private static class PendingPermissionRequest
	{
		final String permission;
		final Runnable success;
		final Runnable failure;

		PendingPermissionRequest(String permission, Runnable success, Runnable failure)
		{
			this.permission = permission;
			this.success = success;
			this.failure = failure;
		}
	}

	/**
	 * Carries the platform's FormError code and message to OnGDPRConsentInfoLoadError listeners.
	 */
	public static class GDPRConsentInfoLoadError
	{
		private final int errorCode;
		private final String message;

		GDPRConsentInfoLoadError(int errorCode, String message)
		{
			this.errorCode = errorCode;
			this.message = message;
		}

		public int GetErrorCode()
		{
			return errorCode;
		}

		public String GetMessage()
		{
			return message;
		}
	}
}
