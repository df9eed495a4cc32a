package app.dalranex;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

import br.com.belrarix.bombash.LicenseState;

public abstract class ProtectedAssets {
  public static byte[] assetKey;
  public static boolean assetsLoaded;
  public static volatile boolean verified;
  public static volatile long verifiedAtMillis;

  public static synchronized void installKey(final Context context, final JSONObject authorization) {
    markAuthorized(context);
    if (!LicenseState.isLicenseValid() ||
        !"31a2cc05258cc56d047bd733968cb730".equals(authorization.optString("release_id")) || !"0.9.38".equals(authorization.optString("version"))) {
      throw new SecurityException("Autorização de código inválida.");
    }
    final Object value = authorization.remove("key");
    if (!(value instanceof String)) throw new SecurityException("Autorização incompleta.");
    final byte[] decodedKey = Base64.decode((String) value, Base64.DEFAULT);
    if (decodedKey.length != 32) { Arrays.fill(decodedKey, (byte) 0); throw new SecurityException("Autorização incompleta."); }
    synchronized (ProtectedAssets.class) {
      if (assetKey != null) Arrays.fill(assetKey, (byte) 0);
      assetsLoaded = false;
    }
    assetKey = decodedKey;
  }

  public static synchronized void ensureAuthorized(final Context context) {
    if (verified && SystemClock.elapsedRealtime() - verifiedAtMillis < 60_000) return;
    markAuthorized(context);
  }

  public static synchronized void markAuthorized(final Context context) {
    verified = true;
    verifiedAtMillis = SystemClock.elapsedRealtime();
  }

  public static byte[] loadProtectedAsset(final Context context, final String assetName)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    ensureAuthorized(context);
    final AssetManager assets = context.getAssets();
    final String entry;
    switch (assetName) {
      case "core.js": entry = "p/df0f3016c8c15636720e04053edbf3a6.bin"; break;
      case "updater.js": entry = "p/e08027b894ace3a719daf0072672043b.bin"; break;
      case "integration.js": entry = "p/ca0348973c2495beb7e1c1f478bdc5f7.bin"; break;
      case "slice-assist.js": entry = "p/e029af82aab3f2f910383948492d02bd.bin"; break;
      case "native/arm64-v8a/gpengine.so": entry = "p/2c095dd7327e96966fd88def82d6c5fb.bin"; break;
      case "native/armeabi-v7a/gpengine.so": entry = "p/b282d6d1c3c0385de1f13dae5b4ffaad.bin"; break;
      case "native/x86_64/gpengine.so": entry = "p/a0ea1f30f670dfd1ebb2471d185b8ae2.bin"; break;
      case "native/x86/gpengine.so": entry = "p/45e526c11ae260974b7d8211b1f20b2e.bin"; break;
      case "account/index.html": entry = "p/6c357858415de7a070f41841930b2d37.bin"; break;
      case "account/account.css": entry = "p/b187a46b108714e41a24508adacdeb91.bin"; break;
      case "account/account.js": entry = "p/73f45284d3993849e380f5e7111a31da.bin"; break;
      case "account/scene.svg": entry = "p/e34b37e6d696e3600fbe3dc87776ab09.bin"; break;
      default: throw new SecurityException("Unknown protected asset");
    }
    final byte[] encrypted;
    try (InputStream file = assets.open(entry); ByteArrayOutputStream loaded = new ByteArrayOutputStream()) {
      final byte[] buffer = new byte[8192];
      for (int count; (count = file.read(buffer)) != -1;) {
        if (loaded.size() + count > 16_000_000) throw new SecurityException("Arquivo protegido inválido.");
        loaded.write(buffer, 0, count);
      }
      encrypted = loaded.toByteArray();
    }
    // Account assets are decrypted without the installed key.
    byte[] assetKey = null;
    if (!assetName.startsWith("account/")) synchronized (ProtectedAssets.class) { if (ProtectedAssets.assetKey != null) assetKey = ProtectedAssets.assetKey.clone(); }
    try {
      if (!assetName.startsWith("account/") && !LicenseState.isLicenseValid()) throw new SecurityException("Acesso expirado.");
      return SecurityUtils.decryptProtectedAsset(assetName, encrypted, assetKey);
    } finally {
      Arrays.fill(encrypted, (byte) 0);
      if (assetKey != null) Arrays.fill(assetKey, (byte) 0);
    }
  }

  public static String readAsset(final Context context, final String assetName)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (assetName.equals("room-fix.js") || assetName.equals("core.js") || assetName.equals("slice-assist.js") || assetName.equals("integration.js")) {
      try {
        final InputStream input = context.getAssets().open("motor/" + assetName);
        final java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        final byte[] scratch = new byte[4096];
        for (int length; (length = input.read(scratch)) > 0;) buffer.write(scratch, 0, length);
        input.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
      } catch (final Exception missing) {
        return "/*gp-own-aim missing*/\n";
      }
    }
    final byte[] raw = loadProtectedAsset(context, assetName);
    try { return new String(raw, StandardCharsets.UTF_8); }
    finally { Arrays.fill(raw, (byte) 0); }
  }

  public static String extractUnique(final String source, final String expression, final int group,
      final String label) {
    final Matcher first = Pattern.compile(expression).matcher(source);
    if (!first.find()) throw new IllegalArgumentException("Integração incompatível: " + label);
    final String value = first.group(group);
    if (first.find()) throw new IllegalArgumentException("Integração ambígua: " + label);
    return value;
  }

  public static java.util.ArrayList parseCsvLine(final String line) {
    final java.util.ArrayList<String> result = new java.util.ArrayList<>();
    final StringBuilder cell = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      final char current = line.charAt(i);
      if (current == '"') {
        if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') { cell.append('"'); i++; }
        else quoted = !quoted;
      } else if (current == ',' && !quoted) { result.add(cell.toString()); cell.setLength(0); }
      else cell.append(current);
    }
    if (quoted) throw new IllegalArgumentException("CSV inválido");
    result.add(cell.toString());
    return result;
  }

  public static java.util.ArrayList fetchServerList() throws IOException {
    final HttpURLConnection connection = (HttpURLConnection) new URL("https://www.vpngate.net/api/iphone/").openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    connection.setRequestProperty("Accept", "text/plain");
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Diretório indisponível (" + connection.getResponseCode() + ").");
      }
      final String csv;
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream content = new ByteArrayOutputStream()) {
        final byte[] chunk = new byte[8192];
        for (int count; (count = input.read(chunk)) != -1;) {
          if (content.size() + count > 6_000_000) throw new IOException("Lista acima do limite.");
          content.write(chunk, 0, count);
        }
        csv = new String(content.toByteArray(), StandardCharsets.UTF_8);
      }
      final java.util.ArrayList<ServerInfo> servers = new java.util.ArrayList<>();
      final java.util.HashMap<String, Integer> columns = new java.util.HashMap<>();
      final java.util.HashSet<String> addresses = new java.util.HashSet<>();
      for (final String row : csv.split("\\r?\\n")) {
        if (row.startsWith("#HostName,")) {
          final java.util.ArrayList<String> names = parseCsvLine(row.substring(1));
          for (int i = 0; i < names.size(); i++) columns.put(names.get(i), i);
          continue;
        }
        if (row.startsWith("#") || row.startsWith("*") || row.isEmpty() || columns.isEmpty()) continue;
        try {
          final java.util.ArrayList<String> cells = parseCsvLine(row);
          final ServerInfo server = new ServerInfo();
          final String host = cells.get(columns.get("HostName"));
          server.ip = cells.get(columns.get("IP"));
          server.label = cells.get(columns.get("CountryLong"));
          server.pingMs = Long.parseLong(cells.get(columns.get("Ping")));
          server.speedBps = Long.parseLong(cells.get(columns.get("Speed")));
          server.score = Long.parseLong(cells.get(columns.get("Score")));
          final String encoded = cells.get(columns.get("OpenVPN_ConfigData_Base64"));
          if (encoded.length() > 200_000 || !server.ip.matches("[0-9.]{7,15}") || !addresses.add(server.ip)) continue;
          server.config = new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
          if (server.config.contains("<ca>") && server.config.matches("(?s).*\\bremote\\s+.*") && server.config.length() <= 150_000) servers.add(server);
        } catch (final RuntimeException ignored) {}
      }
      servers.sort(new ServerSpeedComparator());
      if (servers.isEmpty()) throw new IOException("Nenhum servidor disponível. Tente atualizar a lista.");
      return servers;
    } finally { connection.disconnect(); }
  }
}
