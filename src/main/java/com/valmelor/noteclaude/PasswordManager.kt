/*
 * Keeps a single password string in EncryptedSharedPreferences, with keys encrypted by AES256-SIV
 * and values by AES256-GCM under an AES256-GCM MasterKey. Each call builds the preferences again
 * from the context, so the object holds no state of its own.
 */
package com.valmelor.noteclaude

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object PasswordManager {
    private const val PREFS_NAME  = "noteclaude_secure_prefs"
    private const val KEY_PASSWORD = "notes_password"

    private fun getPrefs(context: Context) = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Returns null when no password was saved or after clearPassword.
     */
    fun getPassword(context: Context): String? =
        getPrefs(context).getString(KEY_PASSWORD, null)

    fun savePassword(context: Context, password: String) {
        getPrefs(context).edit().putString(KEY_PASSWORD, password).apply()
    }

    fun clearPassword(context: Context) {
        getPrefs(context).edit().remove(KEY_PASSWORD).apply()
    }
}
