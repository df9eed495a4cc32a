package br.com.belrarix.bombash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.util.Base64;

import app.dalranex.GameScriptBuilder;
import app.dalranex.PanelClient;
import app.dalranex.ProtectedAssetException;
import app.dalranex.ProtectedAssets;
import app.dalranex.SecurityUtils;
import app.dalranex.ServerInfo;
import app.dalranex.UpdateManager;
import app.dalranex.VpnState;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GameHosts;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String HEX = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    Env env;
    PanelClient client;

    @Before public void setUp() throws Exception { env = Env.start(); client = env.portal.panel; }

    static void expect(Class<? extends Exception> type, String message, ThrowingRunnable action) {
        try { action.run(); fail("no " + type.getSimpleName()); }
        catch (Exception error) { assertEquals(type, error.getClass()); assertTrue(error.getMessage(), error.getMessage().contains(message)); }
    }

    interface ThrowingRunnable { void run() throws Exception; }

    /** A panel that answers every action with the given body and code. */
    static String fakePanel(int code, String body) throws IOException {
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/api.php", exchange -> {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        fake.start();
        return "http://127.0.0.1:" + fake.getAddress().getPort();
    }

    @Test public void requestActionPatternBodiesAndSessionEnd() throws Exception {
        env.signIn(true, false);
        expect(ProtectedAssetException.class, "Ação inválida.", () -> client.request("orders&x=1", null));
        expect(ProtectedAssetException.class, "Ação inválida.", () -> client.request("order&id=XYZ", null));
        String token = client.token;
        expect(ProtectedAssetException.class, "Usuário ou senha inválidos.", () -> client.request("login", new JSONObject().put("username", "ana").put("password", "errada")));
        assertEquals(token, client.token);
        client.token = HEX;
        expect(ProtectedAssetException.class, "Sessão expirada.", () -> client.request("orders", null));
        assertEquals("", client.token);
        client.setServer(fakePanel(200, "<html>painel</html>"));
        expect(ProtectedAssetException.class, "ainda não está disponível", () -> client.request("status", null));
        client.setServer(fakePanel(200, "{\"data\":{\"published\":true,\"envelope\":{\"payload\":\"e30=\",\"signature\":\"AAAA\"}}}"));
        expect(SecurityException.class, "Assinatura inválida.", () -> UpdateManager.checkForUpdate(client));
    }

    @Test public void trackEventThrottleAndTitles() throws Exception {
        env.signIn(true, false);
        client.trackEvent("game", "ana", "7");
        SystemClock.sleep(1000);
        client.trackEvent("game", "ana", "7");
        client.trackEvent("game", "ana", "7");
        SystemClock.sleep(15000);
        client.trackEvent("game", "ana", "7");
        SystemClock.sleep(1000);
        client.trackEvent("game", "a\u0001na" + "x".repeat(50), "7b");
        SystemClock.sleep(1000);
        client.trackEvent("portal", "ana", "7");
        Env.waitFor(() -> env.panel.presence.stream().anyMatch(item -> item.optString("location").equals("portal") && item != env.panel.presence.get(0)));
        List<String> sent = new ArrayList<>();
        for (JSONObject item : env.panel.presence) sent.add(item.optString("location") + "|" + item.optString("nick") + "|" + item.optString("room"));
        assertEquals(Arrays.asList("portal||", "game|ana|7", "game|ana|7", "game|ana" + "x".repeat(37) + "|", "portal||"), sent);
    }

    @Test public void diagnosticsKeepTheNewestTenWithoutDuplicates() throws Exception {
        for (int i = 0; i < 12; i++) client.recordDiagnostic("erro " + i + " Bearer abc", "", "test", i == 11);
        client.recordDiagnostic("erro 5 Bearer xyz", "", "test", false);
        JSONArray stored = new JSONArray(client.store.decrypt("diagnostics"));
        assertEquals(10, stored.length());
        assertEquals("erro 2 Bearer [REMOVIDO]", stored.getJSONObject(0).getString("message"));
        assertEquals("fatal", stored.getJSONObject(9).getString("severity"));
        assertEquals("https://x.example/a?[REMOVIDO] Bearer [REMOVIDO] [REMOVIDO] [REMOVIDO] password=[REMOVIDO]",
                PanelClient.sanitize("https://x.example/a?q=1 Bearer abc APP_USR-12ab " + HEX + " password=segredo", 1900));
        assertEquals("abc", PanelClient.sanitize("abcdef", 3));
        assertEquals("ab token=[removido] [chave removida] [identificador removido]",
                VpnState.sanitize("a\u0007b token=xyz\n-----BEGIN PRIVATE KEY-----\nabc\n-----END PRIVATE KEY-----\r\n" + "A".repeat(48)));
    }

    @Test public void licenceExpiriesAreClamped() throws Exception {
        long now = SystemClock.elapsedRealtime();
        JSONObject active = new JSONObject().put("allowed", true).put("license", new JSONObject().put("status", "active"));
        LicenseState.applyLicense(active.put("valid_for_seconds", 7200));
        assertEquals(now + 3_600_000, LicenseState.licenseExpiry);
        LicenseState.applyLicense(active.put("valid_for_seconds", -5));
        assertEquals(now, LicenseState.licenseExpiry);
        LicenseState.applyLicense(new JSONObject().put("allowed", true).put("valid_for_seconds", 60).put("license", new JSONObject().put("status", "expired")));
        assertEquals(0, LicenseState.licenseExpiry);
        LicenseState.licenseExpiry = now + 1000;
        assertFalse(LicenseState.isLicenseValid());
        LicenseState.sessionExpiry = now + 1000;
        assertTrue(LicenseState.isLicenseValid());
    }

    static String row(String ip, String country, long score, String config) {
        return "h," + ip + "," + score + ",10,1000000," + country + ",XX,1,1,1,1,2weeks,op,," + Base64.encodeToString(config.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test public void serverListAndCsvRules() throws Exception {
        assertEquals(Arrays.asList("a", "b \"c\", d", ""), ProtectedAssets.parseCsvLine("a,\"b \"\"c\"\", d\","));
        expect(IllegalArgumentException.class, "CSV inválido", () -> ProtectedAssets.parseCsvLine("a,\"b"));
        String good = "remote 198.51.100.1 443\n<ca>x</ca>";
        String header = "*vpn_servers\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\n";
        GameHosts.files.put("/api/iphone/", (header + String.join("\n", row("198.51.100.1", "Japan", 5, good), row("198.51.100.1", "Copy", 50, good),
                row("198.51.100.2", "NoCa", 60, "remote 198.51.100.2 443"), row("vpn.example", "Name", 70, good), row("198.51.100.3", "\"Korea, Republic of\"", 9, good), "*")).getBytes(StandardCharsets.UTF_8));
        List<?> servers = ProtectedAssets.fetchServerList();
        assertEquals(2, servers.size());
        assertEquals("Korea, Republic of", ((ServerInfo) servers.get(0)).label);
        assertEquals("Japan", ((ServerInfo) servers.get(1)).label);
        GameHosts.files.put("/api/iphone/", (header + "*").getBytes(StandardCharsets.UTF_8));
        expect(IOException.class, "Nenhum servidor disponível", ProtectedAssets::fetchServerList);
        GameHosts.files.remove("/api/iphone/");
        expect(IOException.class, "Diretório indisponível (404).", ProtectedAssets::fetchServerList);
    }

    @Test public void authProofChecksAndSignature() throws Exception {
        JSONObject challenge = new JSONObject().put("schema", 1).put("challenge", HEX).put("valid_for_seconds", 30);
        JSONObject proof = UpdateManager.buildAuthProof(challenge, 26, HEX, "device_id-0123456789abcdef0123456789");
        String message = "GP-KEY-PROOF-1\nPOST\nasset-key\n" + HEX + "\n31a2cc05258cc56d047bd733968cb730\n26\n"
                + UpdateManager.sha256Hex(Base64.decode(proof.getString("public_key"), Base64.NO_WRAP)) + "\n" + UpdateManager.sha256Hex(HEX.getBytes(StandardCharsets.UTF_8))
                + "\n" + UpdateManager.sha256Hex("device_id-0123456789abcdef0123456789".getBytes(StandardCharsets.UTF_8)) + "\n";
        Signature verify = Signature.getInstance("SHA256withECDSA");
        verify.initVerify(UpdateManager.loadProofKeyStore().getCertificate("rae7779a9d696833ec9ed8b47-key-proof-v1").getPublicKey());
        verify.update(message.getBytes(StandardCharsets.UTF_8));
        assertTrue(verify.verify(Base64.decode(proof.getString("proof"), Base64.NO_WRAP)));
        expect(SecurityException.class, "Desafio", () -> UpdateManager.buildAuthProof(new JSONObject(challenge.toString()).put("valid_for_seconds", 61), 26, HEX, HEX));
        expect(SecurityException.class, "Desafio", () -> UpdateManager.buildAuthProof(new JSONObject(challenge.toString()).put("schema", 2), 26, HEX, HEX));
        expect(SecurityException.class, "Contexto", () -> UpdateManager.buildAuthProof(challenge, 25, HEX, HEX));
        expect(SecurityException.class, "Contexto", () -> UpdateManager.buildAuthProof(challenge, 26, "token", HEX));
        expect(SecurityException.class, "Contexto", () -> UpdateManager.buildAuthProof(challenge, 26, HEX, "short"));
    }

    @Test public void tamperFlagsDescriptionsAndTheirCache() throws Exception {
        assertEquals(15, SecurityUtils.collectTamperFlags(true, true, "release-keys,test-keys", "Generic", "x", "y", -1));
        assertEquals(8 | 16 | 64, SecurityUtils.collectTamperFlags(false, false, null, null, null, "ranchu", 0x11));
        assertEquals(64, SecurityUtils.collectTamperFlags(false, false, "", "", "", "", 0x100));
        assertTrue(SecurityUtils.describeFlags(0).startsWith("Nenhum sinal positivo"));
        assertEquals("Observação, sem bloqueio automático: caminho associado a root; verificação incompleta; ", SecurityUtils.describeFlags(1 | 64));
        DeviceIntegrity.getStatusJson();
        DeviceIntegrity.cachedJson = "{\"flags\":999}";
        assertEquals(999, DeviceIntegrity.getStatusJson().getInt("flags"));
        NativeAim.initialized = true;
        assertTrue(DeviceIntegrity.getStatusJson().getBoolean("native_available"));
        DeviceIntegrity.cachedJson = "{\"flags\":999}";
        SystemClock.sleep(60_000);
        assertEquals(64, DeviceIntegrity.getStatusJson().getInt("flags") & 64);
    }

    @Test public void scriptBuilderRefusals() {
        expect(IllegalArgumentException.class, "Arquivo do jogo inválido", () -> new GameScriptBuilder("/assets/../index.js", GameTest.ENTRY, true));
        expect(IllegalArgumentException.class, "Resposta do jogo inválida", () -> new GameScriptBuilder("/assets/index-a.js", "function x(){}", true));
        expect(IllegalArgumentException.class, "Resposta do jogo inválida", () -> new GameScriptBuilder("/assets/index-a.js", "<html>" + GameTest.ENTRY, true));
        expect(IllegalArgumentException.class, "Integração incompatível: trajetória", () -> new GameScriptBuilder("/assets/index-a.js", GameTest.ENTRY.replace("angDeg", "deg"), true));
        expect(IllegalArgumentException.class, "Integração ambígua: conta", () -> new GameScriptBuilder("/assets/index-a.js", GameTest.ENTRY + "function ac(){return AC}let ZZ=null;function zz(){return ZZ}function sa(e){if(AC=e,e){e.levelCode=1}}", true));
        expect(IllegalArgumentException.class, "Simulação de projéteis ambígua", () -> new GameScriptBuilder("/assets/index-a.js", GameTest.ENTRY + ";precomputeTrajectory(y){}", true));
        assertTrue(new GameScriptBuilder("/assets/index-a.js", GameTest.ENTRY.replace("class Shell{constructor(){}precomputeTrajectory(x){}}", "import('/assets/shell-x1.js')"), true)
                .injectedScript.endsWith("loadShell:()=>import('/assets/shell-x1.js'),selfTest:true};\n"));
    }
}
