// Stand-in for androidx.security.crypto.MasterKey (Jetpack Security): there is no Android Keystore
// under Robolectric, so the app's 256-bit AES master key is made once with javax.crypto and kept in
// the app's private prefs file "androidx_security_master_keys" under the default alias.
package androidx.security.crypto

import android.content.Context
import java.security.SecureRandom
import java.util.Base64

class MasterKey private constructor(internal val keyBytes: ByteArray) {
    enum class KeyScheme { AES256_GCM }

    class Builder(context: Context) {
        private val context = context.applicationContext ?: context
        private var keyScheme: KeyScheme? = null

        fun setKeyScheme(keyScheme: KeyScheme): Builder = apply { this.keyScheme = keyScheme }

        fun build(): MasterKey {
            // Throws IllegalStateException here; the library throws IllegalArgumentException when
            // neither a scheme nor a key spec was set.
            checkNotNull(keyScheme) { "A key scheme must be set" }
            val prefs = context.getSharedPreferences(KEYS_FILE, Context.MODE_PRIVATE)
            synchronized(MasterKey::class.java) {
                val stored = prefs.getString(DEFAULT_ALIAS, null)
                if (stored != null) return MasterKey(Base64.getDecoder().decode(stored))
                val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
                prefs.edit().putString(DEFAULT_ALIAS, Base64.getEncoder().encodeToString(key)).commit()
                return MasterKey(key)
            }
        }
    }

    private companion object {
        const val KEYS_FILE = "androidx_security_master_keys"
        const val DEFAULT_ALIAS = "_androidx_security_master_key_"
    }
}
