package br.com.belrarix.bombash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.dalranex.AccountBridge;
import app.dalranex.GameWebViewClient;
import app.dalranex.PanelClient;
import app.dalranex.ProtectedAssetException;
import app.dalranex.RepeatingTask;
import app.dalranex.SecurityUtils;
import app.dalranex.ServerInfo;
import app.dalranex.UiTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Portal da conta: a página de assets/account servida em https://app.belrarix.local/. */
public final class AccountActivity extends Activity {
    public boolean destroyed;
    public boolean visible;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public PanelClient panel;
    public List servers = new ArrayList();
    public ServerInfo selectedServer;

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        panel = PanelClient.getInstance(this);
        webView = new WebView(this);
        SecurityUtils.configureWebView(webView);
        webView.setWebViewClient(new GameWebViewClient(this, 0));
        webView.addJavascriptInterface(new AccountBridge(this), "BelraRixAccount");
        setContentView(webView);
        webView.loadUrl("https://app.belrarix.local/");
    }

    @Override public final void onResume() { super.onResume(); visible = true; handler.post(new RepeatingTask(this, 3)); }

    @Override public final void onPause() { visible = false; handler.removeCallbacksAndMessages(null); super.onPause(); }

    @Override public final void onDestroy() { destroyed = true; handler.removeCallbacksAndMessages(null); webView.destroy(); super.onDestroy(); }

    @Override public final void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == 420 && result == RESULT_OK) startVpn(); }

    public final void startVpn() {
        if (selectedServer == null) return;
        startForegroundService(new Intent(this, BelraRixVpnService.class).putExtra("profile", selectedServer.config).putExtra("server", selectedServer.label + " · " + selectedServer.ip));
    }

    public static JSONObject getVpnStatus(AccountActivity activity) throws JSONException {
        JSONArray lines = new JSONArray();
        synchronized (BelraRixVpnService.state) { for (String line : BelraRixVpnService.state.log) lines.put(line); }
        ServerInfo server = activity.selectedServer;
        return new JSONObject().put("running", BelraRixVpnService.running).put("status", BelraRixVpnService.status)
                .put("server", server == null ? "" : server.label + " · " + server.ip).put("log", lines);
    }

    /** Entrega à página o resultado da requisição id: belrarixReceive(id, resultado, erro, código). */
    public static void deliverResult(AccountActivity activity, String id, Object result, Exception error) {
        String value = result instanceof String ? JSONObject.quote((String) result) : String.valueOf(result);
        String message = error == null ? "null" : JSONObject.quote(error.getMessage() == null ? "Não foi possível concluir." : error.getMessage());
        int code = error instanceof ProtectedAssetException protectedError ? protectedError.code : 0;
        activity.runOnUiThread(new UiTask(activity, "window.belrarixReceive(" + id + "," + value + "," + message + "," + code + ")", 0));
    }
}
