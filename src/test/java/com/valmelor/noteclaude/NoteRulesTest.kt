/*
 * Tests the rules that note parsing and decryption keep. The content string is split into text,
 * image and document segments. A note file is read with its missing fields taking their defaults.
 * CryptoHelper.decrypt is run on bytes made by MainActivityTest.encrypt, and the test checks which
 * faults it maps to InvalidPasswordException.
 */
package com.valmelor.noteclaude

import com.valmelor.noteclaude.model.DocSegment
import com.valmelor.noteclaude.model.ImageSegment
import com.valmelor.noteclaude.model.Note
import com.valmelor.noteclaude.model.TextSegment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules that the jobs rest on: content segments, the note file's defaults and decryption. */
class NoteRulesTest {
    @Test fun contentSplitsAroundImageAndDocMarkers() {
        // An empty image marker is not split out: "[[IMG:]]" stays inside the text segment " b
        // [[IMG:]] ", while the named markers on either side become their own segments.
        assertEquals(
            listOf(TextSegment("a"), ImageSegment("x.png"), TextSegment(" b [[IMG:]] "), DocSegment("d.pdf")),
            NoteParser.parseContentSegments("a[[IMG:x.png]] b [[IMG:]] [[DOC:d.pdf]]"),
        )
    }

    @Test fun fieldsMissingFromTheFileTakeTheirDefaults() {
        assertEquals(listOf(Note("Only a title")), NoteParser.parse("""{"notes":[{"title":"Only a title"}]}""").notes)
        // A file with no "notes" key still parses, and gives an empty list rather than failing.
        assertEquals(emptyList<Note>(), NoteParser.parse("{}").notes)
    }

    @Test fun decryptRejectsWrongOrEmptyPasswordAndThrowsOtherFaultsAsTheyAre() {
        val bytes = MainActivityTest.encrypt("""{"notes":[]}""", "right")
        assertEquals("""{"notes":[]}""", CryptoHelper.decrypt(bytes, "right"))
        assertThrows(InvalidPasswordException::class.java) { CryptoHelper.decrypt(bytes, "wrong") }
        assertThrows(InvalidPasswordException::class.java) { CryptoHelper.decrypt(bytes, "") }
        // Truncated data does not count as a bad password. The IndexOutOfBoundsException comes
        // through unchanged, so only password faults become InvalidPasswordException.
        assertThrows(IndexOutOfBoundsException::class.java) { CryptoHelper.decrypt(bytes.copyOf(20), "right") }
        // Plain JSON bytes are not taken as encrypted.
        assertFalse(CryptoHelper.isEncrypted("""{"notes":[]}""".toByteArray()))
    }
}
