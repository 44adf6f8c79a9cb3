/*
 * Keeps a registry of factories keyed by provider id and a cache of live instances held through
 * soft references, both shared statically across all providers. Build reads a provider's module
 * bitmask from the parameter map, reuses a cached instance if the garbage collector has not
 * cleared it, and otherwise creates one through the registered factory, caches it and subscribes
 * it to the ad system. Factories must be registered, by Register or RegisterDefault, before Build
 * can produce anything. AnnounceGeneratedDeviceId notifies cached providers once, and providers
 * built afterwards get the id replayed on creation.
 */
package com.obvovel.adsystem;

import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.util.Pair;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class Provider
{
	public interface Factory
	{
		Provider Build(Map<Integer, Object> params, int paramsKey);
	}

	private static final String TAG = "AdSystem: Provider";

	private final String name;
	private int providerId = 0;
	protected Map<Integer, Object> parameters = new HashMap<>();
	private final AdSystem adSystem;

	private static final Map<Integer, Factory> types = new HashMap<>();
	private static final Map<Integer, SoftReference<Provider>> instances = new HashMap<>();
	private static final Object lock = new Object();
	private static boolean deviceIdGenerated = false;

	/**
	 * Tries every id from 0 to 31 with the same mask; ids with no mask entry, missing module bits,
	 * no factory, a failing build or the wrong class are skipped, so the list may be empty.
	 */
	protected static <Type> List<Type> BuildAll(int modulesMask, Map<Integer, Object> params, Class<Type> type)
	{
		List<Type> res = new LinkedList<>();

		for (int i = 0; i < 32; i++)
		{
			Type instance = Build(i, modulesMask, params, type);

			if (instance != null)
				res.add(instance);
		}

		return res;
	}

	protected static <Type extends Object> Type Build(int providerId, int modulesMask, Map<Integer, Object> params, Class<Type> type)
	{
		int paramsKey = Parameters.GetParamsKeyBaseForProvider(providerId);
		int modules;
		try
		{
			// A missing key unboxes null and a non-integer value fails the cast; both exceptions
			// mean the provider is not configured.
			modules = (int)params.get(paramsKey);
		}
		catch(Exception ignore)
		{
			return null;
		}

		// Every requested bit must be present: a stored mask of 0b0110 passes a request of 0b0010,
		// but a request of 0b1010 gives 0b0010, which differs, so null is returned.
		if ((modules & modulesMask) != modulesMask)
			return null;

		Provider provider;

		synchronized(lock)
		{
			SoftReference<Provider> ref = instances.get(providerId);
			provider = ref != null ? ref.get() : null;

			// A cleared reference is dropped here so the provider is rebuilt below.
			if (ref != null && provider == null)
				instances.remove(providerId);
		}

		if (provider == null)
		{
			Factory factory = types.get(providerId);

			if (factory == null)
				return null;

			try
			{
				provider = factory.Build(params, paramsKey);
				provider.SetId(providerId);

				try
				{
					// Providers that do not implement the notification interface throw a
					// ClassCastException here, which is ignored, so they still get built and
					// cached.
					provider.GetAdSystem().AddListener((AdSystem.IAdSystemNotification)provider);
				}
				catch (Exception ignore) { }

				boolean announceDeviceId;

				// Caching and reading the flag under one lock means a provider created around the
				// moment the id is announced receives it at least once, either from this replay or
				// from the announcement's ForEach snapshot.
				synchronized (lock)
				{
					instances.put(providerId, new SoftReference<>(provider));
					announceDeviceId = deviceIdGenerated;
				}

				if (announceDeviceId)
					provider.OnDeviceIdGenerated(provider.GetDeviceId());
			}
			catch (Exception e)
			{
				return null;
			}
		}

		// The type check runs after caching, so a provider of another class stays cached but this
		// call returns null.
		return type.isAssignableFrom(provider.getClass()) ? (Type)provider : null;
	}

	/**
	 * Only the first call notifies; later calls return at the flag check.
	 */
	protected static void AnnounceGeneratedDeviceId(final String deviceId)
	{
		synchronized(lock)
		{
			if (deviceIdGenerated)
				return;

			deviceIdGenerated = true;
		}

		ForEach(new Utils.SimpleAction<Provider>()
		{
			@Override
			protected void simplePerform(Provider provider) { provider.OnDeviceIdGenerated(deviceId); }
		});
	}

	/**
	 * The action runs on a copy taken under the lock, so it runs without holding the lock; entries
	 * whose provider was collected are removed afterwards.
	 */
	public static void ForEach(Utils.SimpleAction<Provider> action)
	{
		Map<Integer, SoftReference<Provider>> snapshot;

		synchronized(lock)
		{
			snapshot = new HashMap<>(instances);
		}

		ArrayList<Integer> toClear = new ArrayList<>();

		for (Map.Entry<Integer, SoftReference<Provider>> entry : snapshot.entrySet())
		{
			Provider provider = entry.getValue().get();

			if (provider == null)
				toClear.add(entry.getKey());
			else
				action.perform(provider);
		}

		synchronized(lock)
		{
			for (int i: toClear)
				Provider.instances.remove(i);
		}
	}

	/**
	 * A second registration for the same id replaces the earlier factory.
	 */
	public static void Register(int providerId, Factory factory)
	{
		types.put(providerId, factory);
	}

	/**
	 * Loads each known provider's nested Factory class by reflection; a class that is absent or
	 * fails to instantiate is skipped, so only providers present in the build get registered.
	 */
	@SuppressWarnings("unchecked")
	protected static void RegisterDefault()
	{
		final Pair<Parameters.EProviders, String> defaultProviders[] = new Pair[]
		{
			Pair.create(Parameters.EProviders.ADJUST, "Adjust"),
			Pair.create(Parameters.EProviders.ADMOB, "AdMob"),
			Pair.create(Parameters.EProviders.AMAZON, "Amazon"),
			Pair.create(Parameters.EProviders.APPLOVIN, "AppLovin"),
			Pair.create(Parameters.EProviders.FEISHU, "Feishu"),
			Pair.create(Parameters.EProviders.OBVOVEL, "Obvovel"),
			Pair.create(Parameters.EProviders.TAKU, "Taku"),
			Pair.create(Parameters.EProviders.VUNGLE, "Vungle"),
		};

		for (Pair<Parameters.EProviders, String> p: defaultProviders)
		{
			try
			{
				Class<?> clazz = Class.forName(String.format(Locale.US, "com.obvovel.adproviders.%s$Factory", p.second));
				Factory factory = (Factory)clazz.newInstance();
				Register(p.first.asInt(), factory);
			}
			catch(Exception ignore) { }
		}
	}

	static void UnregisterDefault()
	{
		types.clear();
	}

	static void ClearInstances()
	{
		synchronized (lock)
		{
			instances.clear();
		}
	}

	/**
	 * Logs one of three outcomes: forwarded, provider without notification support, or no cached
	 * instance for that id.
	 */
	protected static void SetPlayerIdForProvider(String playerId, Parameters.EProviders eProvider)
	{
		String name = eProvider.GetName();
		SoftReference<Provider> ref;

		synchronized(lock)
		{
			ref = instances.get(eProvider.asInt());
		}

		if (ref != null)
		{
			Provider providerInstance = ref.get();

			if (providerInstance instanceof AdSystem.IAdSystemNotification)
			{
				Log.d(TAG, String.format(Locale.US, "Setting player ID \"%s\" for provider %s.", playerId, name));
				((AdSystem.IAdSystemNotification)providerInstance).OnPlayerIdSet(playerId);
			}
			else
				Log.d(TAG, String.format(Locale.US, "Could not set player ID \"%s\" for provider %s! This provider doesn't use player IDs.", playerId, name));
		}
		else
			Log.d(TAG, String.format(Locale.US, "Could not set player ID \"%s\" for provider %s! This provider isn't initialized.", playerId, name));
	}

	public Provider(String name)
	{
		this.name = name;
		adSystem = AdSystem.GetInstance();
	}

	public void Init() { }

	/**
	 * Reads the debuggable flag from the current activity's application info, so an activity must
	 * be available.
	 */
	protected boolean IsInDebugMode()
	{
		return (GetAdSystem().GetActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	protected String GetDeviceId() { return Device.GENERATED_DEVICE_ID; }
	protected String GetAplicationVersion() { return Device.APP_VERSION; }
	protected AdSystem.EMarket GetDeviceMarket() { return Device.MARKET; }
	protected AdSystem GetAdSystem() { return adSystem; }

	private void SetId(int providerId) { this.providerId = providerId; }
	protected int GetId() { return providerId; }
	protected String GetName() { return name; }
	/**
	 * Only the argument is trimmed; the comparison ignores case.
	 */
	protected boolean RespondsTo(String providerName) { return providerName.trim().compareToIgnoreCase(GetName()) == 0; }
	/**
	 * Uses this provider's own parameters map and id; with a mask holding two modules the loop
	 * writes their names as "first, second" under "Modules".
	 */
	protected void WriteConnectedModulesToJson(JSONObject data)
	{
		int modules;
		try
		{
			modules = (int)parameters.get(Parameters.GetParamsKeyBaseForProvider(providerId));
		}
		catch(Exception ignore)
		{
			// Without a mask entry nothing is written to the JSON.
			return;
		}

		StringBuilder builder = new StringBuilder();

		for (int module = Parameters.EModule.First(); module <= Parameters.EModule.Last(); module = Parameters.EModule.Next(module))
		{
			if ((modules & module) == module)
			{
				if (builder.length() > 0)
					builder.append(", ");
				builder.append(Parameters.EModule.GetName(module));
			}
		}

		Utils.JSONPut(data,"Modules", builder);
	}

	protected abstract JSONObject GetParameters(JSONObject base);
	protected abstract void OnDeviceIdGenerated(String newDeviceId);
}
