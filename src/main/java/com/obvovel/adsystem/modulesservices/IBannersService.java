package com.obvovel.adsystem.modulesservices;

import android.view.View;

import com.obvovel.adsystem.Banners;

/**
 * What a banner provider offers the Banners module: one view that the module places in the
 * banners layout.
 */
public interface IBannersService
{
	View BannersGetView();

	boolean BannersAvailable();

	void BannersShow();

	void BannersHide();

	void BannersRefresh();

	void BannersAddListener(Banners.IBanners listener);

	void BannersRemoveListener(Banners.IBanners listener);
}
