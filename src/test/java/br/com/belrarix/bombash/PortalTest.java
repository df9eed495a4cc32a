package br.com.belrarix.bombash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.dalranex.PanelClient;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubs.HostPieces;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    Env env;

    @Before public void setUp() throws Exception { env = Env.start(); }

    @Test public void startLoadsThePortalPageServedFromAssets() throws Exception {
        ShadowWebView web = shadowOf(env.portal.webView);
        assertEquals("https://app.belrarix.local/", web.getLastLoadedUrl());
        WebViewClient client = web.getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(env.portal.webView, HostPieces.request("https://app.belrarix.local/"));
        assertEquals(200, page.getStatusCode());
        assertTrue(new String(page.getData().readAllBytes()).contains("account.js"));
        assertEquals(404, client.shouldInterceptRequest(env.portal.webView, HostPieces.request("https://app.belrarix.local/other.js")).getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(env.portal.webView, HostPieces.request("https://evil.example/")).getStatusCode());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof app.dalranex.CrashReporter);
        assertTrue(env.call("boot", "{}").contains("\"open_vpn\":false"));
    }

    @Test public void configureSetsThePanelAddressAndRefusesOthers() throws Exception {
        assertTrue(env.call("configure", "{\"server\":\"" + env.panel.url() + "/\"}").contains("\"server\":\"http:\\/\\/127.0.0.1:" + env.panel.server.getAddress().getPort() + "\""));
        for (String bad : new String[] {"http://panel.example", "https://user@panel.example", "https://panel.example/?a=1", "http://localhost:8080"}) {
            assertTrue(bad, env.call("configure", "{\"server\":\"" + bad + "\"}").endsWith("\"Use o endereço HTTPS do seu painel.\",400)"));
        }
    }

    @Test public void registerLoginResumeRecoverAndLogout() throws Exception {
        env.signIn(true, true);
        assertTrue(env.call("login", "{\"username\":\"\",\"password\":\"\"}").endsWith("\"Informe usuário e senha.\",400)"));
        PanelClient client = env.portal.panel;
        assertEquals("ana", client.username);
        assertTrue(client.token.matches("[a-f0-9]{64}"));
        assertTrue(env.call("boot", "{}").contains("\"authenticated\":true,\"saved_session\":true"));
        client.token = "";
        assertTrue(env.call("resume", "{}").contains("\"allowed\":false"));
        assertFalse(client.token.isEmpty());
        assertTrue(env.call("recover", "{\"username\":\"ana\"}").contains("\"requested\":true"));
        assertEquals(1, env.panel.recoveries.size());
        env.call("logout", "{}");
        assertTrue(client.token.isEmpty());
        assertTrue(env.call("boot", "{}").contains("\"authenticated\":false,\"saved_session\":false"));
        assertTrue(env.call("app-home", "{}").endsWith("\"Entre na sua conta para continuar.\",401)"));
    }

    @Test public void loginWithoutRememberSavesNoSession() throws Exception {
        env.signIn(false, true);
        assertTrue(env.call("boot", "{}").contains("\"username\":\"\",\"remember\":false,\"auto\":false,\"authenticated\":true,\"saved_session\":false"));
    }

    @Test public void portalHomeRefusedLicenceAndPresence() throws Exception {
        env.signIn(true, false);
        assertTrue(env.call("app-home", "{}").contains("\"license\":{\"status\":\"inactive\"}"));
        assertFalse(LicenseState.isLicenseValid());
        Env.waitFor(() -> !env.panel.presence.isEmpty());
        assertEquals("portal", env.panel.presence.get(0).optString("location"));
    }

    @Test public void panelPagesAndAnUnpaidOrder() throws Exception {
        env.signIn(true, false);
        assertTrue(env.call("status", "{}").contains("\"online\":true"));
        assertTrue(env.call("catalog", "{}").contains("\"id\":\"mensal\""));
        assertTrue(env.call("releases", "{}").contains("\"version\":\"0.9.38\""));
        env.call("notice-read", "{\"id\":2}");
        assertTrue(env.call("inbox", "{}").contains("\"id\":2,\"title\":\"Manutenção\",\"text\":\"O painel pode ficar instável no domingo às 3h.\",\"read\":true"));
        String order = env.call("pix-create", "{\"plan\":\"mensal\"}").replaceAll("(?s).*\"id\":\"([a-f0-9]{32})\".*", "$1");
        assertTrue(env.call("pix-refresh", "{\"id\":\"" + order + "\"}").contains("\"status\":\"pending\""));
        assertTrue(env.call("order&id=" + order, "{}").contains("\"status\":\"pending\""));
        env.panel.markPaid(order);
        assertTrue(env.call("orders", "{}").contains("\"status\":\"paid\""));
        env.call("ticket-send", "{\"subject\":\"Ajuda\",\"message\":\"Sem acesso\"}");
        assertTrue(env.call("tickets", "{}").contains("\"subject\":\"Ajuda\""));
        assertTrue(env.call("ticket-messages&id=1", "{}").contains("\"text\":\"Sem acesso\""));
        assertTrue(env.call("asset-key", "{}").endsWith("\"Ação não permitida.\",403)"));
    }

    @Test public void diagnosticsAreStoredThenSent() throws Exception {
        env.signIn(true, false);
        assertTrue(env.call("diagnostic-report", "{\"message\":\"TypeError: x token=abc\",\"stack\":\"account.js:3\"}").contains("\"queued\":true"));
        Env.waitFor(() -> env.panel.diagnostics.stream().anyMatch(item -> item.optString("message").equals("TypeError: x token=[REMOVIDO]")));
        Env.waitFor(() -> env.portal.panel.store.decrypt("diagnostics").equals("[]") || env.portal.panel.store.decrypt("diagnostics").isEmpty());
        assertFalse(env.panel.diagnostics.get(0).has("owner"));
    }

    @Test public void crashIsStoredAsFatalAndHandedOn() throws Exception {
        Throwable[] handed = new Throwable[1];
        new app.dalranex.CrashReporter((BelraRixApplication) RuntimeEnvironment.getApplication(), (thread, error) -> handed[0] = error)
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertEquals("boom", handed[0].getMessage());
        JSONArray stored = new JSONArray(PanelClient.getInstance(env.portal).store.decrypt("diagnostics"));
        assertEquals("native-crash", stored.getJSONObject(0).getJSONObject("context").getString("stage"));
        assertEquals("fatal", stored.getJSONObject(0).getString("severity"));
    }

    @Test public void updateCheckAndInstallWhenNothingIsPublished() throws Exception {
        env.signIn(true, false);
        assertTrue(env.call("check-apk", "{}").contains("{\"available\":false}"));
        assertTrue(env.call("install-apk", "{}").endsWith("\"O aplicativo já está atualizado.\",409)"));
    }

    @Test public void openGameIsRefusedByTheLicence() throws Exception {
        env.signIn(true, false);
        assertTrue(env.call("open-game", "{}").endsWith("\"Sua licença não está ativa.\",409)"));
        assertEquals(null, shadowOf(env.portal).getNextStartedActivity());
    }

    @Test public void vpnFromThePortal() throws Exception {
        assertTrue(env.call("vpn-connect", "{\"id\":0}").endsWith("\"Atualize a lista e selecione um servidor.\",400)"));
        assertTrue(env.call("vpn-list", "{}").contains("{\"id\":0,\"country\":\"Korea Republic of\",\"ip\":\"198.51.100.20\""));
        env.call("vpn-connect", "{\"id\":0}");
        HostPieces.consent(env.portal);
        HostPieces.startServices(RuntimeEnvironment.getApplication());
        Env.waitFor(() -> BelraRixVpnService.status.equals("Conectada a 198.51.100.20:443"));
        assertTrue(env.call("vpn-status", "{}").contains("\"running\":true,\"status\":\"Conectada a 198.51.100.20:443\",\"server\":\"Korea Republic of · 198.51.100.20\""));
        assertTrue(env.call("vpn-connect", "{\"id\":1}").endsWith("\"Desconecte a VPN atual primeiro.\",409)"));
        env.call("vpn-disconnect", "{}");
        HostPieces.startServices(RuntimeEnvironment.getApplication());
        assertFalse(BelraRixVpnService.running);
        assertTrue(env.call("vpn-status", "{}").contains("\"running\":false,\"status\":\"Desconectada\""));
        assertTrue(env.call("vpn-licenses", "{}").contains("GNU General Public License"));
    }

    @Test public void updateProviderServesUpdateApkReadOnly() throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        UpdateProvider provider = Robolectric.setupContentProvider(UpdateProvider.class, "br.com.belrarix.bombash.updates");
        Uri uri = Uri.parse("content://br.com.belrarix.bombash.updates/update.apk");
        try (ParcelFileDescriptor file = provider.openFile(uri, "r")) { assertEquals(3, file.getStatSize()); }
        assertEquals("application/vnd.android.package-archive", provider.getType(uri));
        for (String[] bad : new String[][] {{"/update.apk", "w"}, {"/other.apk", "r"}}) {
            try { provider.openFile(Uri.parse("content://br.com.belrarix.bombash.updates" + bad[0]), bad[1]); fail(); } catch (SecurityException expected) { }
        }
    }
}
