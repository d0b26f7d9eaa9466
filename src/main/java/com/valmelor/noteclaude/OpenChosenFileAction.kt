/*
 * Opens the file the user picked from the list. It remembers the file as last used, downloads it
 * with the Drive client that LoadNotesAction stored, and passes the bytes to the activity's
 * loader.
 */
package com.valmelor.noteclaude

import androidx.compose.runtime.MutableState

import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.valmelor.noteclaude.model.NoteFile

import kotlinx.coroutines.CoroutineScope

class OpenChosenFileAction(
    private val activity: MainActivity,
    private val file: File,
    private val isLoading: MutableState<Boolean>,
    private val showFilePicker: MutableState<Boolean>,
    private val noteFile: MutableState<NoteFile?>,
    private val currentDrive: MutableState<Drive?>,
    private val pendingBytes: MutableState<ByteArray?>,
    private val showPasswordDialog: MutableState<Boolean>,
    private val status: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isLoading.value = true
        // Closes the picker and clears the shown note first, so the old note is not displayed
        // during the download.
        showFilePicker.value = false
        noteFile.value = null
        try {
            // Saved before the download, so even a failed download leaves it remembered for
            // LoadNotesAction's fast path.
            PreferencesManager.saveLastFile(activity, file.id, file.name)
            // Set by LoadNotesAction; if it is still null, this throws and the error shows in the
            // status.
            val drive = currentDrive.value!!
            val bytes = activity.driveRepository.downloadFileBytes(drive, file.id)
            activity.loadFromBytes(
                noteFile,
                pendingBytes,
                showPasswordDialog,
                bytes,
            )
        } catch (e: Exception) {
            status.value = "Error: ${e.message}"
        }
        isLoading.value = false
    }
}
