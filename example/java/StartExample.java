// The start: does the game engine's part and no more. Under Robolectric it starts the player
// activity stand-in and the game's server stand-in, calls the plug-ins the way the engine's
// scripts and native code do, and prints what came back. It asserts nothing.
// Run: mvn -B -q -Pexample test

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.LinearLayout;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Events;
import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.EModule;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.Video;
import com.obvovel.gcs.Utils;
import com.unity3d.player.UnityPlayerActivity;

import engine.ShadowAdSystemNativeVideo;
import engine.ShadowGcsUtils;
import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String KEY = "example-secret";

    @Test
    public void start() throws Exception {
        ShadowGcsUtils.calls.clear();
        ShadowAdSystemNativeVideo.calls.clear();
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        GameServer server = new GameServer(new File("example/resources/example-configuration.json"), KEY, null);

        // The engine's scripts: the ad system, its Communicator and the modules.
        AdSystem adSystem = AdSystem.CreateAdSystemInstance(activity, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_NONE);
        LinearLayout bannersLayout = new LinearLayout(activity);
        activity.setContentView(bannersLayout);
        adSystem.SetBannersLayout(bannersLayout);
        Map<Integer, Object> params = new HashMap<>();
        params.put(EKey.COMMUNICATOR_APP_ID, "game");
        params.put(EKey.COMMUNICATOR_SECRET_KEY, KEY);
        params.put(EKey.ADMOB_FLAGS, EModule.VIDEO | EModule.BANNERS);
        params.put(EKey.ADMOB_BANNERS_AD_UNIT_ID, "ca-app-pub-example/banner");
        params.put(EKey.ADJUST_FLAGS, EModule.EVENTS);
        params.put(EKey.ADJUST_APP_TOKEN, "adjust-app-token");
        Communicator communicator = new Communicator(params, server.url("/adsystem/config"));
        adSystem.SetCommunicator(communicator);
        boolean[] configured = {false};
        communicator.AddListener(new Communicator.ICommunicator() {
            @Override
            public void OnCommunicatorResponseReceived() {
                configured[0] = true;
            }
        }, false);
        Events events = new Events(communicator, params);
        // The engine's native code creates the video listener that forwards to it.
        Constructor<com.obvovel.adsystemnative.Video> nativeVideo = com.obvovel.adsystemnative.Video.class.getDeclaredConstructor(long.class);
        nativeVideo.setAccessible(true);
        Video video = new Video(communicator, nativeVideo.newInstance(42L), params);
        communicator.Refresh();
        await(() -> configured[0]);
        System.out.println("Configuration received; test mode " + communicator.IsTestMode() + "; modules " + communicator.GetModule("Video") + ", " + communicator.GetModule("Events"));

        adSystem.GetPrivacy().RequestGDPRConsentPopup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Consent status " + adSystem.GetPrivacy().GetGDPRConsentStatus() + "; can request ads " + adSystem.GetPrivacy().CanRequestAds());

        Banners banners = new Banners(communicator, new Banners.IBanners() {
            public void OnBannersOpen(EProviders provider) { System.out.println("Banner open: " + provider); }
            public void OnBannersClose(EProviders provider) { System.out.println("Banner closed: " + provider); }
            public void OnBannersLoaded(EProviders provider) { System.out.println("Banner loaded: " + provider); }
            public void OnBannersLoadFailed(EProviders provider) { System.out.println("Banner failed: " + provider); }
        }, params);
        banners.Show();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Banners allowed to show: " + banners.AllowedToShow());

        adSystem.SetPlayerId("player-1");
        video.Load("rewarded");
        await(() -> video.IsAvailable("rewarded"));
        System.out.println("Rewarded video available: " + video.GetRewardAmount("rewarded") + " " + video.GetRewardCurrency("rewarded"));
        video.Show("rewarded");
        await(() -> ShadowAdSystemNativeVideo.calls.stream().anyMatch(call -> call.get(0).equals("nativeOnVideoClose")));
        System.out.println("Native video calls:");
        ShadowAdSystemNativeVideo.calls.forEach(call -> System.out.println("  " + call));

        // The engine's player activity starts the game-client services.
        Utils.OnCreate(activity);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Device " + Utils.GetDeviceModel() + ", Android " + Utils.GetDeviceOSVersion() + ", language " + Utils.GetDeviceLanguage()
                + ", app " + Utils.GetPackageName() + " " + Utils.GetVersion() + " (" + Utils.GetBuild() + ")");
        Utils.ScheduleLocalNotification("Your patients are waiting!", 60);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("Notification shown: " + shadowOf(notification).getContentText());
        Utils.CheckPushNotificationActions();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Native gcs calls:");
        ShadowGcsUtils.calls.forEach(call -> System.out.println("  " + call));

        Utils.OnDestroy();
        server.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
