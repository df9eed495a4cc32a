package br.com.belrarix.bombash;

import android.os.SystemClock;

import app.dalranex.ProtectedAssets;

import java.util.Arrays;

import org.json.JSONObject;

public abstract class LicenseState {
    public static volatile long sessionExpiry;
    public static volatile long licenseExpiry;

    public static synchronized void applyLicense(JSONObject response) {
        licenseExpiry = 0;
        JSONObject license = response.optJSONObject("license");
        String status = license == null ? "" : license.optString("status");
        if (response.optBoolean("allowed") && "active".equals(status)) {
            licenseExpiry = SystemClock.elapsedRealtime()
                    + Math.min(3600, Math.max(0, response.optInt("valid_for_seconds"))) * 1000L;
        }
    }

    public static boolean isLicenseValid() {
        long now = SystemClock.elapsedRealtime();
        return licenseExpiry > now && sessionExpiry > now;
    }

    public static void clearLicense() {
        licenseExpiry = 0;
        sessionExpiry = 0;
        // Wipe the asset key and mark the assets as no longer loaded
        synchronized (ProtectedAssets.class) {
            byte[] key = ProtectedAssets.assetKey;
            if (key != null) Arrays.fill(key, (byte) 0);
            ProtectedAssets.assetKey = null;
            ProtectedAssets.assetsLoaded = false;
        }
        NativeAim.releaseResources();
    }
}
