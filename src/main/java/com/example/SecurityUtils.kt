/*
 * Checks that the running app is signed with one fixed certificate and carries an accepted package
 * name. It also guards the license fields in the "browser_configs" preferences with a salted
 * SHA-256 hash. saveLicenseStateSecurely writes the fields and their hash together.
 * isLicenseStateValid rebuilds the hash through generateLicenseIntegrityHash and compares it with
 * the stored one. A field changed by any other path no longer matches its hash.
 */
package com.example

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log

import java.security.MessageDigest

object SecurityUtils {

    /**
     * Expected SHA-256 fingerprint of the APK signing certificate.
     */
    private const val EXPECTED_SIGNATURE_SHA256 = "E9:8E:55:D2:5A:ED:AB:A0:7B:34:93:96:5D:E6:2E:6F:75:1E:E3:B5:C2:F4:C9:27:51:58:FD:2A:29:A8:21:17"
    /**
     * The salt goes last in the hashed string, so changing it makes every saved hash fail
     * verification until the state is saved again.
     */
    private const val INTEGRITY_SALT = "INTEGRITY_SALT_PLACEHOLDER"

    /**
     * Checks if the application has been tampered with by validating its package signature
     * against the expected SHA-256 fingerprint.
     */
    fun isAppTampered(context: Context): Boolean {
        // The helper returns null when no signer is found or any exception occurs, and both cases
        // count as tampered.
        val currentSignature = getSigningCertificateSha256(context) ?: run {
            Log.e("SecurityUtils", "Signature check failed: No signing certificate found!")
            return true // Tampered or completely corrupted signature
        }
        
        // The helper emits uppercase hex joined by colons, so stripping colons and lowercasing
        // lets "AB:CD" and "abcd" compare equal.
        val expectedNormalized = EXPECTED_SIGNATURE_SHA256.replace(":", "").lowercase()
        val currentNormalized = currentSignature.replace(":", "").lowercase()
        
        if (expectedNormalized != currentNormalized) {
            Log.e("SecurityUtils", "CRITICAL WARNING: Signature tampered! Expected: $expectedNormalized, Got: $currentNormalized")
            return true
        }
        
        // The package name must be the app's own or lie under com.aistudio.
        if (context.packageName != "com.example" && !context.packageName.startsWith("com.aistudio.")) {
            Log.e("SecurityUtils", "CRITICAL WARNING: Package name is invalid: ${context.packageName}")
            return true
        }

        return false
    }

    private fun getSigningCertificateSha256(context: Context): String? {
        try {
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNATURES
                )
            }

            val signatures: Array<android.content.pm.Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // A null signingInfo leaves signatures null, and the method then returns null.
                packageInfo.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                packageInfo.signatures
            }

            if (signatures == null || signatures.isEmpty()) {
                return null
            }

            // Only the first signer is hashed and any further signers are ignored.
            val cert = signatures[0].toByteArray()
            val md = MessageDigest.getInstance("SHA-256")
            val publicKey = md.digest(cert)

            // Each byte becomes two uppercase hex digits, so bytes 0x0A and 0xFF give "0A:FF", and
            // a 32-byte digest gives 95 characters.
            return publicKey.joinToString(":") { "%02X".format(it) }
        } catch (e: Exception) {
            Log.e("SecurityUtils", "Error checking signature", e)
            return null
        }
    }

    /**
     * Generates a salted SHA-256 hash of the license state to protect against manual
     * modification of local SharedPreferences.
     */
    fun generateLicenseIntegrityHash(licenseKey: String, activationTime: Long, isTrialActive: Boolean): String {
        return try {
            // Fields are joined by colons, so key "K", time 5 and trial true hash the text
            // "K:5:true:" followed by the salt.
            val input = "$licenseKey:$activationTime:$isTrialActive:$INTEGRITY_SALT"
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
            // NO_WRAP keeps the 44-character result on one line, so it can be compared with the
            // stored string exactly.
            Base64.encodeToString(hashBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            "ERROR"
        }
    }

    /**
     * Verifies the local SharedPreferences license state against the stored integrity hash
     * to verify it hasn't been manually tampered with.
     */
    fun isLicenseStateValid(context: Context): Boolean {
        val sharedPrefs = context.getSharedPreferences("browser_configs", Context.MODE_PRIVATE)
        val isActivated = sharedPrefs.getBoolean("is_activated", false)
        
        // If not activated, no integrity hash is required
        if (!isActivated) return true

        // Missing values fall back to "" and 0, which generally will not reproduce the hash that
        // was saved.
        val licenseKey = sharedPrefs.getString("license_key", "") ?: ""
        val activationTime = sharedPrefs.getLong("license_activation_time", 0L)
        val isTrialActive = sharedPrefs.getBoolean("is_trial_active", false)
        val storedHash = sharedPrefs.getString("license_integrity_hash", "") ?: ""

        val calculatedHash = generateLicenseIntegrityHash(licenseKey, activationTime, isTrialActive)

        // An empty or missing stored hash fails even when the fields are present.
        if (storedHash.isBlank() || storedHash != calculatedHash) {
            Log.e("SecurityUtils", "CRITICAL WARNING: License tamper attempt detected!")
            return false
        }
        return true
    }

    /**
     * Saves the activation details together with a matching integrity hash
     * so the license passes integrity verification.
     */
    fun saveLicenseStateSecurely(
        context: Context,
        licenseKey: String,
        activationTime: Long,
        isTrialActive: Boolean,
        isActivated: Boolean
    ) {
        val sharedPrefs = context.getSharedPreferences("browser_configs", Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        if (isActivated) {
            val hash = generateLicenseIntegrityHash(licenseKey, activationTime, isTrialActive)
            editor.putString("license_key", licenseKey)
                .putLong("license_activation_time", activationTime)
                .putBoolean("is_trial_active", isTrialActive)
                .putBoolean("is_activated", true)
                .putString("license_integrity_hash", hash)
        } else {
            // Deactivation leaves license_key and the activation time stored but removes the hash.
            // isLicenseStateValid then returns true early because is_activated is false.
            editor.putBoolean("is_activated", false)
                .putBoolean("is_trial_active", false)
                .remove("license_integrity_hash")
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following isLicenseStateValid in the same process sees the new values.
        editor.apply()
    }
}
