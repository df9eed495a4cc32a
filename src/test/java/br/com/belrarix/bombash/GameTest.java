package br.com.belrarix.bombash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dalranex.AssetPrefetchTask;
import app.dalranex.GameScriptBuilder;
import app.dalranex.JsBridge;
import app.dalranex.MainActivityTask;
import app.dalranex.RepeatingTask;
import app.dalranex.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.GameHosts;
import stubs.HostPieces;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /** An entry script with each piece that GameScriptBuilder looks for, once. */
    static final String ENTRY = "function tr({x0:a,y0:b,angDeg:c,v0:d,weight:w}){return 0}function fo(e){return Math.floor(234*pw(e)/100)}"
            + "function mz(e,t,n,a=0,o=\"default\"){const s=fl(o)?n===\"left\"?\"right\":\"left\":n;return s}function ve(e,t){if(e._gb){const a=gb(e._gb,t);return{vx:a.vx,vy:a.vy}}}"
            + "async function ml(e){if(mm.has(e))return mm.get(e);const[{loadMobileModule:t},{JS_MAP:n}]=[]}function mh(e){return!!MB[e]}function mg(e){return MB[e]??null}"
            + "function cr(e){return(CM==null?void 0:CM.get(e))??null}function cl(){return CP??lc()}async function lc2({bust:e}){try{const{mobiles:t}=await api.mobiles.list(e)}catch(x){}}"
            + "gg.onFire=(a,b)=>{const k={1:\"standard\",2:\"heavy\",3:\"nuke\"}};function ac(){return AC}let ZZ=null;function zz(){return ZZ}function sa(e){if(AC=e,e){e.levelCode=1}}"
            + "function sp(e){PR=e,bus&&bus.emit(\"presence:update\",e)}class Shell{constructor(){}precomputeTrajectory(x){}}" + " ".repeat(10_000);
    static final String PAGE = "<html><head></head><body><script type=\"module\" src=\"/assets/index-t1.js\"></script></body></html>";
    Env env;

    @Before public void setUp() throws Exception { env = Env.start().signIn(true, false); }

    MainActivity startGame() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Env.waitFor(() -> activity.errorView.getVisibility() == View.VISIBLE);
        return activity;
    }

    static void allowFor(long millis) {
        LicenseState.licenseExpiry = SystemClock.elapsedRealtime() + millis;
        LicenseState.sessionExpiry = SystemClock.elapsedRealtime() + millis;
    }

    static String read(WebResourceResponse response) throws Exception { return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8); }

    @Test public void gameScreenStartEndsOnItsErrorWhenTheLicenceIsRefused() throws Exception {
        MainActivity activity = startGame();
        assertEquals("Não foi possível iniciar. Tente novamente mais tarde.", activity.messageView.getText().toString());
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(LicenseState.isLicenseValid());
    }

    @Test public void behindTheLicenceFilesAreCheckedPatchedAndServed() throws Exception {
        MainActivity activity = startGame();
        allowFor(600_000);
        GameHosts.files.put("/android", PAGE.getBytes(StandardCharsets.UTF_8));
        GameHosts.files.put("/assets/index-t1.js", ENTRY.getBytes(StandardCharsets.UTF_8));
        JSONObject manifest = new JSONObject().put("files", new JSONObject()
                .put("/android", SecurityUtils.sha256Hex(new ByteArrayInputStream(PAGE.getBytes(StandardCharsets.UTF_8))))
                .put("/assets/index-t1.js", SecurityUtils.sha256Hex(new ByteArrayInputStream(ENTRY.getBytes(StandardCharsets.UTF_8)))));
        ConcurrentHashMap<String, byte[]> verified = new ConcurrentHashMap<>();
        for (String path : new String[] {"/android", "/assets/index-t1.js"}) new AssetPrefetchTask(path, manifest, new AtomicLong(), verified).run();
        GameHosts.files.put("/assets/index-t1.js", (ENTRY + "//changed").getBytes(StandardCharsets.UTF_8));
        ConcurrentHashMap<String, byte[]> refused = new ConcurrentHashMap<>();
        try { new AssetPrefetchTask("/assets/index-t1.js", manifest, new AtomicLong(), refused).run(); fail(); }
        catch (RuntimeException expected) { assertTrue(expected.getCause() instanceof SecurityException); }
        assertTrue(refused.isEmpty());

        new MainActivityTask(activity, "/*session*/", manifest, verified, new GameScriptBuilder("/assets/index-t1.js", ENTRY, false), 1).run();
        WebView web = activity.webView;
        assertEquals("https://wv.bombound.com/android", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(read(client.shouldInterceptRequest(web, HostPieces.request("https://wv.bombound.com/android"))).startsWith("<html><head><script>window.__bbBooted=true;"));
        String script = read(client.shouldInterceptRequest(web, HostPieces.request("https://wv.bombound.com/assets/index-t1.js")));
        assertTrue(script.contains(";globalThis.r291bdbd35d5ba6f6956f2350={getPresence:()=>PR,getGame:()=>gg,getAccount:ac,loadMobile:name=>mh(name)?Promise.resolve(mg(name)):ml(name),config:cr,"));
        assertTrue(script.endsWith("loadShell:()=>Promise.resolve({S:Shell}),selfTest:false};\n/*session*/"));
        assertTrue(activity.patched);

        verified.put("/android", "<html><head>changed".getBytes(StandardCharsets.UTF_8));
        assertNull(client.shouldInterceptRequest(web, HostPieces.request("https://wv.bombound.com/android")));
        assertNull(client.shouldInterceptRequest(web, HostPieces.request("https://cdn.example/assets/index-t1.js")));
        assertNull(client.shouldInterceptRequest(web, HostPieces.request("https://wv.bombound.com/assets/image.png")));
        assertFalse(client.shouldOverrideUrlLoading(web, HostPieces.request("https://wv.bombound.com/android")));
        assertTrue(client.shouldOverrideUrlLoading(web, HostPieces.request("https://wv.bombound.com/other")));
        assertTrue(client.shouldOverrideUrlLoading(web, HostPieces.request("intent://x")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, HostPieces.request("https://news.example/")));
        assertEquals(Uri.parse("https://news.example/"), shadowOf(activity).getNextStartedActivity().getData());
        LicenseState.licenseExpiry = 0;
        assertNull(client.shouldInterceptRequest(web, HostPieces.request("https://wv.bombound.com/assets/index-t1.js")));
    }

    @Test public void anExpiredLicenceStopsTheStartedGame() throws Exception {
        MainActivity activity = startGame();
        allowFor(600_000);
        NativeAim.initialize(activity);
        LicenseState.licenseExpiry = SystemClock.elapsedRealtime() - 1;
        assertFalse(LicenseState.isLicenseValid());
        activity.webView.loadUrl("https://wv.bombound.com/android");
        new RepeatingTask(activity, 2).run();
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(NativeAim.initialized);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test public void thePanelRecheckStopsTheGameAndPresenceGoesOut() throws Exception {
        MainActivity activity = startGame();
        allowFor(600_000);
        SystemClock.sleep(2000);
        new RepeatingTask(activity, 0).run();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"nick\\\":\\\"ana\\\",\\\"room\\\":\\\"12\\\"}\"");
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        Env.waitFor(() -> env.panel.presence.stream().anyMatch(item -> item.toString().equals("{\"location\":\"game\",\"nick\":\"ana\",\"room\":\"12\",\"mode\":\"app\"}")));
        new RepeatingTask(activity, 1).run();
        assertTrue(activity.checkRunning);
        Env.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(activity.checkRunning);
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test public void pageBridgesConsoleErrorsAndFileChooser() throws Exception {
        MainActivity activity = startGame();
        ShadowWebView web = shadowOf(activity.webView);
        JsBridge bridge = (JsBridge) web.getJavascriptInterface("WebToNativeInterface");
        bridge.getDeviceInfo();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("{type:'deviceInfo',appVersion:'0.9.38',model:'"));
        bridge.inAppPurchase("gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("type:'inAppPurchase',isSuccess:false"));
        bridge.getAllPurchases("true");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.getLastEvaluatedJavascript().contains("type:'purchaseList',isSuccess:true,purchaseData:[]"));

        DalraNex game = (DalraNex) web.getJavascriptInterface("DalraNex");
        String report = "{\"type\":\"selftest-error\",\"message\":\"mira falhou\"}";
        game.report(report);
        assertEquals(report, new String(activity.openFileInput("bridge-status.json").readAllBytes(), StandardCharsets.UTF_8));
        try { game.r0e5cd6c39436dde099a591cc("t"); fail(); } catch (SecurityException expected) { assertEquals("Módulo de cálculo indisponível.", expected.getMessage()); }

        WebChromeClient chrome = web.getWebChromeClient();
        chrome.onConsoleMessage(new ConsoleMessage("Uncaught boom", "https://wv.bombound.com/a.js", 7, ConsoleMessage.MessageLevel.ERROR));
        Env.waitFor(() -> env.panel.diagnostics.stream().anyMatch(item -> item.optString("message").equals("mira falhou")));
        Env.waitFor(() -> env.panel.diagnostics.stream().anyMatch(item -> item.optString("stack").equals("https://wv.bombound.com/a.js:7")));

        // A second chooser answers the pending one with null before it replaces it.
        Uri[][] picked = {new Uri[0]};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        assertTrue(chrome.onShowFileChooser(activity.webView, (ValueCallback<Uri[]>) value -> picked[0] = value, params));
        assertTrue(chrome.onShowFileChooser(activity.webView, (ValueCallback<Uri[]>) value -> { }, params));
        assertNull(picked[0]);
        assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
