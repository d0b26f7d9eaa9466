// Stand-in for Google Play services' Task: a finished task with its result or its failure.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val exception: Exception?) {
    /** The result, or the failure thrown as it is. */
    fun <X : Throwable> getResult(exceptionType: Class<X>): T = result ?: throw exception!!
}
