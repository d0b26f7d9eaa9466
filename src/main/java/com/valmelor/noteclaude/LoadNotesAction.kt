/*
 * Loads the user's notes from Google Drive and reports progress through shared Compose states; it
 * is a suspend function object that runs with a coroutine scope. It first tries the file id
 * remembered in PreferencesManager. If that download or load throws, it forgets the file and
 * searches Drive for all notes files instead. A single match is remembered and loaded, and several
 * matches go to the file-picker states.
 */
package com.valmelor.noteclaude

import androidx.compose.runtime.MutableState

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.valmelor.noteclaude.model.NoteFile

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

class LoadNotesAction(
    private val activity: MainActivity,
    private val isLoading: MutableState<Boolean>,
    private val status: MutableState<String>,
    private val account: MutableState<GoogleSignInAccount?>,
    private val currentDrive: MutableState<Drive?>,
    private val noteFile: MutableState<NoteFile?>,
    private val pendingBytes: MutableState<ByteArray?>,
    private val showPasswordDialog: MutableState<Boolean>,
    private val availableFiles: MutableState<List<File>>,
    private val showFilePicker: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the try so the loading flag covers the whole attempt, including the Drive
        // search.
        isLoading.value = true
        status.value = "Loading notes..."
        try {
            loadNotes()
        } catch (e: Exception) {
            status.value = "Error: ${e.message}"
        }
        // Cleared after the catch, so it resets whether loadNotes returns or throws an Exception.
        isLoading.value = false
    }

    private suspend fun loadNotes() {
        val repository = activity.driveRepository
        // Needs a signed-in account; a null account throws here, and invoke shows that as the
        // error status.
        val drive = repository.getDriveService(account.value!!)
        // Kept in shared state so OpenChosenFileAction can download a picked file with this same
        // client.
        currentDrive.value = drive

        // Try last-used file first (fast path)
        val lastFileId = PreferencesManager.getLastFileId(activity)
        val lastFileName = PreferencesManager.getLastFileName(activity)
        if (lastFileId != null) {
            status.value = "Loading ${lastFileName ?: "notes"}..."
            try {
                val bytes = repository.downloadFileBytes(drive, lastFileId)
                activity.loadFromBytes(
                    noteFile,
                    pendingBytes,
                    showPasswordDialog,
                    bytes,
                )
                // The fast path succeeded, so the Drive search below is skipped.
                return
            } catch (e: CancellationException) {
                // A stopped load stops here; the saved file stays for the next one.
                throw e
            } catch (e: Exception) {
                // Forgets a saved file that could not be downloaded or loaded so the next run does
                // not retry it, then falls through to the search.
                PreferencesManager.clearLastFile(activity)
            }
        } else {
            // No saved file — search Drive
            status.value = "Searching Drive..."
        }

        // Reached when no file was saved or the saved one failed.
        val files = repository.findAllNotesFiles(drive)
        when {
            files.isEmpty() -> {
                status.value = "No .ncnotes files found in Drive"
            }

            files.size == 1 -> {
                val file = files[0]
                // Remembered before the download so the next run takes the fast path straight to
                // this file.
                PreferencesManager.saveLastFile(activity, file.id, file.name)
                val bytes = repository.downloadFileBytes(drive, file.id)
                activity.loadFromBytes(
                    noteFile,
                    pendingBytes,
                    showPasswordDialog,
                    bytes,
                )
            }

            else -> {
                // No file is loaded here; the user's pick from this list finishes the load.
                availableFiles.value = files
                showFilePicker.value = true
            }
        }
    }
}
