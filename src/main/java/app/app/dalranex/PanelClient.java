/*
 * Holds the app's single connection to a configurable panel server and the account session that
 * goes with it. The constructor restores a saved session, login stores one and logout clears it,
 * and request sends each call with the current token and the hashed device id. openPortal and
 * openGame first run checkCompatibility, which reports this install and the WebView provider to
 * the panel and keeps the approved manifest in memory. After that they apply the license the
 * server returns. Diagnostics and presence events are kept in the encrypted store and handed to
 * background executors, so callers never wait on them.
 */
package app.dalranex;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import br.com.belrarix.bombash.DeviceIntegrity;
import br.com.belrarix.bombash.LicenseState;

public final class PanelClient {
    /**
     * Process-wide singleton, created lazily by getInstance under the class lock.
     */
    public static PanelClient instance;
    public boolean initialized;
    public final Context context;
    public final SharedPreferences prefs;
    public final SecurePrefs store;
    /**
     * Two worker threads for the ActionRunnable tasks queued by login, openPortal,
     * checkRuntimeFlags and recordDiagnostic.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);
    public final String appVersion;
    /**
     * JSON text of the last approved manifest, or null when no compatibility check has approved
     * one. It is cleared whenever openPortal or openGame fails.
     */
    public volatile String manifest;
    // Persistido de forma criptografada.
    public volatile String token = "";
    public volatile String username = "";
    /**
     * Elapsed-realtime stamp of the last queued presence event. It starts at 0, so the first event
     * passes once the device has been up for longer than the throttle window.
     */
    public long lastEventTime;
    /**
     * Last integrity flags seen by checkRuntimeFlags. The value -1 means nothing has been observed
     * yet, and logout resets it to that.
     */
    public int lastFlags = -1;
    /**
     * Single thread, so presence events are sent one at a time in the order they were queued.
     */
    public final ExecutorService eventExecutor = Executors.newSingleThreadExecutor();
    public String lastEventKey = "";

    /**
     * Fails with IllegalStateException if the package manager cannot resolve this app's own
     * package, because appVersion is final and must be set.
     */
    public PanelClient(Context context) {
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("Não foi possível identificar a versão instalada.", error);
        }
        this.context = context;
        // Plain preferences hold the server address, username and the remember and auto flags. The
        // session token only goes into the encrypted SecurePrefs under "session".
        prefs = context.getSharedPreferences("rae7779a9d696833ec9ed8b47-account", Context.MODE_PRIVATE);
        store = new SecurePrefs(context);
        // Restaura a sessão somente quando um login explícito pediu auto-login.
        if (prefs.getBoolean("auto", false)) {
            token = store.decrypt("session");
            username = prefs.getString("username", "");
        }
    }

    public static String sanitize(String value, int limit) {
        if (value == null) return "";
        String clean = value.replaceAll("(?i)(https?://[^\\s?#]+)[?#][^\\s]*", "$1?[REMOVIDO]")
                .replaceAll("(?i)\\bBearer\\s+\\S+", "Bearer [REMOVIDO]")
                .replaceAll("(?i)\\b(?:APP_USR|TEST)-[a-z0-9_-]+", "[REMOVIDO]")
                .replaceAll("(?i)\\b[a-f0-9]{64}\\b", "[REMOVIDO]")
                .replaceAll("(?i)((?:password|senha|token|secret|authorization|cookie|api[_-]?key)\\s*[\"']?\\s*[:=]\\s*)(?:\"[^\"\\r\\n]*\"|'[^'\\r\\n]*'|[^\\s,;}&]+)", "$1[REMOVIDO]");
        // The cut happens after redaction, so a marker near the limit can itself be cut short.
        return clean.length() <= limit ? clean : clean.substring(0, limit);
    }

    public static synchronized PanelClient getInstance(Context context) {
        // Stores the application context, not the caller's, so the singleton never keeps an
        // Activity alive.
        if (instance == null) instance = new PanelClient(context.getApplicationContext());
        return instance;
    }

    /**
     * "authenticated" reflects the in-memory token, while "saved_session" asks the encrypted
     * store, so the two can differ, for example after a login with remember on but auto off.
     */
    public final JSONObject toStatusJson() throws JSONException {
        return new JSONObject()
                .put("version", appVersion)
                .put("server", prefs.getString("server", "https://panel.example"))
                .put("username", prefs.getString("username", ""))
                .put("remember", prefs.getBoolean("remember", true))
                .put("auto", prefs.getBoolean("auto", false))
                .put("authenticated", !token.isEmpty())
                .put("saved_session", !store.decrypt("session").isEmpty());
    }

    /**
     * Switching servers ends the current session and empties the stored diagnostics before the new
     * address is saved. This keeps the old token and events from ever being sent to the new host.
     */
    public final synchronized void setServer(String value) throws ProtectedAssetException, IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        URI uri = new URI(value.trim());
        // Plain HTTP is accepted only for the local debugging endpoint.
        String host = uri.getHost();
        final boolean local = "http".equals(uri.getScheme()) && "127.0.0.1".equals(host);
        if (host == null || (!"https".equals(uri.getScheme()) && !local) || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
            throw new ProtectedAssetException("Use o endereço HTTPS do seu painel.", 400);
        }
        logout();
        store.encrypt("diagnostics", "");
        prefs.edit().putString("server", value.trim().replaceAll("/+$", "")).commit();
    }


    /**
     * Returns 64 lowercase hex characters of SHA-256 over "package:ANDROID_ID". The same install
     * therefore always gets the same id, while another app package on the same device gets a
     * different one.
     */
    public final String deviceId() throws ProtectedAssetException, UnsupportedEncodingException, NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty()) throw new ProtectedAssetException("Não foi possível identificar esta instalação.", 400);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + ":" + androidId).getBytes("UTF-8"));
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff keeps negative bytes from printing as sign-extended values. For
        // example the byte -1 prints as "ff".
        for (byte item : digest) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    /**
     * On any failure the license and the cached manifest are cleared before the error is rethrown,
     * so a failed portal load never leaves an earlier approval in force.
     */
    public final JSONObject openPortal() throws PackageManager.NameNotFoundException, ProtectedAssetException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        try {
            checkCompatibility();
            // The server reply is cast straight to JSONObject, so a non-object "data" value ends
            // in a ClassCastException, which the catch below also handles.
            final JSONObject portal = (JSONObject) request("app-home", null);
            LicenseState.applyLicense(portal);
            trackEvent("portal", "", "");
            executor.execute(new ActionRunnable(this, 0));
            return portal;
        } catch (Exception error) {
            LicenseState.clearLicense();
            manifest = null;
            throw error;
        }
    }

    /**
     * Sends credentials together with the device id and label, then keeps the returned token in
     * memory. The username is trimmed and lowercased, so "Ana " and "ana" map to the same saved
     * name.
     */
    public final synchronized JSONObject login(JSONObject payload) throws PackageManager.NameNotFoundException, ProtectedAssetException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        final JSONObject result = (JSONObject) request("login", new JSONObject()
                .put("username", payload.optString("username"))
                .put("password", payload.optString("password"))
                .put("otp", payload.optString("otp"))
                .put("device_id", deviceId())
                .put("device_label", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL));
        token = result.getString("token");
        username = payload.getString("username").trim().toLowerCase(Locale.ROOT);
        final boolean remember = payload.optBoolean("remember", true);
        // Auto-login needs remember as well. remember=false with auto=true saves auto=false and an
        // empty username.
        final boolean autoLogin = remember && payload.optBoolean("auto", false);
        prefs.edit().putString("username", remember ? username : "").putBoolean("remember", remember).putBoolean("auto", autoLogin).commit();
        // A caixa Lembrar desmarcada não salva a sessão.
        store.encrypt("session", remember ? token : "");
        // The license is reset before openPortal runs, so only the license from the new session's
        // portal reply applies.
        LicenseState.clearLicense();
        executor.execute(new ActionRunnable(this, 0));
        return openPortal();
    }

    /**
     * Clears the in-memory session and the stored token. The remember and auto preferences and the
     * server address stay as they are.
     */
    public final synchronized void logout() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        LicenseState.clearLicense();
        lastFlags = -1;
        token = "";
        username = "";
        store.encrypt("session", "");
    }

    /**
     * Parses a fresh JSONObject on each call, so callers cannot change the cached manifest text.
     * Returns status 409 while no approved manifest is held.
     */
    public final JSONObject getManifest() throws ProtectedAssetException, JSONException {
        if (manifest == null) throw new ProtectedAssetException("Motor não aprovado no painel.", 409);
        return new JSONObject(manifest);
    }

    /**
     * Compares integrity flags with the last observed value and stores at most one warning event
     * per change. Any exception, including one from the store or from the JSON, is swallowed.
     */
    public final void checkRuntimeFlags() {
        try {
            JSONObject integrity = DeviceIntegrity.getStatusJson();
            final int flags = integrity.getInt("flags");
            // Report only a newly observed condition or a change.
            if (flags == lastFlags) return;
            // A change is reported when the new flags are non-zero, or when they return to 0 after
            // a positive value. Tracing from the start: -1 to 0 is stored silently, 0 to 4 is
            // reported, 4 to 4 returns early and 4 to 0 is reported.
            final boolean report = flags != 0 || lastFlags > 0;
            lastFlags = flags;
            if (!report) return;
            JSONArray events = new JSONArray(store.decrypt("diagnostics").isEmpty() ? "[]" : store.decrypt("diagnostics"));
            events.put(new JSONObject().put("event_id", UUID.randomUUID().toString()).put("source", "android").put("severity", "warning").put("app_version", appVersion).put("message", "Sinais de ambiente — " + integrity.getString("summary")).put("stack", "").put("owner", username).put("context", new JSONObject().put("platform", "Android").put("stage", "runtime-observe-v1").put("logs", new JSONArray().put("flags=" + flags).put("native_available=" + integrity.getBoolean("native_available")).put("policy=observe; no automatic blocking"))));
            JSONArray trimmed = new JSONArray();
            // Keeps only the newest ten events. With eleven stored, indices 1 to 10 survive and
            // the oldest entry is dropped.
            for (int i = Math.max(0, events.length() - 10); i < events.length(); i++) trimmed.put(events.get(i));
            store.encrypt("diagnostics", trimmed.toString());
            executor.execute(new ActionRunnable(this, 0));
        } catch (Exception ignored) {}
    }

    // Queues a throttled presence event for the current session.
    public final void trackEvent(final String kind, final String rawTitle, final String rawGameId) {
        // The token is read once, so the queued task carries the session that was current when the
        // event was made, even if a login or logout happens later.
        final String currentToken = token;
        if (currentToken.isEmpty()) return;
        final String title = (rawTitle == null ? "" : rawTitle.replaceAll("[\\p{Cntrl}]", ""));
        // Control characters are removed first, then the title is cut to 40 characters. The title
        // and game id are only kept for the "game" kind.
        final String safeTitle = (title.length() > 40 ? title.substring(0, 40) : title);
        final String titleValue = kind.equals("game") ? safeTitle : "";
        // A game id is kept only if it has 1 to 12 digits. "123456789012" passes, while "12a" or a
        // 13-digit id becomes an empty string.
        final String gameId = kind.equals("game") && rawGameId != null && rawGameId.matches("[0-9]{1,12}") ? rawGameId : "";
        final String eventKey = kind + "|" + titleValue + "|" + gameId;
        synchronized (this) {
            final long now = SystemClock.elapsedRealtime();
            // Throttling depends on whether the event repeats the last one. The same kind, title
            // and id within 15 s are dropped, and any other event within 1 s is dropped. For
            // example a new game 2 s after a different one is still queued.
            final long minimum = eventKey.equals(lastEventKey) ? 15000 : 1000;
            if (now - lastEventTime < minimum) return;
            lastEventTime = now;
            lastEventKey = eventKey;
        }
        eventExecutor.execute(new MainActivityTask(this, currentToken, kind, titleValue, gameId, 0));
    }

    /**
     * Turns an exception into a non-fatal diagnostic, with "SimpleName: message" as the message
     * and one stack frame per line.
     */
    public final void recordException(Exception error, String stage) {
        StringBuilder build = new StringBuilder();
        StackTraceElement[] lines = error.getStackTrace();
        for (StackTraceElement line : lines) { build.append(line.toString()).append('\n'); }
        recordDiagnostic(error.getClass().getSimpleName() + ": " + error.getMessage(), build.toString(), stage, false);
    }

    /**
     * Synchronized so that two threads reading, appending and rewriting the encrypted list cannot
     * overwrite each other's events.
     */
    public final synchronized void recordDiagnostic(String message, String stack, String stage, boolean critical) {
        try {
            JSONArray events = new JSONArray(store.decrypt("diagnostics").isEmpty() ? "[]" : store.decrypt("diagnostics"));
            // Messages are cut to 1900 characters and stacks to 10000, both after redaction.
            final String safeMessage = sanitize(message, 1900);
            // Skips a message that is already among the stored events.
            for (int i = 0; i < events.length(); i++) {
                // The check compares the sanitized message, so two errors that differ only in a
                // redacted value count as duplicates.
                if (safeMessage.equals(events.getJSONObject(i).optString("message"))) return;
            }
            JSONObject diagnosticContext = new JSONObject()
                    .put("platform", "Android").put("os_version", android.os.Build.VERSION.RELEASE)
                    .put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
                    .put("stage", stage)
                    .put("client_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(new Date()));
            events.put(new JSONObject().put("event_id", UUID.randomUUID().toString()).put("source", "android").put("severity", critical ? "fatal" : "error").put("app_version", appVersion).put("message", safeMessage).put("stack", sanitize(stack, 10000)).put("context", diagnosticContext).put("owner", username));
            JSONArray trimmed = new JSONArray();
            // The list is trimmed to the ten newest events here too, as in checkRuntimeFlags.
            for (int i = Math.max(0, events.length() - 10); i < events.length(); i++) trimmed.put(events.get(i));
            store.encrypt("diagnostics", trimmed.toString());
            // Fatal events are only stored; the others are sent right away.
            if (!critical) executor.execute(new ActionRunnable(this, 0));
        } catch (Exception ignored) { Log.w("Northwind", "Diagnostic unavailable"); }
    }

    /**
     * Sends one panel API call and returns the "data" member of the JSON reply. A null payload
     * makes a GET, and any other payload makes a POST of that JSON.
     */
    public final Object request(String action, JSONObject payload) throws ProtectedAssetException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Only lowercase words with hyphens are accepted, with an optional "&id=" and hex digits,
        // because action is pasted into the query string as it is. "asset-key&id=ab12" passes, and
        // its canonical action is "asset-key".
        if (!action.matches("[a-z-]+(?:&id=[a-f0-9]+)?")) throw new ProtectedAssetException("Ação inválida.", 400);
        final String canonicalAction = action.split("&", 2)[0];
        // These five actions may run without a session, and every other action throws 401 first
        // when no token is held.
        final boolean publicAction = "login".equals(canonicalAction) || "register".equals(canonicalAction) || "recover".equals(canonicalAction) || "status".equals(canonicalAction) || "app-update".equals(canonicalAction);
        // The token is read once so that the header and the 401/403 check below both refer to the
        // same session.
        final String sessionToken = token;
        if (!publicAction && sessionToken.isEmpty()) throw new ProtectedAssetException("Entre na sua conta para continuar.", 401);
        final URL url = new URL(prefs.getString("server", "https://panel.example") + "/api.php?action=" + action);
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the token and device header never go to another address.
        // The compatibility check gets a 65 s read timeout, while other calls get 12 s.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(8000); connection.setReadTimeout(action.equals("compatibility-check") ? 65000 : 12000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "NorthwindAndroid/" + appVersion);
        connection.setRequestProperty("X-BelraRix-Device", deviceId());
        if (!sessionToken.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + sessionToken);
        try {
            if (payload != null) {
                // Adds "mode":"app" to the caller's own payload object before it is serialized.
                payload.put("mode", "app"); connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                final byte[] body = payload.toString().getBytes("UTF-8");
                // A fixed length streams the body with a Content-Length header and no chunked
                // encoding.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            final int code = connection.getResponseCode();
            // Error statuses have their body read from the error stream, so the server's JSON
            // error message can still be shown.
            final InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new ProtectedAssetException("O painel não respondeu. Confira a conexão.", 503);
            try (InputStream input = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                final byte[] chunk = new byte[8192]; int count;
                // Reading stops with 503 once more than 2,000,000 bytes have arrived, so an
                // oversized reply is never fully held in memory.
                while ((count = input.read(chunk)) != -1) { out.write(chunk, 0, count); if (out.size() > 2000000) throw new ProtectedAssetException("Resposta muito grande.", 503); }
                JSONObject envelope; try { envelope = new JSONObject(out.toString("UTF-8")); }
                catch (Exception ignored) { throw new ProtectedAssetException("O painel ainda não está disponível neste endereço. Confira o servidor.", 503); }
                if (code < 200 || code >= 300) {
                    // The session is dropped on 401/403 only if it is still the one this call
                    // used. A login that finished meanwhile keeps its new token.
                    if ((code == 401 || code == 403) && !publicAction && sessionToken.equals(token)) logout();
                    throw new ProtectedAssetException(envelope.optString("error", "Não foi possível concluir."), code);
                }
                // A reply without "data" throws JSONException.
                return envelope.get("data");
            }
        } finally { connection.disconnect(); }
    }

    /**
     * A key is fetched only when access is allowed, no key is loaded, and assetsLoaded is false. Any
     * failure drops the manifest and rethrows.
     */
    public final synchronized JSONObject openGame() throws PackageManager.NameNotFoundException, ProtectedAssetException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        try {
            checkCompatibility();
        // The access reply is returned and its license applied even when "allowed" is false. In
        // that case no key is requested.
        final JSONObject access = (JSONObject) request("game-access", null);
        LicenseState.applyLicense(access);
        if (access.optBoolean("allowed")) {
            // assetKey and assetsLoaded are read under the ProtectedAssets class lock.
            final boolean missingKey; synchronized (ProtectedAssets.class) { missingKey = ProtectedAssets.assetKey == null; }
            if (missingKey) {
                final boolean mustClear; synchronized (ProtectedAssets.class) { mustClear = ProtectedAssets.assetsLoaded; }
                if (!mustClear) {
                    final String issuedToken = token;
                    // Sends a fixed release id and the public key of a certificate from
                    // UpdateManager's proof key store, and receives the challenge that the key
                    // request must answer.
                    final JSONObject challenge = (JSONObject) request("asset-challenge", new JSONObject().put("release_id", "31a2cc05258cc56d047bd733968cb730").put("public_key", Base64.encodeToString(UpdateManager.loadProofKeyStore().getCertificate("rae7779a9d696833ec9ed8b47-key-proof-v1").getPublicKey().getEncoded(), Base64.NO_WRAP)));
                    // If the session changed while the challenge was in flight, the method stops
                    // with 401 so the key request never mixes two sessions.
                    if (!issuedToken.equals(token)) throw new ProtectedAssetException("Entre novamente.", 401);
                    final PackageInfo version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // The proof is built from the challenge, the installed version code (a long on
                    // API 28+, otherwise the older int), the token that started the exchange and
                    // the device id.
                    final JSONObject keyOffer = (JSONObject) request("asset-key", UpdateManager.buildAuthProof(challenge, Build.VERSION.SDK_INT >= 28 ? version.getLongVersionCode() : version.versionCode, issuedToken, deviceId()));
                    ProtectedAssets.installKey(context, keyOffer);
                }
            }
        }
            // Runs on every successful path, whether or not access was allowed.
            checkRuntimeFlags();
            return access;
        } catch (Exception error) { manifest = null; throw error; }
    }


    public final void checkCompatibility() throws PackageManager.NameNotFoundException, ProtectedAssetException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Authorization through ProtectedAssets must pass before anything is measured or sent.
        ProtectedAssets.ensureAuthorized(context);
        // Reports the WebView provider and this app to the panel; the report is
        // cached for a minute while the provider stays the same.
        final JSONObject compatibilityRequest = new JSONObject();
        final Context runtimeContext = context;
        final JSONObject report;
        // The cached report lives in static SecurityUtils fields. This lock keeps two callers from
        // rebuilding it or reading it while it is half-written.
        synchronized (SecurityUtils.class) {
            final PackageInfo webView = WebView.getCurrentWebViewPackage();
            if (webView == null) throw new IllegalStateException("Provedor WebView indisponível.");
            // The fingerprint changes when the provider package, its version name or its update
            // time changes, and any change forces a new measurement.
            final String fingerprint = webView.packageName + ":" + webView.versionName + ":" + webView.lastUpdateTime;
            // The report is rebuilt when none is cached, when the fingerprint differs or when 60 s
            // have passed. A call 30 s after the last one with the same provider reuses the cached
            // report.
            if (SecurityUtils.label == null || !fingerprint.equals(SecurityUtils.cachedHash) || SystemClock.elapsedRealtime() - SecurityUtils.lastCheckTime >= 60000) {
                final PackageManager packages = runtimeContext.getPackageManager();
                final PackageInfo info = packages.getPackageInfo(webView.packageName, Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
                final Signature[] signers = Build.VERSION.SDK_INT >= 28 ? info.signingInfo.getApkContentsSigners() : info.signatures;
                // Only a provider with exactly one signer is accepted, so signer_sha256 names a
                // single certificate.
                if (signers == null || signers.length != 1) throw new IllegalStateException("Assinatura do motor indisponível.");
                final JSONObject providerApks = new JSONObject();
                final ArrayList<String> providerApkPaths = new ArrayList<>();
                providerApkPaths.add(info.applicationInfo.sourceDir);
                if (info.applicationInfo.splitSourceDirs != null) Collections.addAll(providerApkPaths, info.applicationInfo.splitSourceDirs);
                // The paths are sorted before hashing so the report lists the same files in the
                // same order each time. Two files with the same name would collide in the JSON, so
                // that case is rejected.
                Collections.sort(providerApkPaths);
                for (final String path : providerApkPaths) {
                    final String name = new File(path).getName();
                    if (providerApks.has(name)) throw new IllegalStateException("Arquivos do motor ambíguos.");
                    try (InputStream stream = new FileInputStream(path)) {
                        providerApks.put(name, SecurityUtils.sha256Hex(stream));
                    }
                }
                final JSONObject assetHashes = new JSONObject();
                SecurityUtils.collectAssetHashes(runtimeContext, "", assetHashes);
                final String apkDigest;
                try (InputStream stream = new FileInputStream(runtimeContext.getApplicationInfo().sourceDir)) {
                    apkDigest = SecurityUtils.sha256Hex(stream);
                }
                final long providerCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
                final PackageInfo app = packages.getPackageInfo(runtimeContext.getPackageName(), 0);
                final long appCode = Build.VERSION.SDK_INT >= 28 ? app.getLongVersionCode() : app.versionCode;
                final JSONObject fresh = new JSONObject()
                        .put("schema", 1)
                        .put("app_version", app.versionName)
                        .put("app_code", appCode)
                        .put("android_sdk", Build.VERSION.SDK_INT)
                        .put("apk_sha256", apkDigest)
                        .put("assets", assetHashes)
                        .put("provider", new JSONObject()
                                .put("package", info.packageName)
                                .put("version", info.versionName)
                                .put("code", providerCode)
                                .put("signer_sha256", SecurityUtils.toHex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())))
                                .put("apks", providerApks));
                JSONObject officialApk;
                try {
                    // Hashes the base APK and any splits of one fixed package if it is installed.
                    // Its absence is reported as installed=false and is not treated as an error.
                    final PackageInfo official = packages.getPackageInfo("com.bombound.app", PackageManager.GET_SIGNATURES);
                    final JSONObject officialApks = new JSONObject();
                    try (InputStream stream = new FileInputStream(official.applicationInfo.sourceDir)) { officialApks.put("base.apk", SecurityUtils.sha256Hex(stream)); }
                    if (official.applicationInfo.splitSourceDirs != null) {
                        for (final String path : official.applicationInfo.splitSourceDirs) {
                            try (InputStream stream = new FileInputStream(path)) { officialApks.put(new File(path).getName(), SecurityUtils.sha256Hex(stream)); }
                        }
                    }
                    // The version code here is always the int field, even on API 28+.
                    officialApk = new JSONObject().put("installed", true).put("version", official.versionName).put("code", official.versionCode).put("apks", officialApks);
                } catch (PackageManager.NameNotFoundException ignored) {
                    officialApk = new JSONObject().put("installed", false);
                }
                fresh.put("official_apk", officialApk);
                SecurityUtils.label = fresh.toString();
                SecurityUtils.cachedHash = fingerprint;
                SecurityUtils.lastCheckTime = SystemClock.elapsedRealtime();
            }
            report = new JSONObject(SecurityUtils.label);
            // webViewSummary must already have been filled in elsewhere. Until then every check
            // fails before any request is sent.
            if (SecurityUtils.webViewSummary == null) throw new IllegalStateException("Configurações WebView não medidas.");
            report.put("settings", new JSONObject(SecurityUtils.webViewSummary));
        }
        final JSONObject compatibility = (JSONObject) request("compatibility-check", compatibilityRequest.put("report", report));
        // An approved report stays valid for at most one hour.
        synchronized (LicenseState.class) {
            // The expiry is reset first, so a failed or disapproving reply leaves no earlier
            // window open.
            LicenseState.sessionExpiry = 0;
            if (compatibility.optInt("schema") == 1 && compatibility.optBoolean("allowed") && compatibility.optJSONObject("manifest") != null) {
                // valid_for_seconds is clamped to 0 to 3600 and converted to milliseconds. For
                // example 7200 gives 3,600,000 ms, and -5 gives 0, which makes the window already
                // expired.
                LicenseState.sessionExpiry = SystemClock.elapsedRealtime() + Math.min(3600, Math.max(0, compatibility.optInt("valid_for_seconds"))) * 1000L;
            }
        }
        // The manifest only needs "allowed" and a manifest object. Unlike the expiry, it does not
        // check the schema, so a non-1 schema can still set a manifest while sessionExpiry stays
        // at 0.
        manifest = compatibility.optBoolean("allowed") && compatibility.optJSONObject("manifest") != null ? compatibility.getJSONObject("manifest").toString() : null;
    }

}
