/*
 * Checks Privacy in a Robolectric app through three paths: the consent popup flow and the listener
 * events it sends; how the Google ads configuration follows the IABTCF strings in the default
 * SharedPreferences and the China build flag; and how permission requests are held until
 * Initialize and then answered in order, with a dialog first when a rationale should be shown.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.obvovel.adsystem.Privacy.EGDPRConsentStatus;
import com.obvovel.adsystem.Privacy.EGDPRVendor;
import com.obvovel.adsystem.Privacy.EGoogleAdsConfiguration;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest
{
	/**
	 * JUnit builds a new instance for each test, so each test gets its own activity.
	 */
	private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	private final List<String> heard = new ArrayList<>();
	private final Privacy.IPrivacy listener = new Privacy.IPrivacy()
	{
		public void OnGDPRConsentPopupClosed() { heard.add("closed"); }
		public void OnGDPRConsentInfoLoaded() { heard.add("loaded"); }
	};

	@Test
	public void consentFlowWithUserMessagingPlatform()
	{
		Privacy privacy = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE).GetPrivacy();
		privacy.AddListener(listener, false);
		// Before any consent is given, consent is required, ads may not be requested and the
		// configuration is NONE.
		assertEquals(EGDPRConsentStatus.REQUIRED, privacy.GetGDPRConsentStatus());
		assertFalse(privacy.CanRequestAds());
		assertEquals(EGoogleAdsConfiguration.NONE, privacy.GetGoogleAdsConfiguration());

		privacy.RequestGDPRConsentPopup();
		// The popup's events are posted to the main looper, so nothing is heard until the looper
		// is idled.
		assertTrue(heard.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("loaded", "closed"), heard);
		assertEquals(EGDPRConsentStatus.OBTAINED, privacy.GetGDPRConsentStatus());
		assertTrue(privacy.CanRequestAds());
		assertEquals(EGoogleAdsConfiguration.PERSONALIZED, privacy.GetGoogleAdsConfiguration());
		assertTrue(privacy.HasGDPRConsentForPurpose(7, EGDPRVendor.GOOGLE));

		privacy.ResetGDPRConsent();
		assertEquals(EGDPRConsentStatus.REQUIRED, privacy.GetGDPRConsentStatus());
		assertFalse(privacy.HasGDPRConsentForPurpose(1, EGDPRVendor.GOOGLE));
		// The options popup reports closed without idling the looper, and ads may be requested
		// again even though consent was reset.
		privacy.ShowGDPROptionsPopup();
		assertEquals(Arrays.asList("loaded", "closed", "closed"), heard);
		assertTrue(privacy.CanRequestAds());
	}

	@Test
	public void googleAdsConfigurationFollowsIabtcfStringsAndChinaBuild()
	{
		AdSystem adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
		Privacy privacy = adSystem.GetPrivacy();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Only the 755th character is 1. A vendor-consent string shorter than that, as set later,
		// loses this consent.
		String google = String.join("", Collections.nCopies(754, "0")) + "1";
		preferences.edit().putString("IABTCF_VendorConsents", google).apply();

		// Each case switches off one purpose position: the 3rd gives NONPERSONALIZED, the 1st
		// gives LIMITED and the 7th gives NONE.
		String[][] cases = {
			{ "1111111111", "PERSONALIZED" }, { "1101111111", "NONPERSONALIZED" },
			{ "0111111111", "LIMITED" }, { "1111110111", "NONE" },
		};
		for (String[] c : cases)
		{
			preferences.edit().putString("IABTCF_PurposeConsents", c[0]).apply();
			// The purpose string serves as the assertion message, so a failure names its case.
			assertEquals(c[0], EGoogleAdsConfiguration.valueOf(c[1]), privacy.GetGoogleAdsConfiguration());
		}
		// With legitimate interest given for every purpose and at the same vendor slot, the last
		// purpose string (7th off) yields PERSONALIZED again. Purpose 7 still has no consent for
		// Google, though.
		preferences.edit().putString("IABTCF_PurposeLegitimateInterests", "1111111111").putString("IABTCF_VendorLegitimateInterests", google).apply();
		assertEquals(EGoogleAdsConfiguration.PERSONALIZED, privacy.GetGoogleAdsConfiguration());
		assertFalse(privacy.HasGDPRConsentForPurpose(7, EGDPRVendor.GOOGLE));

		// A one-character vendor string has no 755th position, so the result drops to LIMITED.
		preferences.edit().putString("IABTCF_VendorConsents", "1").apply();
		assertEquals(EGoogleAdsConfiguration.LIMITED, privacy.GetGoogleAdsConfiguration());
		assertFalse(privacy.IsChinaBuild());

		// Once the China build flag is set, consent is NOT_REQUIRED and the configuration is
		// PERSONALIZED whatever the IABTCF strings say. A popup request then only reports closed,
		// at once and without loaded.
		privacy.SetAdSystemParameters(Collections.singletonMap(Parameters.EKey.PRIVACY_IS_CHINA_BUILD, 1));
		assertTrue(privacy.IsChinaBuild());
		assertEquals(EGDPRConsentStatus.NOT_REQUIRED, privacy.GetGDPRConsentStatus());
		assertTrue(privacy.CanRequestAds());
		assertEquals(EGoogleAdsConfiguration.PERSONALIZED, privacy.GetGoogleAdsConfiguration());
		privacy.AddListener(listener, false);
		privacy.RequestGDPRConsentPopup();
		assertEquals(Arrays.asList("closed"), heard);

		// After a null parameter map, SetChinaBuildFlag on the ad system sets the flag.
		privacy.SetAdSystemParameters(null);
		adSystem.SetChinaBuildFlag();
		assertTrue(privacy.IsChinaBuild());
	}

	@Test
	public void permissionRequestsWaitForInitializeAndFollowTheResults()
	{
		// Permissions that need a rationale go through this dialog. It records the permission and
		// always rejects.
		PermissionRequest.DialogListener dialog = (permission, accept, reject) -> { heard.add("dialog " + permission); reject.run(); };
		Privacy privacy = AdSystem.CreateAdSystemInstance(activity, dialog, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE, true).GetPrivacy();
		// Network state is granted before any request is made.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);

		privacy.RequestPermission(Manifest.permission.CAMERA, () -> heard.add("camera granted"), () -> heard.add("camera rejected"));
		privacy.RequestPermission(Manifest.permission.ACCESS_NETWORK_STATE, () -> heard.add("network granted"), () -> heard.add("network rejected"));
		shadowOf(Looper.getMainLooper()).idle();
		// Before Initialize nothing is asked or answered, not even the permission that is already
		// granted.
		assertTrue(heard.isEmpty());

		privacy.Initialize();
		shadowOf(Looper.getMainLooper()).idle();
		String[] asked = shadowOf(activity).getNextStartedActivity().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		// Only the camera permission goes to the system; the granted permission is not asked.
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked);
		// The granted permission's callback waits behind the pending camera request.
		assertTrue(heard.isEmpty());

		// The system's answer is delivered by hand to the fragment.
		PermissionRequest.PermissionRequestFragment.fragment.onRequestPermissionsResult(15867,
			new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		// Callbacks run in the order the requests were made.
		assertEquals(Arrays.asList("camera granted", "network granted"), heard);

		heard.clear();
		// A rationale routes audio through the dialog, whose reject answers it without asking the
		// system. Contacts is then asked and denied.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		privacy.RequestPermission(Manifest.permission.RECORD_AUDIO, () -> heard.add("audio granted"), () -> heard.add("audio rejected"));
		privacy.RequestPermission(Manifest.permission.READ_CONTACTS, () -> heard.add("contacts granted"), () -> heard.add("contacts rejected"));
		PermissionRequest.PermissionRequestFragment.fragment.onRequestPermissionsResult(15867,
			new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(Arrays.asList("dialog " + Manifest.permission.RECORD_AUDIO, "audio rejected", "contacts rejected"), heard);
	}
}
