/*
 * Decrypts the held note bytes with the typed password, saves that password, parses the result
 * into the shown note and closes the dialog. Any failure leaves the dialog open with an error
 * message.
 */
package com.valmelor.noteclaude

import androidx.compose.runtime.MutableState
import com.valmelor.noteclaude.model.NoteFile
import kotlinx.coroutines.CoroutineScope

/** Decrypts the pending note bytes with the entered password and opens the note on success. */
internal class DecryptNotesAction(
    private val activity: MainActivity,
    private val pendingBytes: MutableState<ByteArray?>,
    private val passwordInput: MutableState<String>,
    private val noteFile: MutableState<NoteFile?>,
    private val showPasswordDialog: MutableState<Boolean>,
    private val passwordError: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val json = CryptoHelper.decrypt(pendingBytes.value!!, passwordInput.value)
            // Saving runs only after decryption succeeds, so a wrong password is never stored, but
            // it runs before parsing, so a parse failure still leaves the password saved.
            PasswordManager.savePassword(activity, passwordInput.value)
            noteFile.value = NoteParser.parse(json)
            showPasswordDialog.value = false
            passwordError.value = null
        } catch (e: InvalidPasswordException) {
            passwordError.value = "Wrong password, try again"
        } catch (e: Exception) {
            passwordError.value = "Error: ${e.message}"
        }
    }
}
