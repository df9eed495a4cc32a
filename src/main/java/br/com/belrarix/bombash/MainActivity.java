package br.com.belrarix.bombash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dalranex.DialogClickListener;
import app.dalranex.GameChromeClient;
import app.dalranex.GameScriptBuilder;
import app.dalranex.GameWebViewClient;
import app.dalranex.JsBridge;
import app.dalranex.MainButtonListener;
import app.dalranex.PanelClient;
import app.dalranex.RepeatingTask;
import app.dalranex.SecurityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Tela do jogo: o WebView em https://wv.bombound.com/android com os arquivos aprovados. */
public final class MainActivity extends Activity {
    public boolean destroyed;
    public boolean active;
    public boolean loaded;
    public boolean ready;
    public final List pending = new ArrayList();
    public boolean checkRunning;
    public boolean patched;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public TextView loadingView;
    public LinearLayout errorView;
    public TextView messageView;
    public ValueCallback filePathCallback;
    public Map assetCache;
    public JSONObject assetManifest;
    public String sessionScript;
    public GameScriptBuilder scriptBuilder;
    public byte[] patchedScript;
    public byte[] patchedHtml;
    public boolean scriptOptions;

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this);
        webView = new WebView(this); root.addView(webView);
        loadingView = new TextView(this); loadingView.setText("Carregando…"); loadingView.setTextColor(Color.WHITE); loadingView.setGravity(Gravity.CENTER); loadingView.setBackgroundColor(Color.rgb(16, 23, 34)); root.addView(loadingView);
        errorView = new LinearLayout(this); errorView.setOrientation(LinearLayout.VERTICAL); errorView.setGravity(Gravity.CENTER); errorView.setPadding(28, 24, 28, 24); errorView.setBackgroundColor(Color.rgb(16, 23, 34)); errorView.setVisibility(View.GONE); root.addView(errorView);
        messageView = new TextView(this); messageView.setTextColor(Color.WHITE); messageView.setTextSize(18); errorView.addView(messageView);
        Button retry = new Button(this); retry.setText("Tentar novamente"); retry.setOnClickListener(new MainButtonListener(this, 0)); errorView.addView(retry);
        setContentView(root);
        SecurityUtils.configureWebView(webView);
        webView.setWebViewClient(new GameWebViewClient(this, 1));
        webView.setWebChromeClient(new GameChromeClient(this));
        webView.addJavascriptInterface(new JsBridge(this), "WebToNativeInterface");
        webView.addJavascriptInterface(new DalraNex(this), "DalraNex");
        PanelClient.getInstance(this).executor.execute(new GameStartTask(this));
    }

    @Override public final void onResume() {
        super.onResume();
        active = true;
        handler.postDelayed(new RepeatingTask(this, 0), 20000L);
        handler.postDelayed(new RepeatingTask(this, 1), 10000L);
        handler.postDelayed(new RepeatingTask(this, 2), 2000L);
    }

    @Override public final void onPause() { active = false; handler.removeCallbacksAndMessages(null); super.onPause(); }

    @Override public final void onDestroy() { destroyed = true; handler.removeCallbacksAndMessages(null); webView.destroy(); super.onDestroy(); }

    @Override public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 9001 && filePathCallback != null) { filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); filePathCallback = null; }
    }

    public final void handleButtonClick() {
        errorView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        PanelClient.getInstance(this).executor.execute(new GameStartTask(this));
    }

    public final void handleInvalidLicense() { onLicenseExpired(); }

    public final void onLicenseExpired() {
        webView.stopLoading();
        webView.loadUrl("about:blank");
        LicenseState.clearLicense();
        new AlertDialog.Builder(this).setTitle("Acesso expirado").setMessage("Seu acesso ao jogo expirou. Renove no painel para jogar novamente.")
                .setCancelable(false).setPositiveButton("OK", new DialogClickListener(this, 0)).show();
    }

    public final void onLoadFailed() { showError("Não foi possível carregar o jogo. Tente novamente."); }

    public final void showOffline() { showError("Sem conexão com a internet. Confira a rede e tente novamente."); }

    private void showError(String message) {
        messageView.setText(message);
        loadingView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /** Baixa um arquivo do jogo sem seguir redirecionamentos; qualquer resposta diferente de 200 falha. */
    public static byte[] fetchAsset(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://wv.bombound.com" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Arquivo do jogo indisponível (" + connection.getResponseCode() + ").");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream content = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                for (int count; (count = input.read(chunk)) != -1;) {
                    if (content.size() + count > 16_000_000) throw new IOException("Arquivo acima do limite.");
                    content.write(chunk, 0, count);
                }
                return content.toByteArray();
            }
        } finally { connection.disconnect(); }
    }
}
