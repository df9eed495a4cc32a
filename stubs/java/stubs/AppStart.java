package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import br.com.belrarix.bombash.AccountActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: runs the app under Robolectric from its launcher, AccountActivity, with the panel,
 * VPN directory and game host stand-ins running, and prints what the screen shows. An optional
 * file of portal requests (one "action {json}" a line, PANEL_URL standing for the panel
 * stand-in's address) is handed to AccountBridge.request, and each result is printed as it
 * reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public final class AppStart {
    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader, so the file goes by a system property.
        if (args.length > 0) System.setProperty("belrarix.requests", args[0]);
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        PanelServer panel = new PanelServer();
        GameHosts.files.put("/api/iphone/", Files.readAllBytes(Paths.get("stubs/vpn-servers.csv")));
        GameHosts.start();
        HostPieces.prepare(RuntimeEnvironment.getApplication());
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("Painel (stand-in): " + panel.url());
        System.out.println("WebView carregou: " + web.getLastLoadedUrl());
        for (String path : new String[] {"", "account.css", "account.js", "scene.svg"}) {
            WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(activity.webView, HostPieces.request("https://app.belrarix.local/" + path));
            System.out.println("GameWebViewClient serve /" + path + ": " + page.getStatusCode() + " " + page.getMimeType() + ", " + page.getData().readAllBytes().length + " bytes");
        }
        if (System.getProperty("belrarix.requests") == null) return;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("belrarix.requests")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) continue;
            String[] parts = line.trim().split("\\s+", 2);
            System.out.println("> " + line);
            System.out.println("< " + HostPieces.call(activity, parts[0], parts.length > 1 ? parts[1].replace("PANEL_URL", panel.url()) : "{}"));
            HostPieces.consent(activity);
            HostPieces.startServices(RuntimeEnvironment.getApplication());
        }
    }
}
