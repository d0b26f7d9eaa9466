/*
 * Hosts the whole Compose UI for signing in with Google, picking a note file from Drive, unlocking
 * encrypted notes and browsing them. MainScreen owns every piece of UI state as a remembered
 * MutableState and hands those holders to action objects launched on its coroutine scope, so the
 * actions change the screen by writing state rather than calling back. Which screen shows depends
 * only on whether a note file is loaded and a note is selected. The file-picker and password
 * dialogs are drawn on top of whichever screen is showing. loadFromBytes turns downloaded bytes
 * into a NoteFile, or asks for a password when the bytes are encrypted and no stored password
 * works. Sign-in results arrive through onActivityResult, which rebuilds the UI so the stored
 * account is read again.
 */
package com.valmelor.noteclaude

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import com.valmelor.noteclaude.model.Note
import com.valmelor.noteclaude.model.NoteFile
import com.valmelor.noteclaude.ui.theme.NoteClaudeTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Created on first access and then reused for the life of this activity instance; the activity
     * itself is passed as the constructor argument.
     */
    internal val driveRepository: DriveRepository by lazy { DriveRepository(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            NoteClaudeTheme {
                MainScreen()
            }
        }
    }

    @Composable
    fun MainScreen() {
        val scope = rememberCoroutineScope()
        // Each value is kept both as its MutableState holder and as a delegated variable: the
        // holder is what the launched actions receive and write to, and the delegate gives plain
        // reads and writes inside this composable. All of it is remembered, so it survives
        // recomposition but not a new setContent call.
        val accountState = remember { mutableStateOf<GoogleSignInAccount?>(null) }
        var account by accountState
        val noteFileState = remember { mutableStateOf<NoteFile?>(null) }
        val noteFile by noteFileState
        val selectedNoteState = remember { mutableStateOf<Note?>(null) }
        var selectedNote by selectedNoteState
        val statusState = remember { mutableStateOf("Not signed in") }
        var status by statusState
        val isLoadingState = remember { mutableStateOf(false) }
        val isLoading by isLoadingState
        val showFilePickerState = remember { mutableStateOf(false) }
        var showFilePicker by showFilePickerState
        val availableFilesState = remember { mutableStateOf<List<File>>(emptyList()) }
        val availableFiles by availableFilesState
        val currentDriveState = remember { mutableStateOf<Drive?>(null) }
        val currentDrive by currentDriveState
        val showPasswordDialogState = remember { mutableStateOf(false) }
        var showPasswordDialog by showPasswordDialogState
        val pendingBytesState = remember { mutableStateOf<ByteArray?>(null) }
        val passwordErrorState = remember { mutableStateOf<String?>(null) }
        var passwordError by passwordErrorState

        // Restore sign-in if already logged in
        LaunchedEffect(Unit) {
            // Runs once per composition of MainScreen, which also covers the fresh composition
            // created after a successful sign-in.
            val last = GoogleSignIn.getLastSignedInAccount(this@MainActivity)
            // An account is restored only if it was granted the Drive read-only scope. Otherwise
            // account stays null and the status keeps its initial text, so the sign-in button is
            // shown.
            if (last != null && last.grantedScopes.contains(Scope(DriveScopes.DRIVE_READONLY))) {
                account = last
                status = "Signed in as ${last.email}"
            }
        }

        NoteClaudeTheme {
            when {
                // Branch order matters: the detail view needs both values, so it is checked before
                // the tree view, which needs only the note file.
                noteFile != null && selectedNote != null -> {
                    NoteDetailScreen(
                        note = selectedNote!!,
                        onBack = { selectedNote = null },
                        viewModel = remember(noteFile) {
                            // The view model is rebuilt only when noteFile changes, and then keeps
                            // its state while other values recompose. currentDrive!! assumes the
                            // Drive client is already set whenever a note file is loaded; if it is
                            // still null this line throws.
                            NoteViewModel(this@MainActivity, driveRepository, currentDrive!!)
                        },
                    )
                }

                noteFile != null -> {
                    // Tapping a note stores it in selectedNote, which switches the when above to
                    // the detail screen. Refresh starts the file search, which receives the Drive,
                    // file-list, status and picker holders to fill in.
                    NoteTreeScreen(
                        notes = noteFile!!.notes,
                        onNoteClick = { selectedNote = it },
                        onRefreshClick = {
                            scope.launch(
                                block = FindNoteFilesAction(
                                    this@MainActivity, currentDriveState, availableFilesState,
                                    statusState, showFilePickerState
                                )
                            )
                        },
                    )
                }

                else -> {
                    // Shown while no note file is loaded; this covers signed out, loading and
                    // signed in without notes.
                    Scaffold(modifier = Modifier.fillMaxSize()) { padding ->
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(padding)
                                .padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("NCNotes", style = MaterialTheme.typography.headlineLarge)
                            Spacer(Modifier.height(16.dp))
                            Text(status, style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.height(32.dp))

                            // Three cases, checked in order: with no account only sign-in is
                            // offered; while isLoading is true a spinner replaces the button;
                            // otherwise the button starts loading notes with the full set of state
                            // holders.
                            if (account == null) {
                                Button(onClick = { signIn() }) {
                                    Text("Sign in with Google")
                                }
                            } else if (isLoading) {
                                CircularProgressIndicator()
                            } else {
                                Button(onClick = {
                                    scope.launch(
                                        block = LoadNotesAction(
                                            this@MainActivity, isLoadingState, statusState, accountState,
                                            currentDriveState, noteFileState, pendingBytesState,
                                            showPasswordDialogState, availableFilesState, showFilePickerState
                                        )
                                    )
                                }) {
                                    Text("Refresh notes")
                                }
                            }
                        }
                    }
                }
            }

            // File picker dialog
            if (showFilePicker && availableFiles.isNotEmpty()) {
                // The dialog needs the picker flag and at least one file. If the flag is true but
                // the list is empty, nothing is drawn and the flag stays set. Tapping outside the
                // dialog only clears the flag.
                AlertDialog(
                    onDismissRequest = { showFilePicker = false },
                    title = { Text("Choose note file") },
                    text = {
                        Column {
                            // Each Drive file becomes one button, and a tap launches the open
                            // action for that specific file.
                            availableFiles.forEach { file ->
                                TextButton(onClick = {
                                    scope.launch(
                                        block = OpenChosenFileAction(
                                            this@MainActivity, file, isLoadingState, showFilePickerState,
                                            noteFileState, currentDriveState, pendingBytesState,
                                            showPasswordDialogState, statusState
                                        )
                                    )
                                }) {
                                    Text(file.name)
                                }
                            }
                        }
                    },
                    confirmButton = {},
                    dismissButton = {
                        TextButton(onClick = { showFilePicker = false }) { Text("Cancel") }
                    },
                )
            }

            // Password dialog
            if (showPasswordDialog) {
                // The typed text is remembered inside this if block, so it is dropped when the
                // dialog closes and starts empty the next time the dialog appears.
                val inputState = remember { mutableStateOf("") }
                var input by inputState
                // Dismissing by tapping outside only hides the dialog and leaves any error message
                // set, while Cancel also clears passwordError. The pending bytes are kept either
                // way.
                AlertDialog(
                    onDismissRequest = { showPasswordDialog = false },
                    title = { Text("Password required") },
                    text = {
                        Column {
                            Text("Enter password to decrypt notes:")
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = input,
                                onValueChange = { input = it },
                                label = { Text("Password") },
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                                isError = passwordError != null,
                                supportingText = {
                                    passwordError?.let {
                                        // This line appears only while passwordError holds a
                                        // message, and the field is marked as an error at the same
                                        // time.
                                        Text(it, color = MaterialTheme.colorScheme.error)
                                    }
                                },
                            )
                        }
                    },
                    confirmButton = {
                        Button(onClick = {
                            scope.launch(
                                block = DecryptNotesAction(
                                    this@MainActivity, pendingBytesState, inputState, noteFileState,
                                    showPasswordDialogState, passwordErrorState
                                )
                            )
                        }) { Text("Decrypt") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showPasswordDialog = false; passwordError = null }) {
                            Text("Cancel")
                        }
                    },
                )
            }
        }
    }

    /**
     * Returns true when a NoteFile was parsed and stored, and false when a password is needed. In
     * the false case the raw bytes are placed in pendingBytes and the password dialog is raised,
     * so a later decrypt attempt can use them.
     */
    internal suspend fun loadFromBytes(
        noteFile: MutableState<NoteFile?>,
        pendingBytes: MutableState<ByteArray?>,
        showPasswordDialog: MutableState<Boolean>,
        bytes: ByteArray,
    ): Boolean {
        return when {
            // Only two outcomes are checked: CryptoHelper.isEncrypted decides between the password
            // path and plain JSON.
            CryptoHelper.isEncrypted(bytes) -> {
                // A stored password is tried silently first, so the user is asked only when none
                // is stored or the stored one fails.
                val saved = PasswordManager.getPassword(this)
                if (saved != null) {
                    try {
                        val json = CryptoHelper.decrypt(bytes, saved)
                        noteFile.value = NoteParser.parse(json)
                        return true
                    } catch (_: InvalidPasswordException) {
                        // The stored password is removed once it fails, so later loads prompt
                        // instead of retrying it.
                        PasswordManager.clearPassword(this)
                        pendingBytes.value = bytes
                        showPasswordDialog.value = true
                        return false
                    }
                } else {
                    pendingBytes.value = bytes
                    showPasswordDialog.value = true
                    return false
                }
            }
            else -> {
                // Unencrypted bytes are read as UTF-8 JSON and parsed directly, with no password
                // involved.
                val json = String(bytes, Charsets.UTF_8)
                noteFile.value = NoteParser.parse(json)
                return true
            }
        }
    }

    private fun signIn() {
        // Email and the Drive read-only scope are requested, which is the scope the restore step
        // above checks for.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(DriveScopes.DRIVE_READONLY))
            .build()
        val client = GoogleSignIn.getClient(this, gso)
        // The result comes back through onActivityResult, matched by RC_SIGN_IN.
        startActivityForResult(client.signInIntent, RC_SIGN_IN)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws if sign-in did not succeed. The catch below then swallows it,
                // so the current screen stays as it was.
                task.getResult(Exception::class.java)
                // Setting the content again discards all remembered state and composes a new
                // MainScreen, whose LaunchedEffect then picks up the newly signed-in account.
                setContent {
                    NoteClaudeTheme {
                        MainScreen()
                    }
                }
            } catch (_: Exception) {}
        }
    }

    companion object {
        /**
         * Request code used to recognise the Google sign-in result in onActivityResult.
         */
        private const val RC_SIGN_IN = 1001
    }
}
