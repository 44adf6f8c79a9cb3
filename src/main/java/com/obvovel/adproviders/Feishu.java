/*
 * Wraps the AppLog analytics SDK and BDConvert conversion tracking as an ad-system provider. The
 * factory builds it only when both the app ID and the channel name parameters are present. The
 * constructor then calls Init, unless the delay-init flag equals 1. Init pushes any already known
 * player ID into AppLog before starting the SDK, and OnPlayerIdSet keeps that ID in sync
 * afterwards. GetParameters reports the configuration and SDK state as JSON, while the event
 * methods accept calls and do nothing.
 */
package com.obvovel.adproviders;

import android.util.Log;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.util.Map;

import org.json.JSONObject;

class Feishu extends Provider implements AdSystem.IAdSystemNotification, IEventsService
{
	private static final String TAG = "AdSystem: Feishu";

	/**
	 * Null until a player ID arrives; GetParameters reports "-" in that case.
	 */
	private String playerId = null;

	@Override
	public void OnPlayerIdSet(String playerId)
	{
		Log.d(TAG,"OnPlayerIdSet: Updated player ID to \"" + playerId + "\".");

		this.playerId = playerId;

		// Update AppLog plugin.
		AppLog.setUserUniqueID(playerId);
	}

	@Override
	protected JSONObject GetParameters(JSONObject status)
	{
		status = Utils.JSONEmptyIfNull(status);

		// Parameters specified in the AdSystem.
		Utils.JSONPut(status, "App ID", this.parameters.get(Parameters.EKey.FEISHU_APP_ID));

		Utils.JSONPut(status, "Version", AppLog.getSdkVersion());

		Utils.JSONPut(status, "Player ID", this.playerId == null ? "-" : this.playerId);

		Utils.JSONPut(status, "Status", AppLog.hasStarted() ? "enabled" : "disabled");

		WriteConnectedModulesToJson(status);

		return status;
	}

	@Override
	public void SendEvent(int eventId, int value)
	{}

	@Override
	public void SendEvent(String iEventName)
	{}

	@Override
	public void SendEvent(String iEventName, Map<String, String> iKeyValues, Map<String, Object> iParameters)
	{}

	@Override
	public void SetSessionParameter(String key, String value)
	{}

	@Override
	public void UpdateEventKeys(Map<String, String> keyValues)
	{}

	@Override
	protected void OnDeviceIdGenerated(String iDeviceId)
	{

	}

	private Feishu(final Map<Integer, Object> parameters)
	{
		super(Parameters.EProviders.FEISHU.GetName());

		this.parameters = parameters;

		// The flag is read only when the key exists; unboxing to int throws ClassCastException if
		// the stored value is not an Integer.
		if (parameters.containsKey(Parameters.EKey.FEISHU_DELAY_INIT) &&
				(int)parameters.get(Parameters.EKey.FEISHU_DELAY_INIT) == 1)
		{
			return;
		}

		Init();
	}


	@Override
	public void Init()
	{
		String appId = (String) parameters.get(Parameters.EKey.FEISHU_APP_ID);
		String channelName = (String) parameters.get(Parameters.EKey.FEISHU_CHANNEL_NAME);

		// Handled before AppLog.init, so the user unique ID is already set when the SDK starts.
		String playerId = GetAdSystem().GetPlayerId();

		if (playerId != null)
		{
			OnPlayerIdSet(playerId);
		}


		final InitConfig config = new InitConfig(appId, channelName);
		config.setLogEnable(true);

		AppLog.setEncryptAndCompress(true);
		config.setEnablePlay(true);

		// BDConvert is given the AppLog instance before AppLog.init runs.
		BDConvert.getInstance().init(GetAdSystem().GetActivity(), AppLog.getInstance());

		AppLog.init(GetAdSystem().GetActivity(), config);
	}

	public static class Factory implements Provider.Factory
	{
		@Override
		public Provider Build(final Map<Integer, Object> parameters, final int paramsKey)
		{
			// Init casts both values to String, so a missing app ID or channel name yields no
			// provider instead.
			if (parameters.get(Parameters.EKey.FEISHU_APP_ID) == null)
			{
				return null;
			}

			if (parameters.get(Parameters.EKey.FEISHU_CHANNEL_NAME) == null)
			{
				return null;
			}

			return new Feishu(parameters);
		}
	}
}
