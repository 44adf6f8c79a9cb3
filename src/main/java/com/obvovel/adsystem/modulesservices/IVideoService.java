package com.obvovel.adsystem.modulesservices;

import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.List;

/**
 * What a provider of rewarded videos, interstitials and app open ads offers the Video module. A
 * null ad unit id means "any unit", for providers without categories.
 */
public interface IVideoService
{
	String GetServiceName();

	void Initialize();

	boolean WasInitializationRequested();

	boolean IsInitializedForVideos();

	void SetVideoUnitIds(List<AdUnitId> adUnitIds);

	void VideoLoad(AdUnitId adUnitId);

	boolean VideoShow(AdUnitId adUnitId);

	boolean VideoAvailable(AdUnitId adUnitId);

	void VideoAddListener(Video.IVideo listener);

	void VideoRemoveListener(Video.IVideo listener);

	void VideoOnPlayerIdChanged(String playerId);

	String GetRewardCurrency(AdUnitId adUnitId);

	float GetRewardAmount(AdUnitId adUnitId);
}
