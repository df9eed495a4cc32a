package app.dalranex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import br.com.belrarix.bombash.LicenseState;
import br.com.belrarix.bombash.MainActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public final class GameWebViewClient extends WebViewClient {
    public final int mode;
    public final Activity activity;

    public GameWebViewClient(Activity act, int i) {
        this.mode = i;
        this.activity = act;
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView view, String url, Bitmap bitmap) {
        switch (this.mode) {
            case 1:
                super.onPageStarted(view, url, bitmap);
                return;
            default:
                super.onPageStarted(view, url, bitmap);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView view, String url) {
        switch (this.mode) {
            case 1:
                if (!"about:blank".equals(url)) {
                    MainActivity mainActivity = (MainActivity) this.activity;
                    mainActivity.errorView.setVisibility(8);
                    if ("wv.bombound.com".equals(Uri.parse(url).getHost())) {
                        Log.i("BelraRixBomBash", "BELRARIX_PAGE_LOADED patched=" + mainActivity.patched);
                        if (!mainActivity.patched) {
                            Log.i("BelraRixBomBash", "BELRARIX_UPDATE A integração não carregou. Saia e abra o jogo novamente.");
                            Toast.makeText(mainActivity, "A integração não carregou. Saia e abra o jogo novamente.", 1).show();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                super.onPageFinished(view, url);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        switch (this.mode) {
            case 0:
                Uri url = req.getUrl();
                if ("https".equals(url.getScheme()) && "app.belrarix.local".equals(url.getHost())) {
                    String path = url.getPath();
                    String substring = "/".equals(path) ? "index.html" : path.substring(1);
                    if (substring.matches("(?:index\\.html|account\\.css|account\\.js|scene\\.svg)")) {
                        try {
                            return new WebResourceResponse(substring.endsWith(".html") ? "text/html" : substring.endsWith(".css") ? "text/css" : substring.endsWith(".svg") ? "image/svg+xml" : "text/javascript", "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), this.activity.getAssets().open("account/" + substring));
                        } catch (Exception e) {
                            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                        }
                    } else {
                        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                    }
                } else {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                }
            default:
                Uri url1 = req.getUrl();
                if (!"https".equals(url1.getScheme()) || !"wv.bombound.com".equals(url1.getHost())) {
                    return null;
                }
                String path1 = url1.getPath();
                if (!"/android".equals(path1) && (!path1.startsWith("/assets/") || !path1.matches(".*\\.(?:js|css|wasm)$"))) {
                    return null;
                }
                try {
                    if (!LicenseState.isLicenseValid()) throw new IllegalStateException("Verificação vencida.");
                    MainActivity mainActivity = (MainActivity) this.activity;
                    byte[] bytes = (byte[]) mainActivity.assetCache.get(path1);
                    if (bytes != null) {
                        SecurityUtils.recordAssetHash(path1, bytes, mainActivity.assetManifest);
                        GameScriptBuilder gameScriptBuilder = mainActivity.scriptBuilder;
                        if (gameScriptBuilder != null && gameScriptBuilder.assetPath.equals(path1)) {
                            byte[] script = mainActivity.patchedScript;
                            if (script == null) {
                                script = (gameScriptBuilder.pageHtml + gameScriptBuilder.injectedScript + mainActivity.sessionScript).getBytes(StandardCharsets.UTF_8);
                                mainActivity.patchedScript = script;
                            }
                            bytes = script;
                            mainActivity.patched = true;
                        }
                        if (path1.equals("/android")) {
                            String bootScript = "<head><script>window.__bbBooted=true;window.__bbBustReload=function(){return false;}</script>";
                            byte[] cachedHtml = mainActivity.patchedHtml;
                            if (cachedHtml != null) {
                                bytes = cachedHtml;
                            } else {
                                bytes = new String(bytes, StandardCharsets.UTF_8).replace("<head>", bootScript).getBytes(StandardCharsets.UTF_8);
                                mainActivity.patchedHtml = bytes;
                            }
                        }
                        Map singletonMap = Collections.singletonMap("Cache-Control", "no-store");
                        return new WebResourceResponse(path1.endsWith(".css") ? "text/css" : path1.endsWith(".wasm") ? "application/wasm" : path1.equals("/android") ? "text/html" : "text/javascript", "UTF-8", 200, "OK", singletonMap, new ByteArrayInputStream(bytes));
                    }
                    return null;
                } catch (Exception ignored) {
                    Log.w("BelraRixBomBash", "Asset intercept soft-fail (network fallback)");
                    return null;
                }
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
        switch (this.mode) {
            case 1:
                if (req.isForMainFrame()) {
                    MainActivity mainActivity = (MainActivity) this.activity;
                    mainActivity.messageView.setText("Não foi possível conectar ao jogo. Confira a internet e tente novamente.");
                    mainActivity.errorView.setVisibility(0);
                    PanelClient.getInstance(mainActivity).recordDiagnostic(error.getDescription().toString(), "", "game-network", false);
                    return;
                }
                return;
            default:
                super.onReceivedError(view, req, error);
                return;
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        switch (this.mode) {
            case 0:
                return true;
            default:
                Uri url = req.getUrl();
                if ("https".equals(url.getScheme()) && "wv.bombound.com".equals(url.getHost())) {
                    return !"/android".equals(url.getPath());
                }
                if (!"https".equals(url.getScheme()) && !"http".equals(url.getScheme())) {
                    return true;
                }
                try {
                    ((MainActivity) this.activity).startActivity(new Intent("android.intent.action.VIEW", url));
                } catch (Exception e) {
                    Log.w("BelraRixBomBash", "External link unavailable");
                }
                return true;
        }
    }
}
