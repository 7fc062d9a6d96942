// Stand-in for androidx.security:security-crypto, not the library: MasterKey names the key that
// EncryptedSharedPreferences (this package) would encrypt with. No key is created in the Android
// Keystore (a device service Robolectric does not have), and nothing reads the scheme; see
// EncryptedSharedPreferences.
package androidx.security.crypto;

import android.content.Context;

public final class MasterKey {
    public enum KeyScheme {
        AES256_GCM
    }

    private MasterKey() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            return this;
        }

        public MasterKey build() {
            // Unlike the library's build(), this declares no GeneralSecurityException or
            // IOException.
            return new MasterKey();
        }
    }
}
