/*
 * Holds the license and trial state for the UI as StateFlows, seeded once from the
 * "browser_configs" preferences and kept in step with SecurityUtils. Construction runs an
 * integrity check and a 30-day expiry check, then starts a once-a-second loop that counts down an
 * active 45-minute trial. verifyLicense posts the key to a server on the IO dispatcher and reads
 * the reply leniently. On success it shows a welcome screen for 3.5 seconds before marking the app
 * activated. The trial is started in two steps: startTrial resets AutomationController flags and
 * opens a YouTube channel, and activateTrial later records the one-time trial and its start time.
 */
package com.example

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class LicenseViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One preferences file serves two purposes: it seeds the flows below, and it stores the
     * language and the trial markers that the timer reads back.
     */
    private val sharedPrefs: SharedPreferences = application.getSharedPreferences("browser_configs", Context.MODE_PRIVATE)

    /**
     * Seeded values are read only at construction, so a flow can differ from the stored value
     * until the next write.
     */
    private val _isActivated = MutableStateFlow(sharedPrefs.getBoolean("is_activated", false))
    val isActivated: StateFlow<Boolean> = _isActivated.asStateFlow()

    private val _licenseKey = MutableStateFlow(sharedPrefs.getString("license_key", "") ?: "")
    val licenseKey: StateFlow<String> = _licenseKey.asStateFlow()

    private val _licenseActivationTime = MutableStateFlow(sharedPrefs.getLong("license_activation_time", 0L))
    val licenseActivationTime: StateFlow<Long> = _licenseActivationTime.asStateFlow()

    private val _isVerifying = MutableStateFlow(false)
    val isVerifying: StateFlow<Boolean> = _isVerifying.asStateFlow()

    private val _verificationError = MutableStateFlow<String?>(null)
    val verificationError: StateFlow<String?> = _verificationError.asStateFlow()
    
    private val _verificationSuccessMsg = MutableStateFlow<String?>(null)
    val verificationSuccessMsg: StateFlow<String?> = _verificationSuccessMsg.asStateFlow()
    
    private val _verificationRedirectNeeded = MutableStateFlow(false)
    val verificationRedirectNeeded: StateFlow<Boolean> = _verificationRedirectNeeded.asStateFlow()
    
    private val _showWelcomeScreen = MutableStateFlow(false)
    val showWelcomeScreen: StateFlow<Boolean> = _showWelcomeScreen.asStateFlow()

    private val _isTrialActive = MutableStateFlow(sharedPrefs.getBoolean("is_trial_active", false))
    val isTrialActive: StateFlow<Boolean> = _isTrialActive.asStateFlow()

    /**
     * Stays 0 until the timer's first tick finds an active trial.
     */
    private val _trialCountdownRemaining = MutableStateFlow(0L)
    val trialCountdownRemaining: StateFlow<Long> = _trialCountdownRemaining.asStateFlow()

    private val _isTrialChecking = MutableStateFlow(false)
    val isTrialChecking: StateFlow<Boolean> = _isTrialChecking.asStateFlow()

    private val _trialErrorMsg = MutableStateFlow<String?>(null)
    val trialErrorMsg: StateFlow<String?> = _trialErrorMsg.asStateFlow()

    /**
     * Once true it blocks both startTrial and activateTrial, so each install gets one trial unless
     * the preference is cleared.
     */
    private val _hasUsedTrial = MutableStateFlow(sharedPrefs.getBoolean("has_used_trial", false))
    val hasUsedTrial: StateFlow<Boolean> = _hasUsedTrial.asStateFlow()

    private val _selectedLanguage = MutableStateFlow(sharedPrefs.getString("selected_lang", "bn") ?: "bn")
    val selectedLanguage: StateFlow<String> = _selectedLanguage.asStateFlow()

    /**
     * A single client is reused for every verification call.
     */
    private val client = OkHttpClient()

    /**
     * Order matters: integrity and expiry may clear the activation flags before the timer's first
     * tick reads them.
     */
    init {
        checkLicenseIntegrity()
        checkLicenseExpiry()
        // Start trial timer background observer loop
        startTrialTimer()
    }

    private fun checkLicenseIntegrity() {
        val isValid = SecurityUtils.isLicenseStateValid(getApplication<Application>())
        // On a failed check the in-memory flags are cleared before the empty state is persisted,
        // so the UI never shows an activated state that storage has revoked.
        if (!isValid) {
            _isActivated.value = false
            _isTrialActive.value = false
            _trialCountdownRemaining.value = 0L
            // Force security reset
            SecurityUtils.saveLicenseStateSecurely(getApplication<Application>(), "", 0L, false, false)
        }
    }

    /**
     * Runs until viewModelScope is cancelled when the ViewModel is cleared.
     */
    private fun startTrialTimer() {
        viewModelScope.launch {
            while (true) {
                // Idle ticks do nothing unless both flags are set, which activateTrial sets
                // together.
                if (_isActivated.value && _isTrialActive.value) {
                    // A missing start time reads as 0, so the elapsed time exceeds the window and
                    // the trial ends on the first tick.
                    val startTime = sharedPrefs.getLong("trial_start_time", 0L)
                    // 45 minutes is 2,700,000 ms; a trial started 10 minutes ago gives elapsed
                    // 600,000 and a remaining time of 2,100,000.
                    val trialDurationMillis = 45 * 60 * 1000L
                    val currentTime = System.currentTimeMillis()
                    val elapsed = currentTime - startTime

                    if (elapsed < trialDurationMillis) {
                        _trialCountdownRemaining.value = trialDurationMillis - elapsed
                    } else {
                        // Trial expired!
                        _isTrialActive.value = false
                        _isActivated.value = false
                        _trialCountdownRemaining.value = 0L
                        SecurityUtils.saveLicenseStateSecurely(getApplication<Application>(), "", 0L, false, false)
                    }
                }
                // Sleeping before the next pass keeps the countdown at one-second steps without
                // blocking the main thread.
                delay(1000L)
            }
        }
    }

    /**
     * Runs only from init, so a license that passes 30 days while the ViewModel lives stays active
     * until it is next created.
     */
    private fun checkLicenseExpiry() {
        val activationTime = sharedPrefs.getLong("license_activation_time", 0L)
        if (_isActivated.value && activationTime > 0L) {
            // 30 days is 2,592,000,000 ms, and the test uses strictly greater, so exactly 30 days
            // still counts as valid.
            val thirtyDaysInMillis = 30L * 24L * 60L * 60L * 1000L
            val currentTime = System.currentTimeMillis()
            if (currentTime - activationTime > thirtyDaysInMillis) {
                // License expired
                _isActivated.value = false
                SecurityUtils.saveLicenseStateSecurely(getApplication<Application>(), "", 0L, false, false)
            }
        }
    }

    fun updateLanguage(lang: String) {
        _selectedLanguage.value = lang
        // apply writes to memory at once and to disk in the background.
        sharedPrefs.edit().putString("selected_lang", lang).apply()
    }

    /**
     * The UI calls this after acting on the redirect, so one rejection triggers one redirect.
     */
    fun resetRedirectNeeded() {
        _verificationRedirectNeeded.value = false
    }

    fun verifyLicense(key: String) {
        val trimmedKey = key.trim()
        // Blank input sets the error and returns before any flags change or a coroutine is
        // launched.
        if (trimmedKey.isBlank()) {
            _verificationError.value = "License key cannot be empty"
            return
        }

        // A JVM system property, when set, replaces the built-in endpoint.
        val verifyUrl = System.getProperty("license.verify.url") ?: "https://license.example/verify.php"
        
        // Flags are set on the caller's thread before launching, so the UI shows progress and no
        // stale message while the request runs.
        _isVerifying.value = true
        _verificationError.value = null
        _verificationSuccessMsg.value = null

        viewModelScope.launch {
            var callErrorMsg: String? = null
            var isCheckSuccess = false

            try {
                val responseBodyString = performVerificationCall(verifyUrl, trimmedKey)
                isCheckSuccess = parseVerificationResponse(responseBodyString)
            } catch (networkEx: Exception) {
                // Network and parse failures land here; an exception with a null message leaves
                // callErrorMsg null, so that case is reported through the INVALID_KEY branch.
                callErrorMsg = networkEx.localizedMessage
            }

            // A successful result saves the key and time first with the last flag false; the
            // second save, after the delay, sets it true.
            if (isCheckSuccess) {
                _isVerifying.value = false
                _verificationSuccessMsg.value = "লাইসেন্স সফলভাবে যাচাই করা হয়েছে!"
                _verificationError.value = null
                val nowTime = System.currentTimeMillis()
                _licenseActivationTime.value = nowTime
                _licenseKey.value = trimmedKey
                _isTrialActive.value = false

                // Save base secured state, but mark as NOT fully activated
                SecurityUtils.saveLicenseStateSecurely(getApplication<Application>(), trimmedKey, nowTime, false, false)

                // Show welcome screen sequence!
                _showWelcomeScreen.value = true
                // This child coroutine is cancelled with the scope, so if the ViewModel is cleared
                // within 3.5 seconds, the activated save never happens.
                viewModelScope.launch {
                    delay(3500L)
                    _showWelcomeScreen.value = false
                    _isActivated.value = true
                    // Save fully activated license state
                    SecurityUtils.saveLicenseStateSecurely(getApplication<Application>(), trimmedKey, nowTime, false, true)
                }
            } else {
                _isVerifying.value = false
                // A non-null message separates a failed call from a reply the parser rejected;
                // only the rejection asks the UI to redirect.
                if (callErrorMsg != null) {
                    // It's a network failure of some kind
                    _verificationError.value = "সার্ভার সংযোগে ত্রুটি বা ইন্টারনেট সংযোগ নেই।\n($callErrorMsg)"
                    _verificationRedirectNeeded.value = false
                } else {
                    // Invalid key from server (valid response but invalid credentials)
                    _verificationError.value = "INVALID_KEY"
                    _verificationRedirectNeeded.value = true
                }
            }
        }
    }

    /**
     * execute() blocks, which is why the call is moved to Dispatchers.IO.
     */
    private suspend fun performVerificationCall(endpoint: String, trimmedKey: String): String {
        return withContext(Dispatchers.IO) {
            val mediaType = "application/json; charset=utf-8".toMediaType()
            // The body is {"license": key}, built with JSONObject so the key is escaped.
            val jsonBody = JSONObject().put("license", trimmedKey).toString()
            val requestBody = jsonBody.toRequestBody(mediaType)

            val request = Request.Builder()
                .url(endpoint)
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build()

            // An HTTP error status still returns its body for parsing; only transport failures
            // throw, and use closes the response either way.
            client.newCall(request).execute().use { response ->
                response.body?.string() ?: ""
            }
        }
    }

    /**
     * Tries three tests in turn, and any match means success: JSON fields, the whole body as one
     * word, and raw substrings.
     */
    private fun parseVerificationResponse(bodyString: String): Boolean {
        val cleanedBody = bodyString.trim()
        val lowerString = cleanedBody.lowercase()

        try {
            // Only a body starting with "{" is parsed as JSON; a JSON error is logged and the text
            // tests still run.
            if (cleanedBody.startsWith("{")) {
                val json = JSONObject(cleanedBody)
                val status = json.optString("status", "").lowercase()
                val message = json.optString("message", "").lowercase()
                val success = json.optBoolean("success", false)
                val enabled = json.optBoolean("enabled", false)
                val valid = json.optBoolean("valid", false)

                if (success || enabled || valid || status == "success" || status == "active" || status == "valid" || status == "true" || status == "1" || status == "ok" || message == "success" || message == "active" || message == "valid" || message == "true" || message == "1" || message == "ok") {
                    return true
                }

                // Checks each top-level value; a nested object becomes its JSON text and does not
                // match here.
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val valStr = json.optString(key).lowercase()
                    if (valStr == "success" || valStr == "active" || valStr == "true") {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Verification", "JSON parsing failure", e)
        }

        // Matches the whole trimmed body, so "  OK\n" becomes "ok" and passes.
        val validExactMatches = listOf("success", "active", "activated", "valid", "true", "1", "verified", "ok")
        if (validExactMatches.contains(lowerString)) {
            return true
        }

        // Catches nested replies the key loop misses: {"data":{"status":"active"}} contains
        // "status":"active" and passes, but only without spaces around the colon.
        if (lowerString.contains("\"status\":\"success\"") || lowerString.contains("\"status\":\"active\"") || lowerString.contains("\"success\":true")) {
            return true
        }

        return false
    }

    fun startTrial(context: Context) {
        // The error is set and nothing else changes, so a second press cannot reset the automation
        // flags.
        if (_hasUsedTrial.value) {
            _trialErrorMsg.value = "You have already used your free trial."
            return
        }

        // Reset automation flags
        _isTrialChecking.value = true
        _trialErrorMsg.value = null
        // Marks the YouTube step pending and clears every click and timer flag, including the
        // Telegram ones, so nothing from an earlier attempt carries over.
        AutomationController.isYoutubeSubscribePending = true
        AutomationController.youtubeSubscribeClicked = false
        AutomationController.clickTimerStarted = false
        AutomationController.isTelegramJoinPending = false
        AutomationController.telegramJoinClicked = false
        AutomationController.telegramTimerStarted = false

        // Navigate to specific YouTube channel
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/@SampleChannel"))
        // Pinning the package targets the YouTube app; startActivity throws if no activity
        // matches.
        intent.setPackage("com.google.android.youtube")
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // Not installed, fallback to web browser intent
            val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/@SampleChannel"))
            // Without a package, any app that handles the link, such as a browser, can open it.
            context.startActivity(fallbackIntent)
        }
    }

    /**
     * Checks the used-trial guard again, so repeat calls after the first do nothing.
     */
    fun activateTrial() {
        if (_hasUsedTrial.value) return
        viewModelScope.launch {
            val currentTime = System.currentTimeMillis()
            _isTrialChecking.value = false
            _hasUsedTrial.value = true
            _isTrialActive.value = true
            // The trial start time written just below is what the timer reads, and apply puts it
            // in memory at once, so the next tick sees it.
            _isActivated.value = true

            // Save secured trial state immediately
            SecurityUtils.saveLicenseStateSecurely(getApplication<Application>(), "", currentTime, true, true)
            
            // Write trial markers
            sharedPrefs.edit()
                .putBoolean("has_used_trial", true)
                .putLong("trial_start_time", currentTime)
                .apply()
        }
    }

    /**
     * Only the checking flag is cleared; the AutomationController flags set by startTrial are left
     * as they are.
     */
    fun cancelTrialCheck() {
        _isTrialChecking.value = false
    }
}
