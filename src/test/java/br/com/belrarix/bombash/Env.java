package br.com.belrarix.bombash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.dalranex.PanelClient;
import app.dalranex.ProtectedAssets;
import app.dalranex.SecurityUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.GameHosts;
import stubs.HostPieces;
import stubs.PanelServer;

/** Test helper: a fresh app on the stand-ins, and the portal driven as its page drives it. */
final class Env {
    PanelServer panel;
    AccountActivity portal;

    static Env start() throws Exception {
        PanelClient.instance = null;
        LicenseState.clearLicense();
        SecurityUtils.label = null;
        ProtectedAssets.verified = false;
        BelraRixVpnService.running = false;
        BelraRixVpnService.status = "Desconectada";
        GameHosts.files.put("/api/iphone/", Files.readAllBytes(Paths.get("stubs/vpn-servers.csv")));
        GameHosts.start();
        HostPieces.prepare(RuntimeEnvironment.getApplication());
        Env env = new Env();
        env.panel = new PanelServer();
        env.portal = Robolectric.buildActivity(AccountActivity.class).setup().get();
        return env;
    }

    String call(String action, String body) throws Exception { return HostPieces.call(portal, action, body); }

    /** configure, register and login as "ana", with remember and auto as given. */
    Env signIn(boolean remember, boolean auto) throws Exception {
        call("configure", "{\"server\":\"" + panel.url() + "\"}");
        call("register", "{\"username\":\"ana\",\"password\":\"segredo1\"}");
        call("login", "{\"username\":\"Ana\",\"password\":\"segredo1\",\"otp\":\"\",\"remember\":" + remember + ",\"auto\":" + auto + "}");
        return this;
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timeout");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
