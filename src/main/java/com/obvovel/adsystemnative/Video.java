/*
 * Forwards ad video events to native code through a stored handle. Each callback reduces its ad
 * unit to a category string, or an empty string when the unit is null, and passes it with the
 * event's map to the matching native method. Once the handle is zero, either from construction
 * with zero or after Release, every callback returns without calling native code. Impression
 * events are ignored, and provider initialization passes the provider as an integer instead of a
 * category.
 */
package com.obvovel.adsystemnative;

import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.Map;

public class Video implements com.obvovel.adsystem.Video.IVideo
{
	/**
	 * Opaque value handed back to every native call; zero means no native receiver, so callbacks
	 * do nothing.
	 */
	private long nativeHandle;
	Video(long handle)
	{
		this.nativeHandle = handle;
	}
	/**
	 * Only clears the handle; no native call is made here, and later events are dropped by the
	 * zero checks.
	 */
	void Release() { this.nativeHandle = 0L; }
	@Override
	public void OnVideoLoad(Parameters.EProviders provider, AdUnitId adUnitId, Map<String, String> map)
	{
		// Dropping the event here keeps a zero handle from ever reaching native code.
		if(this.nativeHandle == 0L)
			return;

		// For a null ad unit the native side gets "" as the category rather than null.
		this.nativeOnVideoLoad(this.nativeHandle, adUnitId == null ? "" : adUnitId.GetCategory(), map);
	}

	@Override
	public void OnVideoLoadFailed(Parameters.EProviders provider, AdUnitId adUnitId, Map<String, String> map)
	{
		if(this.nativeHandle == 0L)
			return;

		this.nativeOnVideoLoadFailed(this.nativeHandle, adUnitId == null ? "" : adUnitId.GetCategory(), map);
	}

	@Override
	public void OnVideoOpen(Parameters.EProviders provider, AdUnitId adUnitId, Map<String, String> map)
	{
		if(this.nativeHandle == 0L)
			return;

		this.nativeOnVideoOpen(this.nativeHandle, adUnitId == null ? "" : adUnitId.GetCategory(), map);
	}

	@Override
	public void OnVideoOpenFailed(Parameters.EProviders provider, AdUnitId adUnitId, Map<String, String> map)
	{
		if(this.nativeHandle == 0L)
			return;

		this.nativeOnVideoOpenFailed(this.nativeHandle, adUnitId == null ? "" : adUnitId.GetCategory(), map);
	}

	/**
	 * Left empty, so impression events never reach native code.
	 */
	@Override
	public void OnVideoImpressionSuccess(Parameters.EProviders provider, AdUnitId adUnitId, Map<String, String> map)
	{
	}

	@Override
	public void OnVideoClose(Parameters.EProviders provider, AdUnitId adUnitId, Map<String, String> map)
	{
		if(this.nativeHandle == 0L)
			return;

		this.nativeOnVideoClose(this.nativeHandle, adUnitId == null ? "" : adUnitId.GetCategory(), map);
	}

	@Override
	public void OnVideoReward(Parameters.EProviders provider, String rewardName, int amount, AdUnitId adUnitId, Map<String, String> map)
	{
		if(this.nativeHandle == 0L)
			return;

		// rewardName and amount pass through unchanged, ahead of the category.
		this.nativeOnVideoReward(this.nativeHandle, rewardName, amount, adUnitId == null ? "" : adUnitId.GetCategory(), map);
	}

	@Override
	public void OnVideoProviderInitialized(Parameters.EProviders provider, Map<String, String> map)
	{
		if(this.nativeHandle == 0L)
			return;

		// No ad unit here; the provider enum is sent as its asInt value.
		this.nativeOnVideoProviderInitialized(this.nativeHandle, provider.asInt(), map);
	}

	private native void nativeOnVideoLoad(long handle, String category, Map<String, String> map);
	private native void nativeOnVideoLoadFailed(long handle, String category, Map<String, String> map);
	private native void nativeOnVideoOpen(long handle, String category, Map<String, String> map);
	private native void nativeOnVideoOpenFailed(long handle, String category, Map<String, String> map);
	private native void nativeOnVideoClose(long handle, String category, Map<String, String> map);
	private native void nativeOnVideoReward(long handle, String rewardName, int amount, String category, Map<String, String> map);
	private native void nativeOnVideoProviderInitialized(long handle, int provider, Map<String, String> map);
}
