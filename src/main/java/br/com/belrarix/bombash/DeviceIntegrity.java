package br.com.belrarix.bombash;

import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;

import app.dalranex.SecurityUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache de integridade com TTL de 60s.
 */
public abstract class DeviceIntegrity {

    private static final long TTL_MS = 60_000L;

    /** JSON em cache. Null antes da primeira chamada. */
    public static String cachedJson = null;
    /** elapsedRealtime da última coleta. */
    public static long cacheTime = 0L;

    public static int cachedMode = -2; // força miss na primeira chamada

    /**
     * Retorna o JSON de integridade, usando cache local se TTL válido.
     */
    public static synchronized JSONObject getStatusJson() throws JSONException {
        long now = SystemClock.elapsedRealtime();
        int mode = NativeAim.initialized ? 1 : 0;

        if (cachedJson != null && (now - cacheTime) < TTL_MS && cachedMode == mode) {
            return new JSONObject(cachedJson);
        }

        int nativeFlags = NativeAim.getState();

        boolean rootDetected = false;
        String[] suPaths = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/app/Superuser.apk"
        };
        // Binários su conhecidos; acesso negado é registrado à parte.
        boolean securityErr = false;
        for (String suPath : suPaths) {
            try {
                if (new File(suPath).exists()) { rootDetected = true; }
            } catch (SecurityException ignored) { securityErr = true; }
        }

        boolean debugDetected = Debug.isDebuggerConnected()
            || Debug.waitingForDebugger();

        final String ft = Build.TAGS;
        final String fp = Build.FINGERPRINT;
        final String fm = Build.MODEL;
        final String hw = Build.HARDWARE;

        int flags = SecurityUtils.collectTamperFlags(
            rootDetected, debugDetected, ft, fp, fm, hw, nativeFlags);
        // 0x40: o sistema negou a verificação de algum binário su.
        if (securityErr) flags |= 0x40;

        JSONObject result = new JSONObject()
            .put("schema", 1)
            .put("flags", flags)
            .put("mode", "observe")
            .put("native_available", mode == 1)
            .put("summary", SecurityUtils.describeFlags(flags));

        cacheTime = now;
        cachedMode = mode;
        cachedJson = result.toString();
        return result;
    }
}
