package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.ELogLevels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Asks the game's server for the ad configuration and hands it to every registered module, then
 * to its listeners. The engine's scripts create it with the server's addresses, hand it to
 * AdSystem.SetCommunicator, create the modules, and then call Refresh.
 */
public class Communicator
{
	public interface ICommunicator
	{
		/**
		 * A valid configuration has reached every module.
		 */
		default void OnCommunicatorResponseReceived() {}

		default void OnTestModeChanged(boolean isTestMode) {}
	}

	private static final String TAG = "AdSystem: Communicator";
	private static final String PREFERENCES = "AdSystem.Communicator";
	private static final String KEY_RESPONSE = "Response";
	private static final String KEY_TIMESTAMP = "Timestamp";
	/**
	 * The type of refresh the modules get for the ad configuration.
	 */
	private static final int REFRESH_TYPE_CONFIGURATION = 0;

	private final AdSystem adSystem;
	private final Connection connection;
	private final int retryCount;
	private final int logLevel;
	private final List<Module> modules = new CopyOnWriteArrayList<>();
	private final Delegates<ICommunicator> listeners = new Delegates<>();
	private volatile boolean testMode = false;
	private volatile JSONObject lastResponse = null;
	private volatile long lastResponseTimestamp = 0;

	/**
	 * @param params The AdSystem parameters: COMMUNICATOR_APP_ID, COMMUNICATOR_SECRET_KEY,
	 *               COMMUNICATOR_LANGUAGE, COMMUNICATOR_RETRY_COUNT and ADSYSTEM_LOG_LEVEL.
	 * @param addresses The server's addresses, tried in this order.
	 */
	public Communicator(Map<Integer, Object> params, String... addresses)
	{
		adSystem = AdSystem.GetInstance();
		connection = new Connection(addresses, (String)params.get(EKey.COMMUNICATOR_SECRET_KEY));
		retryCount = IntParameter(params, EKey.COMMUNICATOR_RETRY_COUNT, -1);
		logLevel = IntParameter(params, EKey.ADSYSTEM_LOG_LEVEL, ELogLevels.NONE.asInt());

		Object language = params.get(EKey.COMMUNICATOR_LANGUAGE);
		JSONObject defaultData = new JSONObject();
		Utils.JSONPut(defaultData, "appId", params.get(EKey.COMMUNICATOR_APP_ID));
		Utils.JSONPut(defaultData, "language", language != null ? language : Locale.getDefault().getLanguage());
		Utils.JSONPut(defaultData, "platform", "android");
		Utils.JSONPut(defaultData, "adsystemVersion", Version.GetVersion());
		Request.Data.ResetDefaultData(defaultData);

		SharedPreferences preferences = GetPreferences();
		JSONObject cached = Utils.JSONParse(preferences.getString(KEY_RESPONSE, null));
		if (cached != null)
		{
			lastResponse = cached;
			lastResponseTimestamp = preferences.getLong(KEY_TIMESTAMP, 0);
			testMode = cached.optBoolean("testmode", false);
		}
	}

	/**
	 * Thread-safe listeners are called through AdSystem.AddCallback.
	 */
	public void AddListener(ICommunicator listener, boolean threadSafe)
	{
		if (threadSafe)
			listeners.AddThreadSafe(listener);
		else
			listeners.Add(listener);
	}

	/**
	 * The registered module with this name, or null.
	 */
	public Module GetModule(String name)
	{
		for (Module module : modules)
		{
			if (module.GetName().equals(name))
				return module;
		}

		return null;
	}

	/**
	 * The "testmode" value of the last valid configuration.
	 */
	public boolean IsTestMode()
	{
		return testMode;
	}

	/**
	 * True when ADSYSTEM_LOG_LEVEL is at least this level.
	 */
	public boolean LogLevelEnabled(ELogLevels level)
	{
		return level.asInt() <= logLevel;
	}

	/**
	 * Asks the server for the configuration, in the background. Each registered module adds its
	 * part of the query under its name.
	 */
	public void Refresh()
	{
		JSONObject deviceData = new JSONObject();
		Utils.JSONPut(deviceData, "deviceId", Device.GENERATED_DEVICE_ID);
		Utils.JSONPut(deviceData, "advertisingId", Device.ADVERTISING_ID);
		Utils.JSONPut(deviceData, "appVersion", Device.APP_VERSION);
		Utils.JSONPut(deviceData, "market", Device.MARKET);
		Utils.JSONPut(deviceData, "playerId", adSystem.GetPlayerId());
		Request.Data.ApplyDefaultData(deviceData);

		boolean update = lastResponse != null;
		JSONObject query = new JSONObject();
		for (Module module : modules)
		{
			Utils.JSONPut(query, module.GetName(), module.BuildRefreshQuery(REFRESH_TYPE_CONFIGURATION, new JSONObject(), update));
		}

		Request request = new Request(new Request.Data(query), connection);
		request.SetRetryCount(retryCount);
		request.SetListener(new Request.Listener()
		{
			@Override
			protected void OnResponseValidated(String data)
			{
				JSONObject response = Utils.JSONParse(data);

				if (response == null)
				{
					Log.e(TAG, "The server's configuration is not a JSON object.");
					return;
				}

				OnResponse(response);
			}

			@Override
			protected void OnResponseValidationFailed(Pair<String, String> rawData)
			{
				Log.e(TAG, "The server's answer failed validation. Ignoring it.");
			}

			@Override
			protected void OnRequestFailed(Error error)
			{
				Log.e(TAG, "Request failed: " + error.getMessage() + (error.getCause() != null ? " (" + error.getCause() + ")" : ""));
			}

			@Override
			protected void OnRequestCanceled()
			{
				Log.d(TAG, "Request canceled.");
			}
		});

		if (LogLevelEnabled(ELogLevels.DETAILED))
			Log.d(TAG, "Requesting the configuration.");

		request.Start();
	}

	void RegisterModule(Module module)
	{
		modules.add(module);

		JSONObject cached = lastResponse;
		if (cached != null)
			module.RefreshFromCache(cached, lastResponseTimestamp, 0);
	}

	void UnregisterModule(Module module)
	{
		modules.remove(module);
	}

	/**
	 * Keeps the configuration for the next start, then on the UI thread sets the test mode,
	 * refreshes every module and tells the listeners.
	 */
	private void OnResponse(final JSONObject response)
	{
		long timestamp = System.currentTimeMillis();
		GetPreferences().edit()
		                .putString(KEY_RESPONSE, response.toString())
		                .putLong(KEY_TIMESTAMP, timestamp)
		                .apply();
		lastResponse = response;
		lastResponseTimestamp = timestamp;

		adSystem.GetActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final boolean newTestMode = response.optBoolean("testmode", false);
				boolean testModeChanged = newTestMode != testMode;
				testMode = newTestMode;

				for (Module module : new ArrayList<>(modules))
				{
					module.Refresh(REFRESH_TYPE_CONFIGURATION, response);
				}

				if (testModeChanged)
				{
					listeners.ForEach(new Delegates.Action<ICommunicator>()
					{
						@Override
						public void perform(ICommunicator listener)
						{
							listener.OnTestModeChanged(newTestMode);
						}
					});
				}

				listeners.ForEach(new Delegates.Action<ICommunicator>()
				{
					@Override
					public void perform(ICommunicator listener)
					{
						listener.OnCommunicatorResponseReceived();
					}
				});
			}
		});
	}

	private SharedPreferences GetPreferences()
	{
		Activity activity = adSystem.GetActivity();
		return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static int IntParameter(Map<Integer, Object> params, int key, int defaultValue)
	{
		Object value = params.get(key);

		if (value instanceof Number)
			return ((Number)value).intValue();

		try
		{
			return value != null ? Integer.parseInt(value.toString().trim()) : defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}
}
