/*
 * Sets up the authentication screen: it initializes app-wide state, builds an AES-256-GCM master
 * key, uses that key to open an encrypted preferences store that it places on SubscriptionPrefs,
 * and only then sets the Compose content.
 */
package com.fenlalin.nativo

import android.os.Bundle
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.core.ActivityBase
import app.core.AppInitializer
import app.core.AuthActivityContent
import app.core.ComposeContentHelper
import app.core.SubscriptionPrefs

class AuthActivity : ActivityBase() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppInitializer.initialize(this)

        // Set up EncryptedSharedPreferences
        val masterKey = MasterKey.Builder(this)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Reassigned on each onCreate, with preference names encrypted by AES256_SIV and values by
        // AES256_GCM.
        SubscriptionPrefs.prefs = EncryptedSharedPreferences.create(
            this,
            "fenlalin_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

        ComposeContentHelper.setContent(
            this,
            composableLambdaInstance(-1544047584, true, AuthActivityContent(this, 1))
        )
    }
}
