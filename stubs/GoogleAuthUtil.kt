// Stand-in for play-services-auth-base's token service, which needs Google Play services on a device:
// the members and exception classes that GoogleAccountCredential calls and catches.
package com.google.android.gms.auth

import android.content.Context
import java.util.UUID

object GoogleAuthUtil {
    /** A fresh bearer token for the account and scope; the Drive stand-in asks only that there is one. */
    @JvmStatic
    fun getToken(context: Context, accountName: String, scope: String): String = UUID.randomUUID().toString()

    @JvmStatic
    fun clearToken(context: Context, token: String) {}
}

open class GoogleAuthException(message: String?) : Exception(message)

open class UserRecoverableAuthException(message: String?) : GoogleAuthException(message)

class GooglePlayServicesAvailabilityException(message: String?) : UserRecoverableAuthException(message)
