/*
 * Static helpers for asset integrity, protected asset decryption, WebView setup and device checks.
 * sha256Hex hashes a stream, and toHex renders the digest as lowercase hex. collectAssetHashes
 * maps each file under an asset path to its hash, and recordAssetHash checks one file against a
 * manifest. decryptProtectedAsset authenticates and unpacks the GP3 format, then zeroes its key
 * material. configureWebView stores a JSON description of its settings in webViewSummary, and
 * collectTamperFlags packs device signals into a bitmask that describeFlags turns into Portuguese
 * text.
 */
package app.dalranex;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SecurityUtils {

    // Two key shares, combined by XOR for "account/" assets (placeholder values).
    public static final byte[] KEY_SHARE_A = new byte[32];
    public static final byte[] KEY_SHARE_B = new byte[32];
    public static String label;
    public static long lastCheckTime;

    public static String cachedHash;

    /**
     * Written by configureWebView with either the description JSON text or null when describing
     * failed; volatile so other threads see the latest write.
     */
    public static volatile String webViewSummary;

    /**
     * Walks the asset tree depth-first, recursing into any child whose own listing is non-empty
     * and hashing the rest. An empty asset means the root, so keys have no leading slash: asset
     * "img" with child "a.png" gives key "img/a.png".
     */
    public static void collectAssetHashes(Context context, String asset, JSONObject output) throws IOException, NoSuchAlgorithmException, JSONException {
        String[] children = context.getAssets().list(asset);
        if (children == null) throw new IllegalStateException("Assets indisponíveis.");
        // Sorting fixes the visiting order, so repeated walks put entries in the same order.
        Arrays.sort(children);
        for (String child : children) {
            String path = asset.isEmpty() ? child : asset + "/" + child;
            String[] grandChildren = context.getAssets().list(path);
            if (grandChildren != null && grandChildren.length > 0) collectAssetHashes(context, path, output);
            else try (InputStream inputStream = context.getAssets().open(path)) {
                output.put(path, sha256Hex(inputStream));
            }
        }
    }

    /**
     * Refuses a downloaded or cached game file unless its SHA-256 is the one that the approved
     * manifest lists for its path under "files".
     */
    public static void recordAssetHash(String asset, byte[] value, JSONObject output) throws IOException, NoSuchAlgorithmException {
        JSONObject files = output.optJSONObject("files");
        // A missing "files" object or path yields an empty expected value, which never equals a
        // 64-character hash, so unlisted files are refused as well.
        String expected = files == null ? "" : files.optString(asset);
        if (!expected.equals(sha256Hex(new ByteArrayInputStream(value)))) throw new SecurityException("Arquivo do jogo não aprovado: " + asset);
    }

    // Format: "GP3\0", 12-byte GCM nonce, then AES-GCM ciphertext of gzip data.
    public static byte[] decryptProtectedAsset(String path, byte[] data, byte[] bundledKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // 33 bytes is the minimum: 4 magic bytes, a 12-byte nonce, a 16-byte GCM tag and at least
        // one ciphertext byte.
        if (data.length < 33 || data.length > 16_000_000 || data[0] != 'G' || data[1] != 'P' || data[2] != '3' || data[3] != 0) throw new SecurityException("Invalid protected asset");
        byte[] authorizedKey = new byte[32];
        byte[] derived = null;
        byte[] plain = null;
        try {
            // Paths under "account/" use the XOR of the two shares; every other path needs a
            // 32-byte key from the caller, or a SecurityException is thrown.
            if (path.startsWith("account/")) {
                for (int i = 0; i < 32; i++) authorizedKey[i] = (byte) (KEY_SHARE_A[i] ^ KEY_SHARE_B[i]);
            } else {
                if (bundledKey == null || bundledKey.length != 32) throw new SecurityException("Online authorization required");
                System.arraycopy(bundledKey, 0, authorizedKey, 0, 32);
            }
            // The associated data ties a fixed header to the asset path, so ciphertext moved to
            // another path fails authentication.
            byte[] aad = ("GP3\n0.9.38\n8300fb27f7e7b0145b5aad92192673f0b7227ef78a264a94535e85c4b8b9360b\n31a2cc05258cc56d047bd733968cb730\n" + path).getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(authorizedKey, "HmacSHA256"));
            // HMAC-SHA256 over that same data gives 32 bytes, so each path gets its own AES-256
            // key.
            derived = mac.doFinal(aad);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Bytes 4 to 15 are the nonce, and the tag is the last 16 bytes. A mismatch in data,
            // key or path makes doFinal throw AEADBadTagException, a BadPaddingException.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(data, 4, 16)));
            cipher.updateAAD(aad);
            plain = cipher.doFinal(data, 16, data.length - 16);
            try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(plain));
                    WipingByteStream output = new WipingByteStream()) {
                byte[] buffer = new byte[8192];
                try {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Output size is checked before each write, so a small compressed input
                        // cannot expand past 16,000,000 bytes.
                        if (output.size() + read > 16_000_000) throw new SecurityException("Protected asset too large");
                        output.write(buffer, 0, read);
                    }
                    return output.toByteArray();
                } finally {
                    Arrays.fill(buffer, (byte) 0);
                }
            }
        } finally {
            // Runs on every exit, success or failure; the returned array is not cleared here.
            Arrays.fill(authorizedKey, (byte) 0);
            if (derived != null) Arrays.fill(derived, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    public static String sha256Hex(InputStream input) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65_536];
        int read;
        while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        return toHex(digest.digest());
    }

    public static String toHex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff stops sign extension, so byte 0xAB prints as "ab" and not as a
        // negative number.
        for (byte b : value) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }

    /**
     * Settings are applied before describeWebSettings reads them back, so the summary reflects the
     * configured state. If reading fails, the summary is cleared and an IllegalStateException is
     * thrown.
     */
    public static void configureWebView(WebView webView) {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);
        // describeWebSettings reports the resulting string, suffix included.
        s.setUserAgentString(WebSettings.getDefaultUserAgent(webView.getContext()) + " webtonative");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        WebView.setWebContentsDebuggingEnabled(false);
        try {
            webViewSummary = describeWebSettings(webView).toString();
        } catch (Exception e) {
            webViewSummary = null;
            throw new IllegalStateException("Não foi possível medir o WebView.", e);
        }
    }

    public static JSONObject describeWebSettings(WebView webView) throws JSONException {
        WebSettings s = webView.getSettings();
        // Values are read back from the WebView and CookieManager, except "profile", which is
        // always 2, and "debugging", which is always false.
        return new JSONObject()
                .put("profile", 2)
                .put("javascript", s.getJavaScriptEnabled())
                .put("dom_storage", s.getDomStorageEnabled())
                .put("file_access", s.getAllowFileAccess())
                .put("content_access", s.getAllowContentAccess())
                .put("media_gesture", s.getMediaPlaybackRequiresUserGesture())
                .put("mixed_content", s.getMixedContentMode())
                .put("cache", s.getCacheMode())
                .put("wide_viewport", s.getUseWideViewPort())
                .put("overview", s.getLoadWithOverviewMode())
                .put("zoom", s.supportZoom())
                .put("built_in_zoom", s.getBuiltInZoomControls())
                .put("display_zoom", s.getDisplayZoomControls())
                .put("javascript_windows", s.getJavaScriptCanOpenWindowsAutomatically())
                .put("multiple_windows", s.supportMultipleWindows())
                .put("user_agent", s.getUserAgentString())
                .put("cookies", CookieManager.getInstance().acceptCookie())
                .put("third_party_cookies", CookieManager.getInstance().acceptThirdPartyCookies(webView))
                .put("debugging", false);
    }

    /**
     * Bits: 1 root, 2 debugger, 4 test-keys in build tags, 8 emulator-like manufacturer, model or
     * product; native bits 1, 2, 4, 8 map to 16, 32, 64, 128. For example, root with nativeFlags
     * 17 sets 1 and 16, plus 64 because bit 16 lies outside the low four bits, giving 81.
     */
    public static int collectTamperFlags(boolean root, boolean debugger, String tags, String manufacturer, String model, String products, int nativeFlags) {
        int flags = 0;
        if (root) flags |= 1;
        if (debugger) flags |= 2;
        if ((tags == null ? "" : tags.toLowerCase(Locale.ROOT)).contains("test-keys")) flags |= 4;
        // Null build strings become empty, so a missing field never sets a bit or throws.
        manufacturer = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
        model = model == null ? "" : model.toLowerCase(Locale.ROOT);
        products = products == null ? "" : products.toLowerCase(Locale.ROOT);
        // Manufacturer is matched by prefix or substring, model by substring and product only
        // exactly, so "ranchu64" does not count.
        if (manufacturer.startsWith("generic") || manufacturer.contains("emulator") || model.contains("sdk_gphone") || model.contains("android sdk built for") || model.contains("emulator") || products.equals("goldfish") || products.equals("ranchu")) flags |= 8;
        // A negative value means no native result; unknown native bits count as an incomplete check.
        if (nativeFlags >= 0) {
            if ((nativeFlags & 1) != 0) flags |= 16;
            if ((nativeFlags & 2) != 0) flags |= 32;
            if ((nativeFlags & 4) != 0) flags |= 64;
            if ((nativeFlags & 8) != 0) flags |= 128;
            if ((nativeFlags & ~0xf) != 0) flags |= 64;
        }
        return flags;
    }

    /**
     * Builds user-facing text for collectTamperFlags output. The text states that nothing is blocked,
     * and 0 does not prove the absence of tampering.
     */
    public static String describeFlags(int value) {
        // Zero gets its own sentence. Any other value starts with the no-block notice and adds one
        // phrase per set bit, each ending in "; ", with 128 listed before 64.
        if (value == 0) return "Nenhum sinal positivo nesta amostra; isso não comprova ausência de alteração.";
        StringBuilder result = new StringBuilder("Observação, sem bloqueio automático: ");
        if ((value & 1) != 0) result.append("caminho associado a root; ");
        if ((value & 2) != 0) result.append("depurador Java; ");
        if ((value & 4) != 0) result.append("assinatura de teste do sistema; ");
        if ((value & 8) != 0) result.append("indício de emulador; ");
        if ((value & 16) != 0) result.append("processo rastreado; ");
        if ((value & 32) != 0) result.append("nome de biblioteca de instrumentação; ");
        if ((value & 128) != 0) result.append("instruções do cálculo alteradas em memória; ");
        if ((value & 64) != 0) result.append("verificação incompleta; ");
        return result.toString();
    }

}
