/*
 * Checks AdSystem by itself. It covers which creation overload sets which option, forwarding of
 * activity lifecycle calls to listeners added with AddListener, and the deferred-callback queue.
 * The count given at creation decides whether AddCallback runs a callback at once or queues it,
 * and how many queued callbacks each ExecuteCallbacks call runs. Listeners registered as
 * thread-safe are delivered through that same queue.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdSystemTest
{
	private final UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	private final List<String> events = new ArrayList<>();

	@Test
	public void createsForGameActivityAndForwardsLifecycle()
	{
		PermissionRequest.DialogListener dialog = (permission, accept, reject) -> { };
		AdSystem initialized = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
		AdSystem skipped = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, 1, true);
		AdSystem amazon = AdSystem.CreateAdSystemInstance(activity, dialog, AdSystem.EMarket.AMAZON, 1);
		// The instance created last is the one GetInstance returns.
		AdSystem adSystem = AdSystem.CreateAdSystemInstance(activity, dialog, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL, true);

		assertSame(adSystem, AdSystem.GetInstance());
		assertSame(activity, adSystem.GetActivity());
		assertEquals(Privacy.EGDPRConsentStatus.REQUIRED, initialized.GetPrivacy().GetGDPRConsentStatus());
		// The trailing true leaves the GDPR status UNKNOWN, while creation without it leaves it
		// REQUIRED.
		assertEquals(Privacy.EGDPRConsentStatus.UNKNOWN, skipped.GetPrivacy().GetGDPRConsentStatus());
		assertEquals(AdSystem.EMarket.AMAZON, amazon.GetMarketType());
		assertSame(dialog, adSystem.GetPrivacy().GetPermissionDialogListener());

		AdSystem.IAdSystemNotification listener = new AdSystem.IAdSystemNotification()
		{
			public void OnCreate() { events.add("create"); }
			public void OnStart() { events.add("start"); }
			public void OnResume() { events.add("resume"); }
			public void OnPause() { events.add("pause"); }
			public void OnStop() { events.add("stop"); }
			public void OnDestroy() { events.add("destroy"); }
			public void OnActivityResult(int request, int result, Intent data) { events.add("result " + request + " " + result); }
		};
		adSystem.AddListener(listener);
		AdSystem.OnCreate(activity, null);
		AdSystem.OnStart(activity);
		AdSystem.OnResume(activity);
		AdSystem.OnPause(activity);
		AdSystem.OnStop(activity);
		AdSystem.OnDestroy(activity);
		AdSystem.OnActivityResult(activity, 3, 4, null);
		adSystem.RemoveListener(listener);
		// After RemoveListener, this start adds nothing, so the list ends at the activity result.
		AdSystem.OnStart(activity);

		assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop", "destroy", "result 3 4"), events);
	}

	@Test
	public void deferredCallbacksRunFromExecuteCallbacksUpToTheCount()
	{
		AdSystem now = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE, true);
		// With EXECUTE_CALLBACK_NONE, the callback runs inside AddCallback, which returns false,
		// and ExecuteCallbacks finds nothing queued.
		assertFalse(now.AddCallback(() -> events.add("now")));
		assertEquals(0, now.ExecuteCallbacks());
		assertEquals(Arrays.asList("now"), events);
		events.clear();

		AdSystem all = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL, true);
		for (int i = 0; i < 3; i++)
			assertTrue(all.AddCallback(() -> events.add("all")));
		assertTrue(events.isEmpty());
		assertEquals(3, all.ExecuteCallbacks());
		assertEquals(3, events.size());
	}

	@Test
	public void executeCallbacksRunsAtMostTheCountAndThreadSafeDelegatesOnlyFromIt()
	{
		// A count of 2 lets each ExecuteCallbacks call run at most two queued callbacks.
		AdSystem adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, 2, true);
		Privacy.IPrivacy plain = new Privacy.IPrivacy()
		{
			public void OnGDPRConsentPopupClosed() { events.add("plain"); }
			public void OnGDPRConsentInfoLoaded() { }
		};
		Privacy.IPrivacy threadSafe = new Privacy.IPrivacy()
		{
			public void OnGDPRConsentPopupClosed() { events.add("thread-safe"); }
			public void OnGDPRConsentInfoLoaded() { }
		};
		adSystem.GetPrivacy().AddListener(plain, false);
		adSystem.GetPrivacy().AddListener(threadSafe, true);
		adSystem.AddCallback(() -> { events.add("first"); adSystem.AddCallback(() -> events.add("queued while running")); });

		// Plain listeners run at once. The thread-safe listener is queued twice, after the
		// callback added earlier.
		adSystem.GetPrivacy().OnGDPRConsentPopupClosed();
		adSystem.GetPrivacy().OnGDPRConsentPopupClosed();
		assertEquals(Arrays.asList("plain", "plain"), events);

		// The queue holds first, thread-safe and thread-safe. This call runs first, which appends
		// queued while running to the end, and then one thread-safe.
		assertEquals(2, adSystem.ExecuteCallbacks());
		assertEquals(Arrays.asList("plain", "plain", "first", "thread-safe"), events);
		// This call runs the remaining thread-safe and then queued while running. The next call
		// finds the queue empty and returns 0.
		assertEquals(2, adSystem.ExecuteCallbacks());
		assertEquals(Arrays.asList("plain", "plain", "first", "thread-safe", "thread-safe", "queued while running"), events);
		assertEquals(0, adSystem.ExecuteCallbacks());
	}

	@Test
	public void getVersion()
	{
		assertEquals("5.3.1", AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, 0, true).GetVersion());
	}
}
