/*
 * Downloads note images and documents from Drive into the app cache directory and publishes them
 * as name-to-file maps through StateFlows the UI can observe. Each load call launches a coroutine
 * in viewModelScope and adds an entry only after the download returns. A failed download adds
 * nothing, so a later call for the same name tries again.
 */
package com.valmelor.noteclaude

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.api.services.drive.Drive
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NoteViewModel(
    private val context: Context,
    private val driveRepository: DriveRepository,
    private val drive: Drive
) : ViewModel() {

    /**
     * Keyed by the filename passed to loadImage, with values being the downloaded files under
     * cacheDir.
     */
    private val _imageCache = MutableStateFlow<Map<String, File>>(emptyMap())
    val imageCache: StateFlow<Map<String, File>> = _imageCache

    private val _docCache = MutableStateFlow<Map<String, File>>(emptyMap())
    val docCache: StateFlow<Map<String, File>> = _docCache

    fun loadImage(filename: String) {
        if (_imageCache.value.containsKey(filename)) return
        viewModelScope.launch {
            try {
                val file = driveRepository.downloadImage(drive, filename, context.cacheDir)
                // A new map is assigned instead of being changed in place, so the StateFlow sees a
                // different value and emits it to collectors.
                _imageCache.value = _imageCache.value + (filename to file)
            } catch (e: Exception) {
                // silently ignore
            }
        }
    }

    fun loadDoc(filename: String) {
        if (_docCache.value.containsKey(filename)) return
        viewModelScope.launch {
            try {
                val file = driveRepository.downloadDoc(drive, filename, context.cacheDir)
                _docCache.value = _docCache.value + (filename to file)
            } catch (e: Exception) {
                // silently ignore
            }
        }
    }
}
