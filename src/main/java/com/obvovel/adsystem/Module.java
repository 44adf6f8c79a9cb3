package com.obvovel.adsystem;

import org.json.JSONObject;

/**
 * Base of the modules (Video, Banners, Events) that the Communicator feeds with the server's
 * configuration.
 */
public abstract class Module
{
	private final Communicator communicator;
	private final String name;
	private final AdSystem adSystem;

	public Module(Communicator communicator, String name)
	{
		this.communicator = communicator;
		this.name = name;
		adSystem = AdSystem.GetInstance();
	}

	public Communicator Communicator()
	{
		return communicator;
	}

	public AdSystem GetAdSystem()
	{
		return adSystem;
	}

	public String GetName()
	{
		return name;
	}

	/**
	 * Subclasses call this at the end of their constructor: the module registers with its
	 * communicator and gets the cached configuration, if any.
	 */
	protected void PostInit()
	{
		communicator.RegisterModule(this);
	}

	public void Release()
	{
		communicator.UnregisterModule(this);
	}

	/**
	 * A fresh configuration from the server, on the UI thread.
	 */
	protected abstract void Refresh(int type, JSONObject response);

	/**
	 * The last valid configuration, kept from an earlier run.
	 */
	protected abstract void RefreshFromCache(JSONObject data, long signatureTimestamp, long signatureExpiresTimeoutMs);

	/**
	 * This module's part of the query sent to the server. With update set, the modules already
	 * hold a configuration that the query refreshes.
	 */
	protected abstract JSONObject BuildRefreshQuery(int type, JSONObject baseQuery, boolean update);
}
