package app.dalranex;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecurePrefs {
  public final SharedPreferences prefs;

  public SecurePrefs(final Context context) {
    prefs = context.getSharedPreferences("rae7779a9d696833ec9ed8b47-secure-v1", Context.MODE_PRIVATE);
  }

  public static SecretKey getOrCreateKey()
      throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
      NoSuchProviderException, UnrecoverableEntryException, CertificateException {
    final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias("rae7779a9d696833ec9ed8b47-account-v1")) {
      return ((KeyStore.SecretKeyEntry) keyStore.getEntry("rae7779a9d696833ec9ed8b47-account-v1", null))
          .getSecretKey();
    }
    final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
    keyGenerator.init(new KeyGenParameterSpec.Builder("rae7779a9d696833ec9ed8b47-account-v1",
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return keyGenerator.generateKey();
  }

  public synchronized String decrypt(final String key) {
    try {
      final String stored = prefs.getString(key, "");
      if (stored.isEmpty()) return "";
      // Stored as "<iv>:<ciphertext>", with the preference key as additional authenticated data.
      final String[] parts = stored.split(":", 2);
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
      cipher.updateAAD(key.getBytes("UTF-8"));
      return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
    } catch (final Exception e) { prefs.edit().remove(key).commit(); return ""; }
  }

  public synchronized void encrypt(final String key, final String plain)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
      NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (plain == null || plain.isEmpty()) { prefs.edit().remove(key).commit(); return; }
    final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
    cipher.updateAAD(key.getBytes("UTF-8"));
    final String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" +
        Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    if (!prefs.edit().putString(key, value).commit()) {
      throw new IllegalStateException("Falha ao salvar dados protegidos.");
    }
  }
}
