package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;

import app.dalranex.AccountBridge;

import br.com.belrarix.bombash.AccountActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part that Robolectric lacks, supplied as a device would: the AndroidKeyStore
 * provider, ANDROID_ID, a readable app APK, a WebView provider package with one signer and an APK
 * file, VPN consent, starting the services that Robolectric only records, and the page's side of the portal
 * bridge (a request, then the script that reaches the page).
 */
public final class HostPieces {
    private static int nextId;

    public static void prepare(Application app) throws Exception {
        KeyStoreProvider.install();
        // A device has been up for a while; Robolectric's clock starts near zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4f60");
        File apk = new File(app.getCacheDir(), "base.apk");
        Files.write(apk.toPath(), "app package".getBytes());
        app.getApplicationInfo().sourceDir = apk.getPath();
        File providerApk = new File(app.getCacheDir(), "webview.apk");
        Files.write(providerApk.toPath(), "webview package".getBytes());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "135.0.0";
        webView.setLongVersionCode(135);
        webView.applicationInfo = new ApplicationInfo();
        webView.applicationInfo.packageName = webView.packageName;
        webView.applicationInfo.sourceDir = providerApk.getPath();
        webView.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        webView.signingInfo = new SigningInfo();
        shadowOf(webView.signingInfo).setSignatures(webView.signatures);
        shadowOf(app.getPackageManager()).installPackage(webView);
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Answers a pending consent screen (VPN consent) as the user would, with RESULT_OK. */
    public static void consent(Activity activity) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null) shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    /** Creates and starts each service that the app asked for, as the system would. */
    public static void startServices(Application app) throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands one request to AccountBridge as the page does and returns the script that answers it. */
    public static String call(AccountActivity activity, String action, String body) throws Exception {
        String id = String.valueOf(++nextId);
        ShadowWebView web = shadowOf(activity.webView);
        ((AccountBridge) web.getJavascriptInterface("BelraRixAccount")).request(id, action, body);
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = web.getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.belrarixReceive(" + id + ",")) return script;
        }
        throw new AssertionError("Sem resposta para " + action);
    }

    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
