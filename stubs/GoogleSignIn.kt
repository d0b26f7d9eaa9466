// Stand-in for Google Play services' sign-in (play-services-auth), which is not rebuilt here: only the
// members that the app and GoogleAccountCredential call. The sign-in intent carries the requested
// scopes; whoever answers it (the launcher or a test, for the user's choice of account) returns the
// account name under AccountManager.KEY_ACCOUNT_NAME and the granted scopes under EXTRA_SCOPES.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_SCOPES = "scopes"

    /** The account of the last successful sign-in, kept for the life of the process. */
    var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context) = lastAccount

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Task(null, IllegalStateException("Sign-in cancelled"))
        val scopes = data.getStringArrayExtra(EXTRA_SCOPES).orEmpty().map(::Scope).toSet()
        return Task(GoogleSignInAccount(name, scopes).also { lastAccount = it }, null)
    }
}

class GoogleSignInOptions private constructor(val scopes: Set<Scope>) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableSet()
        fun requestEmail() = apply { scopes += Scope("email") }
        fun requestScopes(scope: Scope, vararg more: Scope) = apply { scopes += scope; scopes += more }
        fun build() = GoogleSignInOptions(scopes)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(emptySet())
    }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
            .putExtra(GoogleSignIn.EXTRA_SCOPES, options.scopes.map { it.scopeUri }.toTypedArray())
}

class GoogleSignInAccount(val email: String, val grantedScopes: Set<Scope>) {
    val account get() = Account(email, "com.google")
}
