/*
 * Tests LicenseViewModel's startup checks on the stored license and trial state. Each test writes
 * the "browser_configs" preferences, either directly or through SecurityUtils, and then builds a
 * fresh view model. Building it reads that state and writes corrections back, and tick lets timed
 * work on the main looper run.
 */
package com.example

import android.app.Application
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LicenseStateTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("browser_configs", Context.MODE_PRIVATE)
    private val day = 24L * 60 * 60 * 1000

    /**
     * Advances Robolectric's main looper clock by one second and runs whatever becomes due, such
     * as a countdown step.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun storedActivationWithMissingOrWrongHashIsReset() {
        // A null string removes the hash key, so this covers both an absent hash and a hash that
        // doesn't match.
        for (hash in listOf(null, "forged")) {
            prefs.edit().putBoolean("is_activated", true).putString("license_key", "KEY")
                .putLong("license_activation_time", System.currentTimeMillis()).putString("license_integrity_hash", hash).commit()
            assertFalse(LicenseViewModel(app).isActivated.value)
            // The default is true, so this passes only if false was written back, not if the key
            // was merely removed.
            assertFalse(prefs.getBoolean("is_activated", true))
        }
    }

    @Test
    fun activationExpiresAfterThirtyDays() {
        // Dated 31 days back, which is past thirty days; the 29-day case below must still count as
        // activated.
        SecurityUtils.saveLicenseStateSecurely(app, "OLD", System.currentTimeMillis() - 31 * day, false, true)
        assertFalse(LicenseViewModel(app).isActivated.value)
        assertFalse(prefs.getBoolean("is_activated", true))

        SecurityUtils.saveLicenseStateSecurely(app, "NEW", System.currentTimeMillis() - 29 * day, false, true)
        val viewModel = LicenseViewModel(app)
        assertTrue(viewModel.isActivated.value)
        assertEquals("NEW", viewModel.licenseKey.value)
    }

    @Test
    fun trialRunsOnceAndIsStoredWithItsHash() {
        val viewModel = LicenseViewModel(app)
        // Calls activateTrial directly, so startTrial's channel step is skipped.
        viewModel.activateTrial()
        tick()
        assertTrue(viewModel.isTrialActive.value && viewModel.isActivated.value && viewModel.hasUsedTrial.value)
        // After one tick the countdown has dropped below 45 minutes but has not reached zero.
        assertTrue(viewModel.trialCountdownRemaining.value in 1 until 45 * 60 * 1000L)
        assertTrue(prefs.getBoolean("is_trial_active", false) && SecurityUtils.isLicenseStateValid(app))

        // A sentinel start time: a second activateTrial must not restart the trial, so the stored
        // value must stay 1.
        prefs.edit().putLong("trial_start_time", 1L).commit()
        viewModel.activateTrial()
        assertEquals(1L, prefs.getLong("trial_start_time", 0L))
        viewModel.startTrial(app)
        assertEquals("You have already used your free trial.", viewModel.trialErrorMsg.value)
    }

    @Test
    fun trialEndsAfterFortyFiveMinutes() {
        val now = System.currentTimeMillis()
        SecurityUtils.saveLicenseStateSecurely(app, "", now, true, true)
        // Started 46 minutes ago, which is one minute past the 45-minute trial length.
        prefs.edit().putBoolean("has_used_trial", true).putLong("trial_start_time", now - 46 * 60 * 1000L).commit()
        val viewModel = LicenseViewModel(app)
        tick()
        assertFalse(viewModel.isActivated.value || viewModel.isTrialActive.value)
        assertFalse(prefs.getBoolean("is_activated", true) || prefs.getBoolean("is_trial_active", true))
    }

    @Test
    fun appWithoutSigningCertificateCountsAsTampered() {
        assertTrue(SecurityUtils.isAppTampered(app))
    }
}
