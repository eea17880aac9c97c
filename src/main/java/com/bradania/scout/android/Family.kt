package com.bradania.scout.android

import android.content.Context
import android.content.pm.PackageManager
import java.io.File

/**
 * Is this package signed by the given certificate digest? A thin wrapper over
 * [PackageManager.hasSigningCertificate], fail-closed: anything off — an unknown
 * package, a lookup error — answers not-signed rather than throwing.
 */
fun PackageManager.signedWith(pkg: String, digest: ByteArray): Boolean = try {
    // The digest must be the SHA-256 of the signing certificate, not of the APK.
    hasSigningCertificate(pkg, digest, PackageManager.CERT_INPUT_SHA256)
} catch (e: Throwable) {
    // Throwable is caught, so even errors read as not signed.
    false
}

/** The family directory inside the app's files dir. */
fun familyDir(context: Context): File = context.filesDir.resolve("family/latex")
