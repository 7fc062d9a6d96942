// Stand-in for androidx.security:security-crypto, not the library: create() hands back the PLAIN
// SharedPreferences file of that name. Nothing is encrypted, because the library's key lives in
// the Android Keystore, a device service that Robolectric does not provide.
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class EncryptedSharedPreferences {
    public enum PrefKeyEncryptionScheme {
        AES256_SIV
    }

    public enum PrefValueEncryptionScheme {
        AES256_GCM
    }

    private EncryptedSharedPreferences() {
    }

    public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
                                           PrefKeyEncryptionScheme prefKeyEncryptionScheme,
                                           PrefValueEncryptionScheme prefValueEncryptionScheme)
            throws GeneralSecurityException, IOException {
        // masterKey and both schemes go unread; the library encrypts each key and value with them.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
