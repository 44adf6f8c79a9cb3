// Stand-in for Play Integrity's token provider. Google's servers are not here: the token is an
// unsigned JWT ("alg": "none") whose payload carries the request's nonce, the package name and the
// time, with every verdict UNEVALUATED, so no server that checks it can take it as proof of a
// genuine or licensed install.
package com.google.android.play.core.integrity;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class IntegrityManager {
    private final Context context;

    IntegrityManager(Context context) {
        this.context = context;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        try {
            JSONObject details = new JSONObject()
                    .put("requestPackageName", context.getPackageName())
                    .put("nonce", request.nonce())
                    .put("timestampMillis", System.currentTimeMillis());
            JSONObject payload = new JSONObject()
                    .put("requestDetails", details)
                    .put("appIntegrity", new JSONObject().put("appRecognitionVerdict", "UNEVALUATED"))
                    .put("accountDetails", new JSONObject().put("appLicensingVerdict", "UNEVALUATED"));
            String token = encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
            Log.i("IntegrityManager", "token for nonce " + request.nonce());
            return new Task<>(new IntegrityTokenResponse(token));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
