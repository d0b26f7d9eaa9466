/*
 * Lists a note file's notes as an indented tree under a Refresh button. NoteTreeScreen sets up the
 * scrolling column and passes the top-level list to NoteBranch. NoteBranch draws each title and
 * then recurses into its children one level deeper. The result is depth-first: a parent, its whole
 * subtree, then its next sibling.
 */
package com.valmelor.noteclaude

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valmelor.noteclaude.model.Note

/** The file's notes as a tree: each title indented under its parent. */
@Composable
fun NoteTreeScreen(notes: List<Note>, onNoteClick: (Note) -> Unit, onRefreshClick: () -> Unit) {
    Scaffold(modifier = Modifier.fillMaxSize()) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            Button(onClick = onRefreshClick) { Text("Refresh") }
            NoteBranch(notes, 0, onNoteClick)
        }
    }
}

/**
 * Each level adds 24 dp of start padding, so depth 2 is indented 48 dp. The recursion has no depth
 * limit, and every note is composed at once, not lazily. Padding comes after clickable, so the
 * indent is part of the touch area.
 */
@Composable
private fun NoteBranch(notes: List<Note>, depth: Int, onNoteClick: (Note) -> Unit) {
    notes.forEach { note ->
        Text(
            note.title,
            Modifier.fillMaxWidth().clickable { onNoteClick(note) }.padding(start = (24 * depth).dp, top = 12.dp, bottom = 12.dp),
        )
        NoteBranch(note.children, depth + 1, onNoteClick)
    }
}
