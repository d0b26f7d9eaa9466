package com.valmelor.noteclaude

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class InvalidPasswordException : Exception("Wrong password")

/**
 * An encrypted .ncnotes file is the magic NCENC1, a 16-byte salt, a 12-byte IV, then the AES-256-GCM
 * ciphertext (with its tag) of the UTF-8 JSON. The key is PBKDF2WithHmacSHA256 of the password and salt.
 */
object CryptoHelper {
    private val MAGIC = "NCENC1".toByteArray(Charsets.US_ASCII)
    private const val SALT_SIZE = 16
    private const val IV_SIZE = 12
    private const val ITERATIONS = 100000

    fun isEncrypted(bytes: ByteArray): Boolean =
        bytes.size >= MAGIC.size && bytes.copyOf(MAGIC.size).contentEquals(MAGIC)

    /** Throws InvalidPasswordException when the tag does not match; other faults throw as they are. */
    fun decrypt(bytes: ByteArray, password: String): String {
        val ivStart = MAGIC.size + SALT_SIZE
        val dataStart = ivStart + IV_SIZE
        val salt = bytes.copyOfRange(MAGIC.size, ivStart)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).encoded
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes.copyOfRange(ivStart, dataStart)))
        return try {
            String(cipher.doFinal(bytes, dataStart, bytes.size - dataStart), Charsets.UTF_8)
        } catch (_: AEADBadTagException) {
            throw InvalidPasswordException()
        }
    }
}
