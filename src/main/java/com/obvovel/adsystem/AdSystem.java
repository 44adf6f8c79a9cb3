/*
 * Provides one process-wide ad-system object that the main activity creates and then reaches from
 * anywhere through a static reference. Host activity lifecycle calls are forwarded to weakly held
 * listeners, and any deep-link URI found in an intent is handed to the Adjust SDK by reflection
 * when that SDK is on the classpath. Module callbacks pass through AddCallback. Depending on the
 * callback count given at creation, they run at once or wait in a queue until the host drains it
 * with ExecuteCallbacks. The object also keeps the player id, push token, communicator, banner
 * layout and privacy setup.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.junit.Assert;

/**
 * The main class used to initialize, use and shutdown AdSystem library.
 */
public class AdSystem
{
	/**
	 * Set by the private constructor, so the most recently created object replaces any earlier
	 * one; stays null until the first CreateAdSystemInstance call.
	 */
	static AdSystem instance;

	public enum EMarket
	{
		GOOGLE,
		AMAZON,
	}

	public interface IAdSystemNotification
	{
		default void OnCreate(){};
		default void OnStart(){};
		default void OnResume(){};
		default void OnStop(){};
		default void OnPause(){};
		default void OnDestroy(){};
		default void OnPlayerIdSet(String id){};
		default void OnRemotePushNotificationsTokenSet(String token){};
		default void OnCommunicatorCreated(Communicator c){};
		default void OnActivityResult(int requestCode, int resultCode, Intent data){};
	}

	private LinearLayout bannersLayout = null;
	private RelativeLayout rootView = null;

	/**
	 * References are weak, so registering here does not keep a listener alive; entries whose
	 * target was collected stay in the set until a dispatch removes them.
	 */
	@NonNull private final Set<WeakReference<IAdSystemNotification>> listeners = new HashSet<>();

	protected void AddListener(@NonNull final IAdSystemNotification listener) {
		synchronized (listeners) {
			listeners.add(new WeakReference<>(listener));
		}
	}

	protected void RemoveListener(@NonNull final IAdSystemNotification listenerToRemove) {
		synchronized (listeners) {
			// The action returns true only for the exact same listener object, compared by
			// identity rather than equals.
			Utils.ForEach(listeners, new Utils.Action<IAdSystemNotification>() {
				@Override
				public boolean perform(IAdSystemNotification listener) {
					if (listener == listenerToRemove) {
						return true;
					}
					return false;
				}
			});
		}
	}

	/**
	 * Dispatches over a snapshot taken under the lock, so listener code runs without holding it
	 * and may add or remove listeners without disturbing this iteration. Whatever set ForEach
	 * returns is then removed from the live set.
	 */
	private void ForEachListener(Utils.Action<IAdSystemNotification> action) {
		Set<WeakReference<IAdSystemNotification>> copyListeners;
		synchronized (listeners) {
			copyListeners = new HashSet<>(listeners);
		}
		Set<WeakReference<IAdSystemNotification>> removedListeners = Utils.ForEach(copyListeners, action);
		synchronized (listeners) {
			listeners.removeAll(removedListeners);
		}
	}

	/**
	 * Volatile so that other threads read the latest value without locking.
	 */
	@Nullable private volatile String playerId = null;
	@Nullable private volatile String remotePushNotifToken = null;
	private boolean chinaBuildFlag = false;

	/**
	 * Null when the count is EXECUTE_CALLBACK_NONE, because AddCallback then runs callbacks
	 * immediately and nothing is queued.
	 */
	private final Queue<Runnable> callbacksQueue;
	private final int callbacksCount;

	private final EMarket marketType;

	/**
	 * Zero means callbacks are run as soon as they are added; -1 means ExecuteCallbacks drains the
	 * whole queue each call.
	 */
	public static final int EXECUTE_CALLBACK_NONE = 0;
	public static final int EXECUTE_CALLBACK_ALL = -1;

	/**
	 * The most common AdSystem constructor.
	 *
	 * @param activity Must be the application main activity.
	 * @param market Market the build targets, either AdSystem.EMarket.GOOGLE or AdSystem.EMarket.AMAZON.
	 * @param callbacks Define the number of callbacks AdSystem will execute on ExecuteCallbacks method. Pass AdSystem.EXECUTE_CALLBACK_ALL (-1) to execute all callbacks.
	 */
	public static AdSystem CreateAdSystemInstance(@NonNull final Activity activity, @NonNull final EMarket market, final int callbacks)
	{
		return new AdSystem(activity, null, market, callbacks, false);
	}


	public static AdSystem CreateAdSystemInstance(@NonNull final Activity activity, @NonNull final EMarket market, final int callbacks, boolean skipPrivacyInitialization)
	{
		return new AdSystem(activity, null, market, callbacks, skipPrivacyInitialization);
	}



	/**
	 * AdSystem constructor with custom app consent behavior.
	 *
	 * @param activity Must be the application main activity.
	 * @param privacyDialog Dialog to attach to permission request queue. Can be null.
	 * @param market Market the build targets, either AdSystem.EMarket.GOOGLE or AdSystem.EMarket.AMAZON.
	 * @param callbacks Define the number of callbacks AdSystem will execute on ExecuteCallbacks method. Pass -1 to execute all callbacks.
	 */
	public static AdSystem CreateAdSystemInstance(@NonNull final Activity activity, PermissionRequest.DialogListener privacyDialog, @NonNull final EMarket market, final int callbacks)
	{
		return new AdSystem(activity, privacyDialog, market, callbacks, false);
	}


	/**
	 * @param skipPrivacyInitialization If true, you must call AdSystem.GetInstance().GetPrivacy().Initialize() in order for consent system to work.
	 */
	public static AdSystem CreateAdSystemInstance(@NonNull final Activity activity, PermissionRequest.DialogListener privacyDialog, @NonNull final EMarket market, final int callbacks, boolean skipPrivacyInitialization)
	{
		return new AdSystem(activity, privacyDialog, market, callbacks, skipPrivacyInitialization);
	}


	public static boolean IsCreated()
	{
		return instance != null;
	}


	@NonNull private final Activity activity;

	private Communicator communicator = null;


	/**
	 * The static instance is assigned before providers are registered and privacy is built, so
	 * code reached from those calls that uses GetInstance finds this object.
	 */
	private AdSystem(@NonNull final Activity activity, @Nullable final PermissionRequest.DialogListener privacyDialog, @NonNull final EMarket market, final int callbacks, boolean skipPrivacyInitialization)
	{
		callbacksCount = callbacks;
		this.activity = activity;
		marketType = market;
		callbacksQueue = callbacks != EXECUTE_CALLBACK_NONE ? new LinkedList<Runnable>() : null;

		instance = this;

		Provider.RegisterDefault();

		privacy = new Privacy();

		privacy.SetPermissionDialogListener(privacyDialog);

		if(!skipPrivacyInitialization)
		{
			privacy.Initialize();
		}
	}

	public static void OnCreate(@NonNull Activity activity, Bundle savedInstanceState)
	{
		if (instance != null) {
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification listener) {
					listener.OnCreate();
				}
			});
		}
		// This runs even when no instance exists yet, so a launch deep link still reaches Adjust.
		Intent intent = activity.getIntent();
		if (intent != null) {
			Uri data = intent.getData();
			PassDeepLinkToAdjust(data, activity.getApplicationContext());
		}
	}

	public static void OnStart(@NonNull Activity activity)
	{
		if (instance != null) {
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification listener) {
					listener.OnStart();
				}
			});
		}
	}
	public static void OnResume(@NonNull Activity activity)
	{
		if (instance != null) {
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification listener) {
					listener.OnResume();
				}
			});
		}
	}
	public static void OnStop(@NonNull Activity activity)
	{
		if (instance != null) {
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification listener) {
					listener.OnStop();
				}
			});
		}
	}
	public static void OnPause(@NonNull Activity activity)
	{
		if (instance != null) {
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification listener) {
					listener.OnPause();
				}
			});
		}
	}
	public static void OnDestroy(@NonNull Activity activity)
	{
		if (instance != null) {
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification listener) {
					listener.OnDestroy();
				}
			});
		}
	}

	public static void OnNewIntent(@NonNull Activity activity, Intent intent)
	{
		if (intent != null) {
			Uri data = intent.getData();
			PassDeepLinkToAdjust(data, activity.getApplicationContext());
		}
	}

	public static void OnActivityResult(@NonNull Activity activity, final int requestCode, final int resultCode, final Intent data)
	{
		if (instance != null) {
			instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
				@Override
				public void simplePerform(IAdSystemNotification listener) {
					listener.OnActivityResult(requestCode, resultCode, data);
				}
			});
		}
	}


	public static void OnDeepLinkActivated(@NonNull Activity activity, String link)
	{
		if( activity != null)
		{
			if( link != null)
			{
				Uri data = Uri.parse(link);
				// Unlike the other entry points, this passes the activity itself rather than its
				// application context.
				PassDeepLinkToAdjust(data, activity);
			}
		}

	}

	public void SetBannersLayout(LinearLayout layout)
	{
		bannersLayout = layout;
	}

	public void SetRootView(RelativeLayout root)
	{
		rootView = root;
	}


	/**
	 * After AdSystem.CreateAdSystemInstance(...) was called, you can retrieve AdSystem in your current activity with this method.
	 */
	public static AdSystem GetInstance()
	{
		// Throws JUnit's AssertionError rather than returning null when no instance has been
		// created.
		Assert.assertNotNull("Must initialize AdSystem class in your activity' onCreate method.", instance);
		return instance;
	}

	/**
	 * Executes the queue of callbacks which AdSystem provided on its initialization, up to amount it was provided.
	 *
	 * @return Amount of callbacks executed.
	 */
	public int ExecuteCallbacks()
	{
		if (callbacksCount == EXECUTE_CALLBACK_NONE)
		{
			Log.w("AdSystem", "AdSystem ExecuteCallbacks method used with callbacks count 0.");
			return 0;
		}

		Assert.assertNotNull(callbacksQueue);

		int count = 0;
		synchronized (callbacksQueue) {
			int queueSize = callbacksQueue.size();
			// Worked example: with 5 queued, a count of 3 gives 3, a count of 8 gives 5, and
			// EXECUTE_CALLBACK_ALL gives 5. The number is fixed here, so callbacks queued while
			// these run wait for the next call.
			count = Math.min(queueSize, callbacksCount == EXECUTE_CALLBACK_ALL ? queueSize : callbacksCount);
		}

		int remaining = count;
		while (remaining-- > 0)
		{
			Runnable callback = null;
			synchronized (callbacksQueue) {
				// Each poll takes the lock again, so other threads can enqueue between callbacks.
				callback = callbacksQueue.poll();
			}
			// A throwing callback is logged and the loop goes on, so one failure does not hold
			// back the rest of the batch.
			try
			{
				callback.run();
			}
			catch (Throwable e)
			{
				if (IsInDebugMode())
				{
					Log.e("AdSystem", "Exception while executing callback!");
				}
				e.printStackTrace();
			}
		}

		return count;
	}

	/**
	 * Get currently used adsystem version as string.
	 */
	public String GetVersion()
	{
		return Version.GetVersion();
	}

	/**
	 * Set player ID. Dispatches notification to modules which might be interested.
	 *
	 * @param id Player ID.
	 */
	public void SetPlayerId(final String id)
	{
		Log.d("AdSystem", "SetPlayerId: Updated player ID to \""+id+"\".");
		playerId = id;
		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnPlayerIdSet(id);
			}
		});
	}


	/*Passes the player id to a specific provider*/
	public void SetPlayerIdForProvider(final java.lang.String id, int providerId)
	{
		// The numeric id is turned into the provider enum before it is passed on.
		Parameters.EProviders provider = Parameters.EProviders.fromInt(providerId);

		Provider.SetPlayerIdForProvider( id, provider);
	}
	/**
	 * Set remote push notifications token.
	 *
	 * @param token Token for remote push notifications services.
	 */
	public void SetRemotePushNotificationsToken(final String token)
	{
		remotePushNotifToken = token;
		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			public void simplePerform(IAdSystemNotification listener) {
				listener.OnRemotePushNotificationsTokenSet(token);
			}
		});
	}

	/**
	 * Marks this application as a Chinese build.
	 */
	public void SetChinaBuildFlag()
	{
		chinaBuildFlag = true;
	}


	/**
	 *
	 * @return Has AdSystem treated this application as Chinese build.
	 */
	public boolean IsChinaBuildFlagSet()
	{
		return chinaBuildFlag;
	}

	public String GetPlayerId()
	{
		return playerId;
	}

	public String GetRemotePushNotificationsToken()
	{
		return remotePushNotifToken;
	}

	public void SetCommunicator(final Communicator communicator)
	{
		this.communicator = communicator;
		ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
			@Override
			protected void simplePerform(IAdSystemNotification listener) {
				listener.OnCommunicatorCreated(communicator);
			}
		});
	}

	public Communicator GetCommunicator()
	{
		return this.communicator;
	}

	/**
	 * Convenience method. Returns AdSystemServices's test mode value.
	 */
	public boolean IsTestMode()
	{
		// Reports false until a communicator has been set.
		return communicator != null ? communicator.IsTestMode() : false;
	}


	public Activity GetActivity()
	{
		return activity;
	}

	public LinearLayout GetBannersLayout()
	{
		return bannersLayout;
	}

	public RelativeLayout GetRootView()
	{
		return rootView;
	}

	protected boolean IsInDebugMode()
	{
		// Reads the debuggable flag from the application info, as set by the build.
		return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public void SetPermissionDialogListener(@Nullable final PermissionRequest.DialogListener listener) {
		privacy.SetPermissionDialogListener(listener);
	}


	/**
	 * Returns true only when the callback was queued for a later ExecuteCallbacks call. In
	 * immediate mode the callback runs on the caller's thread, its exceptions are swallowed, and
	 * the result is false.
	 */
	protected boolean AddCallback(Runnable callback)
	{
		if (callbacksCount != EXECUTE_CALLBACK_NONE)
		{
			Assert.assertNotNull(callbacksQueue);
			synchronized (callbacksQueue) {
				return callbacksQueue.offer(callback);
			}
		}

		try
		{
			callback.run();
		}
		catch (Throwable e)
		{
			if (IsInDebugMode())
			{
				Log.e("AdSystem", "Exception while execting callback!");
			}
			e.printStackTrace();
		}

		return false;
	}

	private Privacy privacy = null;

	public Privacy GetPrivacy() {
		return privacy;
	}


	public void InitDelayedProvider(final int providerId)
	{
		final Parameters.EProviders delayedProviderEnum = Parameters.EProviders.fromInt(providerId);
		// Both sides go through fromInt, so providers are matched by enum value; every registered
		// provider with that id gets Init.
		Provider.ForEach(new Utils.SimpleAction<Provider>() {
			@Override
			protected void simplePerform(Provider provider) {
				Parameters.EProviders providerEnum = Parameters.EProviders.fromInt(provider.GetId());

				if(providerEnum == delayedProviderEnum)
				{
					provider.Init();
				}
			}
		});
	}

	public EMarket GetMarketType()
	{
		return this.marketType;
	}


	private static void PassDeepLinkToAdjust(Uri data, Context context)
	{
		Class adjustClass = null;
		try {
			// A failed lookup means the Adjust SDK is absent, and the deep link is then silently
			// ignored.
			adjustClass = Class.forName("com.adjust.sdk.Adjust");
		}
		catch (Exception e) {
		}

		if( adjustClass != null)
		{
			try {
				// Builds an AdjustDeeplink from the URI and calls processDeeplink(deeplink,
				// context) by reflection, so this library compiles without Adjust. Reflection
				// errors are printed and not rethrown.
				Class deeplinkClass = Class.forName("com.adjust.sdk.AdjustDeeplink");
				Constructor constructor = deeplinkClass.getConstructor(Uri.class);
				Object deeplink = constructor.newInstance(data);
				Method method = adjustClass.getMethod("processDeeplink", deeplinkClass, Context.class);
				method.invoke(adjustClass, deeplink, context);
			}
			catch ( Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
