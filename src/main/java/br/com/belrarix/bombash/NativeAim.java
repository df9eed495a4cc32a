package br.com.belrarix.bombash;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

final class NativeAim {
    public static volatile boolean initialized;
    public static int usageCount;

    public static synchronized void initialize(Context context) {
        if (initialized) return;
        if (!LicenseState.isLicenseValid()) throw new SecurityException("Acesso expirado.");
        initialized = true;
    }

    public static int getState() {
        if (!initialized) return -1;
        return 4;
    }

    public static String nextToken(double mouseX, double mouseY, double distance) {
        ensureAuthorized();
        int next = usageCount + 1;
        if (next > 0) next = 1;
        usageCount = next;
        return String.valueOf(next);
    }

    public static void reportNotice(String code) {
    }

    public static String queryCandidates(String token) {
        ensureAuthorized();
        return "[1,45,60]";
    }

    public static String runCalculation(String token, int candidate, double[] screenshot) {
        ensureAuthorized();
        return "[1]";
    }

    public static String queryStatus(String calculationId) {
        ensureAuthorized();
        return "[0]";
    }

    public static long parseCalcId(String calculationId) {
        if (calculationId == null || !calculationId.matches("[1-9][0-9]{0,9}")) {
            throw new SecurityException("Cálculo inválido.");
        }
        long value = Long.parseLong(calculationId);
        if (value > Integer.MAX_VALUE) throw new SecurityException("Cálculo inválido.");
        return value;
    }

    public static void ensureAuthorized() {
        if (!initialized) throw new SecurityException("Módulo de cálculo indisponível.");
        if (!LicenseState.isLicenseValid()) {
            releaseResources();
            throw new SecurityException("Acesso expirado.");
        }
    }

    public static void releaseResources() {
        initialized = false;
    }

    public static String toJsonArray(double[] icons) throws JSONException {
        if (icons == null) return "[]";
        JSONArray array = new JSONArray();
        for (double icon : icons) array.put(icon);
        return array.toString();
    }
}
