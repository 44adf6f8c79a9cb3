// Stand-in for the game engine's native side of com.obvovel.gcs.Utils: a Robolectric shadow whose
// methods take the place of Utils' native methods. Each call is recorded with its arguments, in
// order, in calls (clear it at the start of each test) and logged; then onCall, when a test has set
// it, does what the engine would do in that call, on the caller's thread.
package engine;

import android.app.Activity;
import android.util.Log;

import com.obvovel.gcs.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@Implements(value = Utils.class, isInAndroidSdk = false)
public class ShadowGcsUtils {
    /** One native call: the method's name and its arguments. */
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                text.append(i > 0 ? ", " : "")
                        .append(arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.UTF_8) : String.valueOf(arg));
            }
            return text.append(')').toString();
        }
    }

    /** Every native call, in the order made, from any thread. */
    public static final List<Call> calls = new CopyOnWriteArrayList<>();

    /** What the engine does in a native call, after it is recorded; null for nothing. */
    public static volatile Consumer<Call> onCall;

    /** The recorded calls of one native method, in order. */
    public static List<Call> calls(String name) {
        List<Call> named = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name))
                named.add(call);
        return named;
    }

    private static void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        Log.i("GcsNative", call.toString());
        Consumer<Call> engine = onCall;
        if (engine != null)
            engine.accept(call);
    }

    @Implementation
    protected static void Init(Activity activity) {
        record("Init", activity);
    }

    @Implementation
    protected static void OnRegisterProgress(long listener, int id, long current, long total) {
        record("OnRegisterProgress", listener, id, current, total);
    }

    @Implementation
    protected static void OnFinish(long listener, int id) {
        record("OnFinish", listener, id);
    }

    @Implementation
    protected static void OnFail(long listener, int id, int code) {
        record("OnFail", listener, id, code);
    }

    @Implementation
    protected static void OnPushNotificationAction(byte[] payload, String action, boolean isLocal, long timestamp) {
        record("OnPushNotificationAction", Arrays.copyOf(payload, payload.length), action, isLocal, timestamp);
    }

    @Implementation
    protected static void OnRunnable() {
        record("OnRunnable");
    }

    @Implementation
    protected static void OnCalculatedHash(int id, String hash) {
        record("OnCalculatedHash", id, hash);
    }

    @Implementation
    protected static void SetRemoteNotificationToken(String token) {
        record("SetRemoteNotificationToken", token);
    }

    @Implementation
    protected static void OnInternetConnected() {
        record("OnInternetConnected");
    }

    @Implementation
    protected static void OnInternetDisconnected() {
        record("OnInternetDisconnected");
    }

    @Implementation
    protected static void OnInternetConnectionCheck(boolean status) {
        record("OnInternetConnectionCheck", status);
    }

    @Implementation
    protected static void CheckDeepLinkUrl(String url) {
        record("CheckDeepLinkUrl", url);
    }

    @Implementation
    protected static void OnAdjustDataReceived() {
        record("OnAdjustDataReceived");
    }

    @Implementation
    protected static void OnGooglePlayIntegrityToken(String jwt) {
        record("OnGooglePlayIntegrityToken", jwt);
    }
}
