package app.dalranex;

import br.com.belrarix.bombash.LicenseState;
import br.com.belrarix.bombash.MainActivity;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
    public final int action;
    public final String text;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    public MainActivityTask(Object target, String text, Object first, Serializable second, Object third, int i) {
        this.action = i;
        this.target = target;
        this.text = text;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                PanelClient panelClient = (PanelClient) this.target;
                String token = this.text;
                String location = (String) this.first;
                String nick = (String) this.second;
                String room = (String) this.third;
                // Só envia se o token ainda for o atual.
                if (token.equals(panelClient.token)) {
                    try {
                        panelClient.request("app-presence", new JSONObject().put("location", location).put("nick", nick).put("room", room));
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                String script = this.text;
                JSONObject manifest = (JSONObject) this.first;
                Map<String, byte[]> assets = (Map) this.second;
                GameScriptBuilder gameScriptBuilder = (GameScriptBuilder) this.third;
                if (!mainActivity.destroyed) {
                    mainActivity.sessionScript = script;
                    mainActivity.assetManifest = manifest;
                    mainActivity.assetCache = assets;
                    mainActivity.scriptBuilder = gameScriptBuilder;
                    mainActivity.patchedScript = null;
                    mainActivity.patchedHtml = null;
                    if (!LicenseState.isLicenseValid()) {
                        mainActivity.onLicenseExpired();
                        return;
                    } else {
                        mainActivity.errorView.setVisibility(8);
                        mainActivity.webView.loadUrl("https://wv.bombound.com/android");
                        return;
                    }
                }
                return;
        }
    }
}
