/*
 * Holds an ad unit's key and its category. Equality and hashing use both fields and accept nulls,
 * so an instance can serve as a map key. It prints as category:key.
 */
package com.obvovel.adsystem.adunits;

import java.util.Objects;

/**
 * An ad unit: the network's unit key and the category the game asks for.
 */
public class AdUnitId
{
	private final String key;
	private final String category;

	public AdUnitId(String key, String category)
	{
		this.key = key;
		this.category = category;
	}

	public String GetStringId()
	{
		return key;
	}

	public String GetCategory()
	{
		return category;
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;

		if (!(other instanceof AdUnitId))
			return false;

		AdUnitId id = (AdUnitId)other;
		return Objects.equals(key, id.key) && Objects.equals(category, id.category);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(key, category);
	}

	@Override
	public String toString()
	{
		// Null parts print as the word null, so an id with both fields null prints as null:null.
		return category + ":" + key;
	}
}
