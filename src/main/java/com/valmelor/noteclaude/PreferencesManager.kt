/*
 * Remembers the ID and name of the last opened file in its own encrypted preferences file, set up
 * the same way as PasswordManager. Both values are written together in one edit and removed
 * together in one edit, so they are normally present or absent as a pair.
 */
package com.valmelor.noteclaude

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object PreferencesManager {
    private const val PREFS_NAME = "noteclaude_prefs"
    private const val KEY_LAST_FILE_ID    = "last_file_id"
    private const val KEY_LAST_FILE_NAME  = "last_file_name"

    private fun getPrefs(context: Context) = EncryptedSharedPreferences.create(
        context,
        PREFS_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so an
     * immediate getLastFileId already sees the new ID.
     */
    fun saveLastFile(context: Context, fileId: String, fileName: String) {
        getPrefs(context).edit()
            .putString(KEY_LAST_FILE_ID, fileId)
            .putString(KEY_LAST_FILE_NAME, fileName)
            .apply()
    }

    /**
     * Returns null when nothing was saved or after clearLastFile.
     */
    fun getLastFileId(context: Context): String? =
        getPrefs(context).getString(KEY_LAST_FILE_ID, null)

    fun getLastFileName(context: Context): String? =
        getPrefs(context).getString(KEY_LAST_FILE_NAME, null)

    fun clearLastFile(context: Context) {
        getPrefs(context).edit()
            .remove(KEY_LAST_FILE_ID)
            .remove(KEY_LAST_FILE_NAME)
            .apply()
    }
}
