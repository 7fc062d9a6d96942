// Stand-in for androidx.security:security-crypto, not the library: MasterKey names the key that
// EncryptedSharedPreferences (this package) would encrypt with. No key is created in the Android
// Keystore (a device service Robolectric does not have); see EncryptedSharedPreferences.
package androidx.security.crypto;

import android.content.Context;

public final class MasterKey {
    public static final String DEFAULT_MASTER_KEY_ALIAS = "_androidx_security_master_key_";

    public enum KeyScheme {
        AES256_GCM
    }

    private final String keyAlias;
    private final KeyScheme keyScheme;

    MasterKey(String keyAlias, KeyScheme keyScheme) {
        this.keyAlias = keyAlias;
        this.keyScheme = keyScheme;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    @Override
    public String toString() {
        return "MasterKey{keyAlias=" + keyAlias + ", keyScheme=" + keyScheme + "}";
    }

    public static final class Builder {
        private final String keyAlias;
        private KeyScheme keyScheme;

        public Builder(Context context) {
            this(context, DEFAULT_MASTER_KEY_ALIAS);
        }

        public Builder(Context context, String keyAlias) {
            this.keyAlias = keyAlias;
        }

        public Builder setKeyScheme(KeyScheme keyScheme) {
            this.keyScheme = keyScheme;
            return this;
        }

        public MasterKey build() {
            if (keyScheme == null) {
                throw new IllegalArgumentException("setKeyScheme must be called before build()");
            }
            return new MasterKey(keyAlias, keyScheme);
        }
    }
}
