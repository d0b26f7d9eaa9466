package com.valmelor.noteclaude.model

// Gson fills these from a .ncnotes file's JSON; the defaults stand for fields that the file leaves out.
data class NoteFile(val notes: List<Note> = emptyList())

data class Note(val title: String = "", val content: String = "", val children: List<Note> = emptyList())

/** A piece of a note's content, as NoteParser.parseContentSegments splits it. */
sealed class ContentSegment

data class TextSegment(val text: String) : ContentSegment()

data class ImageSegment(val filename: String) : ContentSegment()

data class DocSegment(val filename: String) : ContentSegment()
