/*
 * Builds a vertical screen in code for entering a license key or starting a trial, and sends every
 * tap to LicenseViewModel. The view model holds all state, and the activity only renders its flows
 * while it is started. Labels follow the selected language, verify is disabled during a check, and
 * the messages merge into one status line.
 */
package com.example

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity's ViewModelStore, so tests reach the same instance through
     * ViewModelProvider(activity).
     */
    private val viewModel: LicenseViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Language buttons are added first, so every view below comes after them, and tests find
        // those views by child index.
        Localization.languages.forEach { language ->
            layout.addView(Button(this).apply {
                text = language.name
                // Only updates the view model; the labels change through the selectedLanguage
                // collector below.
                setOnClickListener { viewModel.updateLanguage(language.code) }
            })
        }
        val header = TextView(this)
        val keyField = EditText(this)
        val verifyButton = Button(this).apply { setOnClickListener { viewModel.verifyLicense(keyField.text.toString()) } }
        val trialHeader = TextView(this)
        val trialButton = Button(this).apply { setOnClickListener { viewModel.startTrial(this@MainActivity) } }
        val status = TextView(this)
        listOf(header, keyField, verifyButton, trialHeader, trialButton, status).forEach(layout::addView)
        setContentView(layout)

        // Collection stops when the activity stops and restarts when it starts again. Each flow
        // gets its own child coroutine because collect suspends for as long as its flow runs.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.selectedLanguage.collect { lang ->
                        header.text = Localization.get("app_license_verification_header", lang)
                        keyField.hint = Localization.get("product_license_key_hint", lang)
                        verifyButton.text = Localization.get("verify_license_code_btn", lang)
                        trialHeader.text = Localization.get("free_trial_header", lang)
                        trialButton.text = Localization.get("start_free_trial_btn", lang)
                    }
                }
                launch { viewModel.isVerifying.collect { verifyButton.isEnabled = !it } }
                launch {
                    combine(
                        viewModel.verificationError, viewModel.verificationSuccessMsg, viewModel.trialErrorMsg,
                        viewModel.isTrialActive, viewModel.trialCountdownRemaining
                    ) { error, success, trialError, isTrialActive, remaining ->
                        val seconds = remaining / 1000
                        // remaining is in milliseconds, so 125000 gives 125 seconds and "02:05".
                        // There is no timer text unless a trial is active.
                        val timeLeft = if (isTrialActive) "%02d:%02d".format(seconds / 60, seconds % 60) else null
                        // Null messages drop out and the rest go one per line. If all are null,
                        // the status is left empty.
                        listOfNotNull(error, success, trialError, timeLeft).joinToString("\n")
                    }.collect { status.text = it }
                }
            }
        }
    }
}
