package com.obvovel.adsystem;

import android.util.Log;

import com.obvovel.adsystem.Parameters.EModule;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends analytics events to the events providers. The event keys come from the "eventkeys" object
 * of the server's configuration.
 */
public class Events extends Module
{
	private IEventsService[] eventsServices;

	public Events(Communicator comm, Map<Integer, Object> config)
	{
		super(comm, EModule.GetName(EModule.EVENTS));

		List<IEventsService> services = Provider.BuildAll(EModule.EVENTS, config, IEventsService.class);
		eventsServices = services.toArray(new IEventsService[services.size()]);

		PostInit();
	}

	@Override
	public void Release()
	{
		eventsServices = new IEventsService[0];
		super.Release();
	}

	/**
	 * Forwards the event to the provider with this id. Null maps are sent as empty ones.
	 */
	public void SendEvent(int providerId, String name, Map<String, String> stringParameters, Map<String, Object> parameters)
	{
		for (IEventsService service : eventsServices)
		{
			if (((Provider)service).GetId() == providerId)
			{
				service.SendEvent(name,
				                  stringParameters != null ? stringParameters : new HashMap<String, String>(),
				                  parameters != null ? parameters : new HashMap<String, Object>());
				return;
			}
		}

		Log.d("AdSystem: Events", "No events provider " + Parameters.EProviders.fromInt(providerId).GetName() + " for event \"" + name + "\".");
	}

	@Override
	protected void Refresh(int type, JSONObject response)
	{
		// A configuration without "eventkeys" leaves the providers with no keys.
		Map<String, String> eventKeys = new HashMap<>();
		JSONObject keys = response.optJSONObject("eventkeys");

		if (keys != null)
		{
			Iterator<String> names = keys.keys();
			while (names.hasNext())
			{
				String name = names.next();
				eventKeys.put(name, keys.optString(name));
			}
		}

		for (IEventsService service : eventsServices)
		{
			service.UpdateEventKeys(new HashMap<>(eventKeys));
		}
	}

	@Override
	protected void RefreshFromCache(JSONObject data, long signatureTimestamp, long signatureExpiresTimeoutMs)
	{
		Refresh(0, data);
	}

	@Override
	protected JSONObject BuildRefreshQuery(int type, JSONObject baseQuery, boolean update)
	{
		// Provider parameters are added only to update queries.
		if (update)
		{
			Utils.JSONExtendParams(baseQuery, eventsServices);
		}
		return baseQuery;
	}
}
