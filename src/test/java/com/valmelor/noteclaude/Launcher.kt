package com.valmelor.noteclaude

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreStub
import stubs.DriveServer

const val DRIVE_SCOPE = "https://www.googleapis.com/auth/drive.readonly"

/** Answers the sign-in that the button starts, as the user choosing an account would. */
fun AndroidComposeTestRule<*, out ComponentActivity>.signIn(email: String, vararg scopes: String = arrayOf(DRIVE_SCOPE)): Intent {
    onNodeWithText("Sign in with Google").performClick()
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val answer = Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra(GoogleSignIn.EXTRA_SCOPES, scopes)
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer)
    waitForIdle()
    return request
}

/** Waits until no load is running. */
fun AndroidComposeTestRule<*, *>.awaitLoaded() =
    waitUntil(20_000) { onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }

/**
 * The app's start under Robolectric, its host here. It installs the keystore stand-in, serves the folder
 * given as -Dfolder through the Drive stand-in, signs in as -Daccount, refreshes the notes and saves the
 * screen as target/ncnotes-N.png, one file per window. Not part of the default test run:
 * mvn test -Dtest=Launcher -Dfolder=DIR
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        AndroidKeyStoreStub.install()
        val server = DriveServer(File(System.getProperty("folder") ?: error("name the notes folder with -Dfolder=DIR")))
        System.setProperty(DriveRepository.ROOT_URL_PROPERTY, server.rootUrl)
        rule.signIn(System.getProperty("account") ?: "user@example.com")
        rule.onNodeWithText("Refresh notes").performClick()
        rule.awaitLoaded()
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { index, node ->
            val view = (node.root as ViewRootForTest).view.rootView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/ncnotes-$index.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        server.stop()
    }
}
