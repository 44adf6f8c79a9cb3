package com.obvovel.adsystem.adunits;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Keeps one ad unit per ad unit id for a provider, and routes the video service's calls to them.
 * A null id means "any unit".
 */
public abstract class AdUnitsService
{
	public interface AdUnit
	{
		void Load();
		boolean IsLoading();
		boolean IsLoaded();
		boolean IsShowing();
		boolean Show();
		void SetPlayerId(String playerId);
		AdUnitId GetId();
		String GetRewardCurrency();
		float GetRewardAmount();
		void ResetIfObsolete();
	}

	private final Map<AdUnitId, AdUnit> adUnits = new LinkedHashMap<>();

	public abstract AdUnit CreateAdUnit(AdUnitId id);

	/**
	 * Units of ids still listed are kept as they are, the others are dropped, and new ids get new
	 * units.
	 */
	public void SetAdUnitIds(List<AdUnitId> ids)
	{
		synchronized (adUnits)
		{
			adUnits.keySet().retainAll(ids);

			for (AdUnitId id : ids)
			{
				if (!adUnits.containsKey(id))
					adUnits.put(id, CreateAdUnit(id));
			}
		}
	}

	/**
	 * Loads the unit, or with a null id every unit, unless it is loaded or loading already.
	 */
	public void Load(AdUnitId id)
	{
		for (AdUnit unit : GetUnits(id))
		{
			unit.ResetIfObsolete();

			if (!unit.IsLoaded() && !unit.IsLoading())
				unit.Load();
		}
	}

	/**
	 * Shows the unit, or with a null id the first available one. False when none is available.
	 */
	public boolean Show(AdUnitId id)
	{
		AdUnit unit = GetAvailableUnit(id);
		return unit != null && unit.Show();
	}

	public boolean IsAvailable(AdUnitId id)
	{
		return GetAvailableUnit(id) != null;
	}

	public String GetRewardCurrency(AdUnitId id)
	{
		AdUnit unit = GetAvailableUnit(id);
		return unit != null ? unit.GetRewardCurrency() : null;
	}

	public float GetRewardAmount(AdUnitId id)
	{
		AdUnit unit = GetAvailableUnit(id);
		return unit != null ? unit.GetRewardAmount() : 0;
	}

	/**
	 * Tells every unit. Providers override this to keep the id themselves too.
	 */
	public void OnPlayerIdChanged(String playerId)
	{
		for (AdUnit unit : GetUnits(null))
			unit.SetPlayerId(playerId);
	}

	public JSONArray GetAllAdUnitIdsJson()
	{
		JSONArray ids = new JSONArray();

		for (AdUnit unit : GetUnits(null))
			ids.put(unit.GetId().toString());

		return ids;
	}

	private List<AdUnit> GetUnits(AdUnitId id)
	{
		synchronized (adUnits)
		{
			if (id == null)
				return new ArrayList<>(adUnits.values());

			List<AdUnit> units = new ArrayList<>();
			AdUnit unit = adUnits.get(id);

			if (unit != null)
				units.add(unit);

			return units;
		}
	}

	/**
	 * A unit is available when it holds a loaded ad that is not obsolete and is not showing.
	 */
	private AdUnit GetAvailableUnit(AdUnitId id)
	{
		for (AdUnit unit : GetUnits(id))
		{
			unit.ResetIfObsolete();

			if (unit.IsLoaded() && !unit.IsShowing())
				return unit;
		}

		return null;
	}
}
