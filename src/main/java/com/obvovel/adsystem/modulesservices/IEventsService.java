package com.obvovel.adsystem.modulesservices;

import java.util.Map;

/**
 * What an analytics provider offers the Events module.
 */
public interface IEventsService
{
	void SendEvent(String eventName);

	void SendEvent(String eventName, Map<String, String> stringParameters, Map<String, Object> parameters);

	void SendEvent(int eventId, int value);

	void SetSessionParameter(String parameterName, String parameterValue);

	/**
	 * The event names and their provider keys, as the server's configuration gives them.
	 */
	void UpdateEventKeys(Map<String, String> eventKeys);
}
