package com.obvovel.adsystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** What the ad system's tests share: the game's server stand-in and a wait on the main looper. */
public class TestSetup
{
	public static final String KEY = "server-key";

	/** Providers are kept in statics that outlive a test; this lets the next ad system build its own. */
	public static void ClearProviders()
	{
		Provider.ClearInstances();
	}

	/** The game's server, answering with this configuration signed with KEY. */
	public static GameServer Server(String configuration) throws Exception
	{
		File file = File.createTempFile("config", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), configuration.getBytes(StandardCharsets.UTF_8));
		return new GameServer(file, KEY, null);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void Await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
