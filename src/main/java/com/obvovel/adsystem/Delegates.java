package com.obvovel.adsystem;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of delegates. A plain delegate is called at once on the calling thread. A thread-safe one
 * is called through AdSystem.AddCallback, so it runs from ExecuteCallbacks, or at once when
 * AdSystem was created with EXECUTE_CALLBACK_NONE.
 */
public class Delegates<T>
{
	public interface Action<T>
	{
		void perform(T delegate);
	}

	private static class Entry<T>
	{
		final T delegate;
		final boolean threadSafe;

		Entry(T delegate, boolean threadSafe)
		{
			this.delegate = delegate;
			this.threadSafe = threadSafe;
		}
	}

	private final List<Entry<T>> entries = new ArrayList<>();

	public void Add(T delegate)
	{
		synchronized (entries)
		{
			entries.add(new Entry<>(delegate, false));
		}
	}

	public void AddThreadSafe(T delegate)
	{
		synchronized (entries)
		{
			entries.add(new Entry<>(delegate, true));
		}
	}

	/**
	 * Removes every entry of this very delegate.
	 */
	public void Remove(T delegate)
	{
		synchronized (entries)
		{
			for (int i = entries.size() - 1; i >= 0; i--)
			{
				if (entries.get(i).delegate == delegate)
					entries.remove(i);
			}
		}
	}

	/**
	 * Works on a snapshot, so a delegate may add or remove delegates while it is called.
	 */
	public void ForEach(final Action<T> action)
	{
		List<Entry<T>> snapshot;
		synchronized (entries)
		{
			snapshot = new ArrayList<>(entries);
		}

		for (final Entry<T> entry : snapshot)
		{
			if (entry.threadSafe)
			{
				AdSystem.GetInstance().AddCallback(new Runnable()
				{
					@Override
					public void run()
					{
						action.perform(entry.delegate);
					}
				});
			}
			else
			{
				action.perform(entry.delegate);
			}
		}
	}
}
