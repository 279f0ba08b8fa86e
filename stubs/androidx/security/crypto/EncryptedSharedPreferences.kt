// Stand-in for androidx.security.crypto.EncryptedSharedPreferences (Jetpack Security): a working
// SharedPreferences over the plain prefs file of the given name, with javax.crypto in place of Tink.
// Keys are encrypted deterministically (AES-GCM under an IV taken from an HMAC of the key, checked
// again on reading: the SIV construction), so a key always maps to one stored name; values are
// typed and encrypted with AES-GCM under a random IV, bound to their encrypted key as associated
// data. The key-encryption and value keys are derived from the MasterKey with HMAC-SHA256, so a new
// instance reads what an earlier one wrote.
package androidx.security.crypto

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedSharedPreferences private constructor(
    private val prefs: SharedPreferences,
    masterKey: MasterKey,
    fileName: String
) : SharedPreferences {
    enum class PrefKeyEncryptionScheme { AES256_SIV }

    enum class PrefValueEncryptionScheme { AES256_GCM }

    private val keySivKey = hmac(masterKey.keyBytes, "key-siv|$fileName")
    private val keyEncKey = hmac(masterKey.keyBytes, "key-enc|$fileName")
    private val valueKey = hmac(masterKey.keyBytes, "value|$fileName")
    private val listeners = java.util.concurrent.CopyOnWriteArraySet<SharedPreferences.OnSharedPreferenceChangeListener>()

    private fun encryptKey(key: String): String {
        val plain = key.toByteArray(Charsets.UTF_8)
        val iv = hmac(keySivKey, plain).copyOf(IV_SIZE)
        return Base64.getEncoder().encodeToString(iv + gcm(Cipher.ENCRYPT_MODE, keyEncKey, iv, null, plain))
    }

    private fun decryptKey(stored: String): String {
        val bytes = Base64.getDecoder().decode(stored)
        val iv = bytes.copyOf(IV_SIZE)
        val plain = gcm(Cipher.DECRYPT_MODE, keyEncKey, iv, null, bytes.copyOfRange(IV_SIZE, bytes.size))
        if (!hmac(keySivKey, plain).copyOf(IV_SIZE).contentEquals(iv)) throw SecurityException("Could not decrypt key")
        return String(plain, Charsets.UTF_8)
    }

    private fun encryptValue(encryptedKey: String, value: Any): String {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { data ->
            when (value) {
                is String -> { data.writeInt(STRING); data.write(value.toByteArray(Charsets.UTF_8)) }
                is Set<*> -> { data.writeInt(STRING_SET); data.writeInt(value.size); value.forEach { data.writeUTF(it as String) } }
                is Int -> { data.writeInt(INT); data.writeInt(value) }
                is Long -> { data.writeInt(LONG); data.writeLong(value) }
                is Float -> { data.writeInt(FLOAT); data.writeFloat(value) }
                is Boolean -> { data.writeInt(BOOLEAN); data.writeBoolean(value) }
            }
        }
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val sealed = gcm(Cipher.ENCRYPT_MODE, valueKey, iv, encryptedKey.toByteArray(Charsets.UTF_8), out.toByteArray())
        return Base64.getEncoder().encodeToString(iv + sealed)
    }

    private fun decryptValue(encryptedKey: String, stored: String): Any {
        val bytes = Base64.getDecoder().decode(stored)
        val plain = gcm(Cipher.DECRYPT_MODE, valueKey, bytes.copyOf(IV_SIZE), encryptedKey.toByteArray(Charsets.UTF_8),
            bytes.copyOfRange(IV_SIZE, bytes.size))
        DataInputStream(ByteArrayInputStream(plain)).use { data ->
            return when (data.readInt()) {
                STRING -> String(plain, 4, plain.size - 4, Charsets.UTF_8)
                STRING_SET -> (1..data.readInt()).mapTo(LinkedHashSet()) { data.readUTF() }
                INT -> data.readInt()
                LONG -> data.readLong()
                FLOAT -> data.readFloat()
                else -> data.readBoolean()
            }
        }
    }

    private fun read(key: String?): Any? {
        // A null key throws here; the library stores it under a fixed placeholder name.
        val encryptedKey = encryptKey(requireNotNull(key))
        return prefs.getString(encryptedKey, null)?.let { decryptValue(encryptedKey, it) }
    }

    override fun getAll(): MutableMap<String, *> =
        prefs.all.entries.associateTo(HashMap()) { (k, v) -> decryptKey(k) to decryptValue(k, v as String) }

    /**
     * A stored value of another type throws ClassCastException here and in the other getters; the
     * library answers the default instead.
     */
    override fun getString(key: String?, defValue: String?): String? = read(key) as String? ?: defValue

    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        read(key) as MutableSet<String>? ?: defValues

    override fun getInt(key: String?, defValue: Int): Int = read(key) as Int? ?: defValue

    override fun getLong(key: String?, defValue: Long): Long = read(key) as Long? ?: defValue

    override fun getFloat(key: String?, defValue: Float): Float = read(key) as Float? ?: defValue

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = read(key) as Boolean? ?: defValue

    override fun contains(key: String?): Boolean = prefs.contains(encryptKey(requireNotNull(key)))

    override fun edit(): SharedPreferences.Editor = Editor()

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners.add(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        listeners.remove(listener)
    }

    /** Collects changes (null means remove) and writes them encrypted on commit or apply. */
    private inner class Editor : SharedPreferences.Editor {
        private val changes = LinkedHashMap<String, Any?>()
        private var clearAll = false

        private fun change(key: String?, value: Any?): Editor {
            changes[requireNotNull(key)] = value
            return this
        }

        override fun putString(key: String?, value: String?) = change(key, value)
        override fun putStringSet(key: String?, values: MutableSet<String>?) = change(key, values?.toSet())
        override fun putInt(key: String?, value: Int) = change(key, value)
        override fun putLong(key: String?, value: Long) = change(key, value)
        override fun putFloat(key: String?, value: Float) = change(key, value)
        override fun putBoolean(key: String?, value: Boolean) = change(key, value)
        override fun remove(key: String?) = change(key, null)
        override fun clear(): Editor {
            clearAll = true
            return this
        }

        override fun commit(): Boolean = write().commit().also { notifyListeners() }

        override fun apply() {
            write().apply()
            notifyListeners()
        }

        private fun write(): SharedPreferences.Editor {
            val editor = prefs.edit()
            if (clearAll) editor.clear()
            for ((key, value) in changes) {
                val encryptedKey = encryptKey(key)
                if (value == null) editor.remove(encryptedKey) else editor.putString(encryptedKey, encryptValue(encryptedKey, value))
            }
            return editor
        }

        private fun notifyListeners() {
            for (key in changes.keys) listeners.forEach { it.onSharedPreferenceChanged(this@EncryptedSharedPreferences, key) }
        }
    }

    companion object {
        private const val IV_SIZE = 12
        private const val STRING = 0
        private const val STRING_SET = 1
        private const val INT = 2
        private const val LONG = 3
        private const val FLOAT = 4
        private const val BOOLEAN = 5

        /**
         * Both scheme arguments are ignored here; the library builds its Tink keysets from them.
         */
        @JvmStatic
        fun create(
            context: Context,
            fileName: String,
            masterKey: MasterKey,
            prefKeyEncryptionScheme: PrefKeyEncryptionScheme,
            prefValueEncryptionScheme: PrefValueEncryptionScheme
        ): SharedPreferences =
            EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), masterKey, fileName)

        private fun hmac(key: ByteArray, data: String): ByteArray = hmac(key, data.toByteArray(Charsets.UTF_8))

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

        private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, aad: ByteArray?, input: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                aad?.let { updateAAD(it) }
                doFinal(input)
            }
    }
}
