/*
 * Wraps the Drive client for the rest of the app. getDriveService builds a read-only client for a
 * signed-in account. The other methods take that client and either list every .ncnotes file or
 * fetch a file's bytes or a named attachment. Nothing is kept between calls, so callers build the
 * Drive once and pass it to each method they use.
 */
package com.valmelor.noteclaude

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the signed-in user's Drive; the network calls run on Dispatchers.IO. */
class DriveRepository(private val context: Context) {

    /**
     * The credential asks only for the read-only Drive scope. The root URL is read from the system
     * property each time a client is built, so setting the property later does not change a Drive
     * that already exists.
     */
    fun getDriveService(account: GoogleSignInAccount): Drive {
        val credential = GoogleAccountCredential.usingOAuth2(context, listOf(DriveScopes.DRIVE_READONLY))
        credential.selectedAccount = account.account
        return Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
            .setRootUrl(System.getProperty(ROOT_URL_PROPERTY) ?: Drive.DEFAULT_ROOT_URL)
            .setApplicationName("NCNotes")
            .build()
    }

    /**
     * Keeps asking for pages until nextPageToken comes back null, so results on later pages are
     * not lost.
     */
    suspend fun findAllNotesFiles(drive: Drive): List<File> = withContext(Dispatchers.IO) {
        val files = mutableListOf<File>()
        var pageToken: String? = null
        do {
            val page = drive.files().list()
                .setQ("name contains '$EXTENSION' and trashed = false")
                .setFields("nextPageToken, files(id, name)")
                .setPageToken(pageToken)
                .execute()
            // A page without a files field adds nothing. The endsWith test keeps only names that
            // end in the extension, so a.ncnotes.bak is dropped even if the contains query
            // returned it.
            files += page.files.orEmpty().filter { it.name.endsWith(EXTENSION) }
            pageToken = page.nextPageToken
        } while (pageToken != null)
        files
    }

    /**
     * Holds the whole file body in memory and returns it as one array.
     */
    suspend fun downloadFileBytes(drive: Drive, fileId: String): ByteArray = withContext(Dispatchers.IO) {
        ByteArrayOutputStream().also { drive.files().get(fileId).executeMediaAndDownloadTo(it) }.toByteArray()
    }

    suspend fun downloadImage(drive: Drive, filename: String, cacheDir: java.io.File) = downloadNamed(drive, filename, cacheDir)

    suspend fun downloadDoc(drive: Drive, filename: String, cacheDir: java.io.File) = downloadNamed(drive, filename, cacheDir)

    /** Saves the Drive file of that name into cacheDir, under its own name. */
    private suspend fun downloadNamed(drive: Drive, filename: String, cacheDir: java.io.File): java.io.File =
        withContext(Dispatchers.IO) {
            // Backslashes are doubled before quotes are escaped. The other order would double the
            // backslash just added for each quote. For example, it's becomes it\'s.
            val escaped = filename.replace("\\", "\\\\").replace("'", "\\'")
            // When several files share the name, only the first one returned is used. When none
            // match, FileNotFoundException is thrown with the name.
            val file = drive.files().list().setQ("name = '$escaped' and trashed = false").setFields("files(id, name)")
                .execute().files.orEmpty().firstOrNull() ?: throw java.io.FileNotFoundException(filename)
            // Only the last path part of the name is kept, so a/b.png is written as
            // cacheDir/b.png. An existing file of that name is overwritten.
            val target = java.io.File(cacheDir, java.io.File(filename).name)
            target.outputStream().use { drive.files().get(file.id).executeMediaAndDownloadTo(it) }
            target
        }

    companion object {
        /** A system property that points the Drive client at another server; Drive's own when unset. */
        const val ROOT_URL_PROPERTY = "ncnotes.drive.rootUrl"
        /**
         * Used both in the search query and in the suffix filter.
         */
        private const val EXTENSION = ".ncnotes"
    }
}
