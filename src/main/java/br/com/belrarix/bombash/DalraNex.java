package br.com.belrarix.bombash;

import android.content.Context;
import android.util.Log;

import app.dalranex.PanelClient;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Ponte JavaScript exposta à página do jogo. */
public final class DalraNex {
    public final MainActivity activity;
    public DalraNex(MainActivity act) { this.activity = act; }

    @android.webkit.JavascriptInterface
    public final String r0ad12948fe8d0b1f7c5fff76(String id, int rev, double[] values) {
        return NativeAim.runCalculation(id, rev, values);
    }

    @android.webkit.JavascriptInterface
    public final String rebd5bfa343b28b6b6d9c15f6(double fps, double cpuCores, double ramGb) {
        return NativeAim.nextToken(fps, cpuCores, ramGb);
    }

    @android.webkit.JavascriptInterface
    public final void report(String js) {
        if (js == null || js.length() > 300_000) return;
        Context ctx = activity;
        try {
            JSONObject r = new JSONObject(js);
            boolean fail = r.optString("type").contains("error") || !r.optBoolean("passed", true);
            // Apenas falhas viram diagnóstico.
            if (fail) {
                PanelClient.getInstance(ctx).recordDiagnostic(
                    r.optString("message", r.optString("error", "Falha de integração")), "", "game-bridge", false);
            }
        } catch (Exception ignored) {
            // JSON inválido ou falha ao registrar: nada é salvo.
            return;
        }
        boolean catalogReport = js.contains("catalog-selftest");
        String file = catalogReport ? "catalog-selftest.json" : "bridge-status.json";
        try (FileOutputStream out = ctx.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(js.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            Log.w("BelraRixBomBash", "Diagnostic could not be saved");
        }
    }

    @android.webkit.JavascriptInterface
    public final void r24256e95a7c857c3ece64850(String s) { NativeAim.reportNotice(s); }

    @android.webkit.JavascriptInterface
    public final void updateGame() {
        // Ignorado para não abrir uma segunda sessão do jogo.
        Log.i("BelraRixBomBash", "updateGame ignored (anti-double-session)");
    }
    @android.webkit.JavascriptInterface
    public final String r0e5cd6c39436dde099a591cc(String js) { return NativeAim.queryCandidates(js); }
    @android.webkit.JavascriptInterface
    public final String r1ed07a37b2b101eda800c330(String s) { return NativeAim.queryStatus(s); }
}
