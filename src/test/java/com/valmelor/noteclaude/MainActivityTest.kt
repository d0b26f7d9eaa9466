/*
 * Runs the app end to end under Robolectric. Each test writes files into a temporary folder that
 * DriveServer serves as Drive, points DriveRepository at it, then signs in, refreshes and checks
 * both the screen and what PreferencesManager and PasswordManager kept. The Before step installs
 * the keystore stub and sets the root-URL property before any sign-in builds a Drive client. The
 * After step stops the server and clears the last signed-in account, so the next test starts
 * signed out. encrypt builds files in the format CryptoHelper reads.
 */
package com.valmelor.noteclaude

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.awt.image.BufferedImage
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStub
import stubs.DriveServer

/** The app's jobs, through MainActivity, against the Drive stand-in over a temporary folder. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Created fresh for each test in startDrive.
     */
    private lateinit var server: DriveServer

    @Before fun startDrive() {
        AndroidKeyStoreStub.install()
        server = DriveServer(folder.root)
        // Must be set before getDriveService runs, because the URL is read when the client is
        // built.
        System.setProperty(DriveRepository.ROOT_URL_PROPERTY, server.rootUrl)
    }

    @After fun stopDrive() {
        server.stop()
        GoogleSignIn.lastAccount = null
    }

    /**
     * The file name also serves as the Drive id, as the getLastFileId checks below show.
     */
    private fun notes(name: String, json: String) = File(folder.root, name).writeText(json)

    /**
     * Values are pasted into the JSON raw, so they must not hold quotes or backslashes. children
     * takes other note() strings joined by commas.
     */
    private fun note(title: String, content: String = "", children: String = "") =
        """{"title":"$title","content":"$content","children":[$children]}"""

    private fun refresh() {
        rule.signIn(EMAIL)
        rule.onNodeWithText("Refresh notes").performClick()
        rule.awaitLoaded()
    }

    /**
     * Substring match, so a part of a longer text is enough.
     */
    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertIsDisplayed()

    private fun absent(text: String) = rule.onNodeWithText(text, substring = true).assertDoesNotExist()

    /**
     * hasText matches only the exact text here. It is used for results that appear after the load
     * spinner is gone, such as decryption or cache fills.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Recreating the activity keeps the saved file, the password and the sign-in, like a relaunch.
     */
    private fun restart() {
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    @Test fun startShowsSignIn() {
        shows("NCNotes"); shows("Not signed in"); shows("Sign in with Google")
    }

    @Test fun signInAsksForEmailAndDriveThenShowsAccount() {
        val request = rule.signIn(EMAIL)
        assertEquals(listOf("email", DRIVE_SCOPE), request.getStringArrayExtra(GoogleSignIn.EXTRA_SCOPES)!!.toList())
        shows("Signed in as $EMAIL"); shows("Refresh notes")
    }

    @Test fun cancelledSignInLeavesScreen() {
        rule.onNodeWithText("Sign in with Google").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        rule.waitForIdle()
        shows("Not signed in"); shows("Sign in with Google")
    }

    /**
     * A sign-in without the Drive scope leaves the user signed out. After a full sign-in, the
     * account survives recreation.
     */
    @Test fun previousSignInIsRestoredOnlyWithDriveScope() {
        rule.signIn(EMAIL, "email")
        shows("Not signed in")
        rule.signIn(EMAIL)
        restart()
        shows("Signed in as $EMAIL")
    }

    @Test fun noNotesFileReportsNone() {
        notes("readme.txt", "{}")
        refresh()
        shows("No .ncnotes files found in Drive")
    }

    /**
     * The second file is added after the first is remembered. The relaunch must still open
     * one.ncnotes directly and show no picker, even though two files exist.
     */
    @Test fun singleFileIsOpenedRememberedAndOpenedFirstNextTime() {
        notes("one.ncnotes", """{"notes":[${note("First note")}]}""")
        refresh()
        shows("First note")
        assertEquals("one.ncnotes", PreferencesManager.getLastFileId(rule.activity))
        notes("two.ncnotes", """{"notes":[${note("Second note")}]}""")
        restart()
        // Still signed in after the restart, so no signIn call is needed.
        rule.onNodeWithText("Refresh notes").performClick()
        rule.awaitLoaded()
        shows("First note"); absent("Choose note file")
    }

    /**
     * The saved id names no file, so the download fails. The id is cleared, and a search finds two
     * files, which opens the picker.
     */
    @Test fun goneRememberedFileIsForgottenAndDriveSearched() {
        notes("a.ncnotes", """{"notes":[]}""")
        notes("b.ncnotes", """{"notes":[]}""")
        PreferencesManager.saveLastFile(rule.activity, "gone.ncnotes", "gone.ncnotes")
        refresh()
        shows("Choose note file")
        assertNull(PreferencesManager.getLastFileId(rule.activity))
    }

    /**
     * The bytes are neither encrypted nor JSON, and the failure reaches the status line prefixed
     * with Error.
     */
    @Test fun invalidNotesFileShowsError() {
        notes("bad.ncnotes", "not notes")
        refresh()
        shows("Error: ")
    }

    @Test fun pickerOpensChosenFileAndCancelCloses() {
        notes("a.ncnotes", """{"notes":[${note("From A")}]}""")
        notes("b.ncnotes", """{"notes":[${note("From B")}]}""")
        refresh()
        // Choosing nothing saves no file, so the second refresh searches and shows the picker
        // again.
        rule.onNodeWithText("Cancel").performClick()
        absent("Choose note file")
        rule.onNodeWithText("Refresh notes").performClick()
        rule.awaitLoaded()
        rule.onNodeWithText("b.ncnotes").performClick()
        rule.awaitLoaded()
        shows("From B")
        assertEquals("b.ncnotes", PreferencesManager.getLastFileId(rule.activity))
    }

    /**
     * The first Decrypt uses the empty field and fails, leaving the dialog open. The right
     * password is then typed in, saved, and used silently after the restart.
     */
    @Test fun encryptedFileAsksForPasswordSavesItAndUsesItNextTime() {
        File(folder.root, "secret.ncnotes").writeBytes(encrypt("""{"notes":[${note("Hidden")}]}""", "right"))
        refresh()
        shows("Password required")
        rule.onNodeWithText("Decrypt").performClick()
        waitFor("Wrong password, try again")
        rule.onNodeWithText("Password").performTextInput("right")
        rule.onNodeWithText("Decrypt").performClick()
        waitFor("Hidden")
        assertEquals("right", PasswordManager.getPassword(rule.activity))
        restart()
        rule.onNodeWithText("Refresh notes").performClick()
        rule.awaitLoaded()
        shows("Hidden"); absent("Password required")
    }

    /**
     * The saved password does not decrypt the file, so it is removed and the dialog asks again.
     */
    @Test fun failingSavedPasswordIsDroppedAndAskedAgain() {
        File(folder.root, "secret.ncnotes").writeBytes(encrypt("""{"notes":[]}""", "new"))
        PasswordManager.savePassword(rule.activity, "old")
        refresh()
        shows("Password required")
        assertNull(PasswordManager.getPassword(rule.activity))
        rule.onNodeWithText("Cancel").performClick()
        absent("Password required")
    }

    @Test fun treeShowsNestedNotesAndRefreshListsFiles() {
        notes("tree.ncnotes", """{"notes":[${note("Parent", children = note("Child", children = note("Grandchild")))}, ${note("Sibling")}]}""")
        refresh()
        shows("Parent"); shows("Child"); shows("Grandchild"); shows("Sibling")
        // Exact match, so only the tree's Refresh button is clicked, not Refresh notes. With one
        // file it still opens the picker, unlike the first load.
        rule.onNodeWithText("Refresh").performClick()
        waitFor("Choose note file")
        shows("tree.ncnotes")
    }

    @Test fun noteShowsTextImageAndDocumentAndBackReturnsToTree() {
        ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", File(folder.root, "pic.png"))
        File(folder.root, "doc.pdf").writeText("%PDF-1.4")
        // Splits into Day one, the image, then, the document and end.
        notes("n.ncnotes", """{"notes":[${note("Trip", "Day one [[IMG:pic.png]] then [[DOC:doc.pdf]] end")}]}""")
        refresh()
        rule.onNodeWithText("Trip").performClick()
        shows("Day one"); shows("end")
        // The document button appears only after its file is downloaded into the cache.
        waitFor("doc.pdf")
        rule.onNodeWithContentDescription("pic.png").assertIsDisplayed()
        rule.onNodeWithText("doc.pdf").performClick()
        // The started intent is captured without launching a viewer.
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.valmelor.noteclaude.fileprovider/cache/doc.pdf", view.data.toString())
        rule.onNodeWithText("Back").performClick()
        shows("Refresh")
        rule.onNodeWithText("Trip").performClick()
        shows("Day one")
        // The system back is handled by the screen's BackHandler, like the Back button.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
        absent("Day one"); shows("Trip")
    }

    companion object {
        const val EMAIL = "user@example.com"

        /** A file in the encrypted .ncnotes format that CryptoHelper reads. */
        fun encrypt(json: String, password: String): ByteArray {
            // A fresh random salt and IV on each call make every result different. The sizes, the
            // 100000 iterations and the 256-bit key must match CryptoHelper, or decryption fails
            // as a wrong password.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(password.toCharArray(), salt, 100000, 256)).encoded
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // Layout is magic, 16-byte salt, 12-byte IV, then the ciphertext with its 16-byte tag
            // appended by doFinal.
            return "NCENC1".toByteArray() + salt + iv + cipher.doFinal(json.toByteArray())
        }
    }
}
