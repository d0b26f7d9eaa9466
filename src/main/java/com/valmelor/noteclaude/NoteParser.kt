/*
 * Parses note JSON into a NoteFile with Gson and splits note content into ordered segments. Inline
 * markers such as [[IMG:name]] or [[DOC:name]] become ImageSegment or DocSegment, and the text
 * between markers becomes TextSegment.
 */
package com.valmelor.noteclaude

import com.google.gson.Gson
import com.valmelor.noteclaude.model.ContentSegment
import com.valmelor.noteclaude.model.DocSegment
import com.valmelor.noteclaude.model.ImageSegment
import com.valmelor.noteclaude.model.NoteFile
import com.valmelor.noteclaude.model.TextSegment

object NoteParser {
    private val gson = Gson()

    fun parse(json: String): NoteFile {
        return gson.fromJson(json, NoteFile::class.java)
    }

    fun parseContentSegments(content: String): List<ContentSegment> {
        val segments = mutableListOf<ContentSegment>()
        // Group 1 is the tag and group 2 is the name, which must be non-empty and contain no ']'.
        val regex = Regex("""\[\[(IMG|DOC):([^\]]+)]]""")

        var lastEnd = 0
        regex.findAll(content).forEach { match ->
            if (match.range.first > lastEnd) {
                segments.add(TextSegment(content.substring(lastEnd, match.range.first)))
            }
            when (match.groupValues[1]) {
                "IMG" -> segments.add(ImageSegment(match.groupValues[2]))
                "DOC" -> segments.add(DocSegment(match.groupValues[2]))
            }
            // For example, "ab[[IMG:x.png]]cd" gives Text "ab", Image "x.png" and Text "cd", while
            // empty content gives an empty list.
            lastEnd = match.range.last + 1
        }

        if (lastEnd < content.length) {
            segments.add(TextSegment(content.substring(lastEnd)))
        }
        return segments
    }
}
