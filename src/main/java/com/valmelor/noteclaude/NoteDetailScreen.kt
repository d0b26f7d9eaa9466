/*
 * Shows one note: Back, the title, then the content split into text, image and document segments.
 * Images and documents are fetched through the view model, which publishes files in imageCache and
 * docCache, keyed by filename. The screen collects both flows and recomposes as entries arrive. An
 * image is decoded from its cached file and drawn. A document shows up as a button only once its
 * file is cached, and a tap hands it to another app through a FileProvider URI.
 */
package com.valmelor.noteclaude

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.valmelor.noteclaude.model.DocSegment
import com.valmelor.noteclaude.model.ImageSegment
import com.valmelor.noteclaude.model.Note
import com.valmelor.noteclaude.model.TextSegment

/** A note's title and content: text, images fetched from Drive, and buttons that open its documents. */
@Composable
fun NoteDetailScreen(note: Note, onBack: () -> Unit, viewModel: NoteViewModel) {
    // The system back gesture and the Back button both end in onBack.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val images by viewModel.imageCache.collectAsState()
    val docs by viewModel.docCache.collectAsState()
    // The content is split again only when a note that is not equal to the last one is passed in.
    val segments = remember(note) { NoteParser.parseContentSegments(note.content) }
    Scaffold(modifier = Modifier.fillMaxSize()) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            TextButton(onClick = onBack) { Text("Back") }
            Text(note.title, style = MaterialTheme.typography.headlineSmall)
            segments.forEach { segment ->
                when (segment) {
                    is TextSegment -> Text(segment.text)
                    is ImageSegment -> {
                        // Keyed by filename, so the load starts once per image while it stays on
                        // screen, not on each recomposition caused by cache updates.
                        LaunchedEffect(segment.filename) { viewModel.loadImage(segment.filename) }
                        // Decoding reruns only when the cached File for this name changes. A
                        // missing or undecodable file gives null, and then nothing is drawn.
                        val bitmap = remember(images[segment.filename]) {
                            images[segment.filename]?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
                        }
                        bitmap?.let { Image(it, contentDescription = segment.filename) }
                    }
                    is DocSegment -> {
                        // Started once per document filename, for the same reason as images.
                        LaunchedEffect(segment.filename) { viewModel.loadDoc(segment.filename) }
                        // No button appears until the document is cached. The URI authority is the
                        // package name plus .fileprovider, so for this app it is
                        // com.valmelor.noteclaude.fileprovider, and the read grant lets the
                        // receiving app open it.
                        docs[segment.filename]?.let { file ->
                            Button(onClick = {
                                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW).setDataAndType(uri, context.contentResolver.getType(uri))
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                )
                            }) { Text(segment.filename) }
                        }
                    }
                }
            }
        }
    }
}
