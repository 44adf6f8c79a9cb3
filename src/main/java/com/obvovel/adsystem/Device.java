package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * What the ad system knows about this device and build.
 */
public class Device
{
	private static final String TAG = "AdSystem: Device";
	private static final String PREFERENCES = "AdSystem.Device";
	private static final String KEY_DEVICE_ID = "GeneratedDeviceId";

	/**
	 * A random id made on the first run and kept in SharedPreferences.
	 */
	public static volatile String GENERATED_DEVICE_ID = null;
	public static volatile String APP_VERSION = null;
	public static volatile AdSystem.EMarket MARKET = null;
	/**
	 * Empty when Google Play services give none.
	 */
	public static volatile String ADVERTISING_ID = null;

	/**
	 * Fills the fields, announces the device id to the providers, and runs onAdvertisingIdReceived
	 * on a background thread once the advertising id lookup has finished, whatever its outcome.
	 */
	public static void Init(AdSystem adSystem, final Activity activity, AdSystem.EMarket market, final Runnable onAdvertisingIdReceived)
	{
		MARKET = market;

		try
		{
			APP_VERSION = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not read the app version: " + e);
		}

		SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String deviceId = preferences.getString(KEY_DEVICE_ID, null);

		if (deviceId == null)
		{
			deviceId = UUID.randomUUID().toString();
			preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
		}

		GENERATED_DEVICE_ID = deviceId;
		Provider.AnnounceGeneratedDeviceId(deviceId);

		// The lookup blocks, so it must not run on the main thread. Google Play services are
		// reached by reflection and may be absent.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String id = "";
				try
				{
					Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
					Object info = clientClass.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, activity);
					Class<?> infoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
					Object value = infoClass.getMethod("getId").invoke(info);
					id = value != null ? (String)value : "";
				}
				catch (Exception e)
				{
					Log.d(TAG, "No advertising id: " + e);
				}

				ADVERTISING_ID = id;

				if (onAdvertisingIdReceived != null)
					onAdvertisingIdReceived.run();
			}
		}).start();
	}
}
