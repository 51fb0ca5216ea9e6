/*
 * Robolectric test of SecureTokenStore: a saved token reads back through a new store and is not
 * stored as plaintext. Altered or malformed stored bytes make read throw.
 */
package in.ixletia.saathi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureTokenStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("saathi_secure", Context.MODE_PRIVATE);

    @Before public void setUp() throws Exception { ApiFront.reset(); }

    @Test public void tokenIsKeptEncryptedAndAlteredOrCorruptBlobsAreRefused() throws Exception {
        new SecureTokenStore(app).save("tok-arjun");
        SecureTokenStore store = new SecureTokenStore(app);
        assertEquals("tok-arjun", store.read());
        byte[] blob = Base64.decode(prefs.getString("bearer_token", null), Base64.NO_WRAP);
        // ISO-8859-1 maps each byte to one char, so this scans the raw decoded bytes for the
        // plaintext.
        assertFalse(new String(blob, "ISO-8859-1").contains("tok-arjun"));

        // Flipping one bit of the last byte must fail the authentication tag check.
        blob[blob.length - 1] ^= 1;
        prefs.edit().putString("bearer_token", Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
        assertThrows(javax.crypto.AEADBadTagException.class, store::read);

        // Base64 that decodes fine but does not parse as a stored token is a separate failure from
        // a bad tag: IllegalStateException, not a crypto exception.
        byte[] corrupt = ByteBuffer.allocate(20).putInt(99).array();
        prefs.edit().putString("bearer_token", Base64.encodeToString(corrupt, Base64.NO_WRAP)).commit();
        assertEquals("Corrupt token", assertThrows(IllegalStateException.class, store::read).getMessage());

        store.clear();
        assertNull(store.read());
    }
}
