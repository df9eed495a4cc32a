/*
 * Checks for updates, downloads and hands off new versions of the app, and builds signed key
 * proofs. checkForUpdate accepts a manifest only if its RSA signature verifies against the
 * embedded public key and its fields pass format checks. downloadAndInstall streams the APK to a
 * cache file while counting and hashing it, and compares it with the installed app before
 * launching the installer. Proofs are ECDSA signatures from a P-256 key kept in the Android
 * keystore and created on first use.
 */
package app.dalranex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateManager {

  /**
   * Fixed 32-hex release identifier. It is sent with every proof and is also part of the signed
   * message.
   */
  private static final String RELEASE_ID = "31a2cc05258cc56d047bd733968cb730";

  /**
   * Keystore alias of the proof key. The key pair is generated once and then reused.
   */
  private static final String PROOF_KEY_ALIAS = "rae7779a9d696833ec9ed8b47-key-proof-v1";

  @SneakyThrows
  public static JSONObject checkForUpdate(PanelClient panel) {
    JSONObject response =
        (JSONObject) panel.request("app-update", null);
    // An unpublished update returns available false without reading the envelope.
    if (!response.optBoolean("published")) {
      return new JSONObject().put("available", false);
    }

    JSONObject envelope =
        response.getJSONObject("envelope");
    // The signature covers the raw decoded payload bytes, and the manifest is parsed from those
    // same bytes only after they verify.
    byte[] payloadBytes =
        Base64.decode(envelope.getString("payload"), Base64.DEFAULT);
    Signature signature = Signature.getInstance("SHA256withRSA");
    java.security.PublicKey publicKey =
        KeyFactory.getInstance("RSA")
            .generatePublic(
                new X509EncodedKeySpec(
                    Base64.decode(
                        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAwJJhZbWl/qsSrVTnsU66F7890urJoHlwlqLDml0RUKRyNu72fMbfITgwQTVqL4/RDOBp8NR01TyrwtLMCf+sLs4NsD1MJmfrbQzWr3Vu9HYUuY+wheGrBXuhpqU9rhj6Vj1azYur8wSbFoR+Z6IjjLdYcvwKcNZLBErQ8sTxWR/6ZZeP7V5Hm9cJzBBiaOn751lM80fve2d2s2g8LYauwgGsbRGdSL5wQX9IGhhnnKNJ/8F17Hx/sct77+FddEysKYhgpjKhb6DXBvUvC24If+N1Ihq06dt66e5Uf3uvjFVZkIzQ6iGPjRGbY2t+hxsRWdesIFScUKtZtOa+OuhY3W0YvdfnP8vSKbJp5Bs1AclKf+BWChHw23FekZnZ13Hzc7is8vmStCQvKuTPc7/04KYREWCRZF2x8T+/O3PLziK0CmANFwIec3wboiOrnE0MIFd9VVs6Byy40mF3QYgNd1cvJAGBbHWP5Lv9dAfU50+0hS5ziVZV3N+IZY2nYH+9AgMBAAE=",
                        Base64.DEFAULT)));
    signature.initVerify(publicKey);
    signature.update(payloadBytes);
    if (!signature.verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))) {
      throw new SecurityException("Assinatura inválida.");
    }

    // announcement comes from the unsigned outer response. notes is therefore the one manifest
    // field not covered by the signature, and it is added after verification.
    JSONObject manifest = new JSONObject(new String(payloadBytes, "UTF-8"));
    String notes = response.optString("announcement", "");
    if (!notes.isEmpty()) {
      manifest.put("notes", notes);
    }
    // size must be 1,000 to 20,000,000 bytes, sha256 must be 64 lowercase hex digits, and version
    // must be three dot-separated numbers such as 1.4.2. Any other value, or a missing field,
    // rejects the whole manifest.
    int size = manifest.getInt("size");
    if (size < 1000
        || size > 20_000_000
        || !manifest.getString("sha256").matches("[a-f0-9]{64}")
        || !manifest.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
      throw new Exception("Pacote inválido.");
    }

    PackageInfo info =
        panel.context.getPackageManager().getPackageInfo(panel.context.getPackageName(), 0);
    // getLongVersionCode exists only from API 28, so older releases read the int versionCode.
    long installedVersion =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    manifest.put("installed_version_code", installedVersion);
    // Only version codes are compared. A manifest code of 42 against an installed 41 gives true,
    // and 41 against 41 gives false.
    manifest.put("available", manifest.getLong("version_code") > installedVersion);
    return manifest;
  }

  /**
   * Hex-encodes a SHA-256 digest as two lowercase digits per byte. Masking with 255 maps each byte
   * to 0 to 255, so 0x0a prints as 0a and -1 prints as ff.
   */
  public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
      hex.append(String.format(Locale.ROOT, "%02x", value & 255));
    }
    return hex.toString();
  }

  /**
   * Builds a signed proof that binds a server challenge to this install's keystore key, the
   * release id, a timestamp and hashes of the tank and server ids. The challenge needs schema 1, a
   * 64-hex id and a validity of 1 to 60 seconds. The id and context values are format-checked
   * before signing, and any mismatch throws SecurityException.
   */
  public static JSONObject buildAuthProof(
      JSONObject challenge,
      long timestamp,
      String tankId,
      String serverId)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
          SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
    String challengeId = challenge.optString("challenge");
    if (challenge.optInt("schema") != 1
        || !challengeId.matches("[a-f0-9]{64}")
        || challenge.optInt("valid_for_seconds") < 1
        || challenge.optInt("valid_for_seconds") > 60) {
      throw new SecurityException("Desafio de autorização inválido.");
    }
    KeyStore keystore = loadProofKeyStore();
    Certificate certificate = keystore.getCertificate(PROOF_KEY_ALIAS);
    // The public key is sent as base64 of its X.509 encoding. Its bytes are decoded back so that
    // the message hashes exactly what is sent.
    String publicKey =
        Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
    byte[] publicKeyBytes = Base64.decode(publicKey, Base64.NO_WRAP);
    if (!challengeId.matches("[a-f0-9]{64}")
        || !RELEASE_ID.matches("[a-f0-9]{32}")
        || timestamp < 26
        || !tankId.matches("[a-f0-9]{64}")
        || !serverId.matches("[a-zA-Z0-9_-]{32,128}")) {
      throw new SecurityException("Contexto de autorização inválido.");
    }
    // Each field ends with a newline, the last one included, so a verifier must rebuild the string
    // byte for byte. The tank and server ids appear only as SHA-256 hex, not in clear.
    String message =
        "GP-KEY-PROOF-1\nPOST\nasset-key\n" + challengeId + "\n" + RELEASE_ID + "\n"
            + timestamp + "\n" + sha256Hex(publicKeyBytes) + "\n"
            + sha256Hex(tankId.getBytes(StandardCharsets.UTF_8))
            + "\n" + sha256Hex(serverId.getBytes(StandardCharsets.UTF_8)) + "\n";
    Signature signature = Signature.getInstance("SHA256withECDSA");
    // AndroidKeyStore entries take no password, hence the null.
    signature.initSign((PrivateKey) loadProofKeyStore().getKey(PROOF_KEY_ALIAS, null));
    signature.update(message.getBytes(StandardCharsets.UTF_8));
    return new JSONObject()
        .put("release_id", RELEASE_ID)
        .put("public_key", publicKey)
        .put("challenge", challengeId)
        .put("proof", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
  }

  /**
   * synchronized so that two threads cannot both find the alias missing and each generate a key
   * pair under it.
   */
  public static synchronized KeyStore loadProofKeyStore()
      throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
    KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore instance must be loaded with null before it can be queried.
    keystore.load(null);
    String alias = PROOF_KEY_ALIAS;
    if (!keystore.containsAlias(alias)) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
      // The key may only sign and verify, with SHA-256 as its sole digest, matching the
      // SHA256withECDSA use in buildAuthProof.
      generator.initialize(
          new KeyGenParameterSpec.Builder(
                  alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
              .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
              .setDigests(KeyProperties.DIGEST_SHA256)
              .build());
      generator.generateKeyPair();
    }
    return keystore;
  }

  @SneakyThrows
  public static JSONObject downloadAndInstall(Activity activity, PanelClient panel) {
    // Calling checkForUpdate here means every install attempt verifies the manifest signature and
    // fields again.
    JSONObject manifest = checkForUpdate(panel);
    if (!manifest.optBoolean("available")) {
      throw new ProtectedAssetException("O aplicativo já está atualizado.",409);
    }

    PackageManager packageManager = activity.getPackageManager();
    // Without install permission, the user is sent to grant it on the UI thread and the caller
    // receives permission_required. No download happens in that case.
    if (!packageManager.canRequestPackageInstalls()) {
      activity.runOnUiThread(
          new InstallLauncher(activity, 0));
      return new JSONObject().put("permission_required", true);
    }

    // Bytes go to update.tmp first, and only a fully checked file is renamed to update.apk.
    File temporary = new File(activity.getCacheDir(), "update.tmp");
    File target = new File(activity.getCacheDir(), "update.apk");
    SharedPreferences prefs = panel.prefs;
    String server = prefs.getString("server", "https://downloads.example");
    HttpURLConnection connection =
        (HttpURLConnection)
            new URL(server + "/downloads/BelraRix-" + manifest.getInt("version_code") + ".apk")
                .openConnection();
    // Redirects are not followed, so any response other than 200, a redirect included, ends the
    // attempt.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(30000);
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    int total = 0;
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new Exception("Não foi possível baixar a atualização.");
      }
      try (InputStream input = connection.getInputStream();
          FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = input.read(buffer)) != -1) {
          total += count;
          // The running total stops the download as soon as it passes the declared size, before
          // that chunk is hashed or written. With a declared 5,000,000 bytes, the chunk that
          // brings the total to 5,000,001 or more throws.
          if (total > manifest.getInt("size")) {
            throw new Exception("Tamanho inválido.");
          }
          digest.update(buffer, 0, count);
          output.write(buffer, 0, count);
        }
      }
      StringBuilder actual = new StringBuilder();
      for (byte value : digest.digest()) {
        actual.append(String.format(Locale.ROOT, "%02x", value & 255));
      }
      // After the stream ends, the file must match the declared size exactly as well as the hash,
      // so a short file is rejected too.
      if (total != manifest.getInt("size")
          || !actual.toString().equals(manifest.getString("sha256"))) {
        throw new Exception("Arquivo de atualização inválido.");
      }

      PackageInfo installed =
          packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
      PackageInfo candidate =
          packageManager.getPackageArchiveInfo(temporary.getPath(), PackageManager.GET_SIGNATURES);
      // A null candidate means the file could not be read as a package. Otherwise its name,
      // version code and version name must match the manifest and this app, and its signing
      // certificates must equal the installed ones.
      if (candidate == null
          || !activity.getPackageName().equals(candidate.packageName)
          || candidate.versionCode != manifest.getInt("version_code")
          || !manifest.getString("version").equals(candidate.versionName)
          || !Arrays.equals(installed.signatures, candidate.signatures)) {
        throw new Exception("Assinatura Android ou versão incompatível.");
      }
      // A leftover update.apk is removed first so that the rename has a free target.
      if (target.exists() && !target.delete()) {
        throw new Exception("Não foi possível preparar a atualização.");
      }
      if (!temporary.renameTo(target)) {
        throw new Exception("Não foi possível salvar a atualização.");
      }
      activity.runOnUiThread(
          new InstallLauncher(activity, 1));
      return new JSONObject().put("installer_opened", true);
    } finally {
      connection.disconnect();
      if (temporary.exists()) {
        temporary.delete();
      }
    }
  }
}
