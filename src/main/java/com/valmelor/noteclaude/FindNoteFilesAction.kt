/*
 * Fetches the note files from the current Drive into shared state, then either flags the file
 * picker to open or sets a status message when the list is empty.
 */
package com.valmelor.noteclaude

import androidx.compose.runtime.MutableState
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import kotlinx.coroutines.CoroutineScope

/** Lists the note files in Drive and opens the file picker, or reports that none were found. */
internal class FindNoteFilesAction(
    private val activity: MainActivity,
    private val currentDrive: MutableState<Drive?>,
    private val availableFiles: MutableState<List<File>>,
    private val status: MutableState<String>,
    private val showFilePicker: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The Drive must be set before this runs. A null throws here and is reported through
            // the status text like any other failure.
            availableFiles.value = activity.driveRepository.findAllNotesFiles(currentDrive.value!!)
            if (availableFiles.value.isEmpty()) {
                status.value = "No .ncnotes files found in Drive"
            } else {
                showFilePicker.value = true
            }
        } catch (e: Exception) {
            status.value = "Error: ${e.message}"
        }
    }
}
