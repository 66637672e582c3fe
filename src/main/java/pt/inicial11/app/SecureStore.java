/*
 * Encrypts a session token with AES-GCM under a Keystore key that is created the first time it is
 * needed. Ciphertext and IV are stored as Base64 in a private preferences file. token() reverses
 * this. If decryption fails for any reason, the stored values are wiped, so callers get "" both
 * when no token exists and when it cannot be read.
 */
package pt.inicial11.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Keeps the session token encrypted with a Keystore-bound key. */
final class SecureStore {
    private static final String PREFS = "secure_session";
    private static final String ALIAS = "11inicial_session";
    private final SharedPreferences prefs;

    SecureStore(Context context) { prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Each init draws a fresh IV. It is stored next to the ciphertext because decryption needs it;
     * apply writes to disk asynchronously.
     */
    void saveToken(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        prefs.edit()
            .putString("token", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .apply();
    }

    String token() {
        // Any exception, such as a failed GCM tag check on altered data or a missing key, leads to
        // clear() and "".
        try {
            String encryptedValue = prefs.getString("token", null);
            String ivValue = prefs.getString("iv", null);
            // Returns "" without touching the Keystore when either value is missing.
            if (encryptedValue == null || ivValue == null) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length has to match the length the ciphertext was sealed with.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(ivValue, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(encryptedValue, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ignored) { clear(); return ""; }
    }

    void clear() {
        // Wipes both token and IV but leaves the Keystore key, which later saves reuse.
        prefs.edit().clear().apply();
    }

    /**
     * Loads the Keystore on every call and reuses the key under the fixed alias. Otherwise it
     * generates one restricted to GCM without padding, for encryption and decryption only.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        // The caller never supplies an IV for encryption; saveToken reads the generated one back
        // with getIV.
        return generator.generateKey();
    }
}
