/*
 * Keeps the server bearer token encrypted in private SharedPreferences, using an AES-GCM key held
 * in the Android Keystore. The constructor guarantees the key exists, so save and read can fetch
 * it directly. Save writes an encrypted blob, read reverses it, and clear deletes only the blob
 * while the key remains.
 */
package in.ixletia.saathi;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureTokenStore {
    private static final String PREFS = "saathi_secure";
    private static final String KEY = "bearer_token";
    private static final String ALIAS = "saathi_native_token_key_v1";
    private final KeyStore keyStore;
    private final SharedPreferences preferences;

    public SecureTokenStore(Context context) throws Exception {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is generated once and never leaves the Keystore. Randomized encryption makes the
        // cipher pick a fresh IV on every encrypt, so save has to store that IV.
        if (!keyStore.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            generator.generateKey();
        }
    }

    public synchronized void save(String token) throws Exception {
        SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // The blob holds a 4-byte big-endian IV length, then the IV, then the ciphertext with its
        // 16-byte tag. For example, a 12-byte IV and a 20-byte token give 4 + 12 + 36 = 52 bytes.
        ByteBuffer blob = ByteBuffer.allocate(4 + cipher.getIV().length + encrypted.length)
            .putInt(cipher.getIV().length).put(cipher.getIV()).put(encrypted);
        preferences.edit().putString(KEY, Base64.encodeToString(blob.array(), Base64.NO_WRAP)).apply();
    }

    public synchronized String read() throws Exception {
        String encoded = preferences.getString(KEY, null);
        // Null means nothing has been saved, or the token was cleared.
        if (encoded == null) return null;
        ByteBuffer blob = ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_WRAP));
        int ivLength = blob.getInt();
        // IV lengths outside 12 to 16, or blobs with no bytes after the IV, are rejected before
        // any decryption.
        if (ivLength < 12 || ivLength > 16 || ivLength >= blob.remaining())
            throw new IllegalStateException("Corrupt token");
        byte[] iv = new byte[ivLength]; blob.get(iv);
        byte[] encrypted = new byte[blob.remaining()]; blob.get(encrypted);
        SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the 16-byte tag that save's cipher appends. doFinal
        // throws if the blob was altered or was encrypted under a different key.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    public void clear() { preferences.edit().remove(KEY).apply(); }
}
