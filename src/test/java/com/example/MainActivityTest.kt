/*
 * Drives MainActivity under Robolectric through its launcher intent and checks what the screen
 * shows. Verify requests go to a MockWebServer whose URL is passed through the license.verify.url
 * property. Screen finds views by their child index, idle runs the main looper, and
 * awaitVerification waits for the check done off the main thread.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    /** The screen's views in the order MainActivity adds them. */
    private class Screen(val activity: MainActivity) {
        // The only child of the content root is the LinearLayout passed to setContentView.
        private val layout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        fun button(index: Int) = layout.getChildAt(index) as Button
        // The second language button; the test expects it to switch to English.
        val english get() = button(1)
        val header get() = layout.getChildAt(2) as TextView
        val keyField get() = layout.getChildAt(3) as EditText
        val verify get() = button(4)
        val trial get() = button(6)
        val status get() = layout.getChildAt(7) as TextView
        // Uses the same store as the activity's viewModels() delegate, so this returns the
        // instance the screen renders.
        val viewModel get() = ViewModelProvider(activity)[LicenseViewModel::class.java]
    }

    @Before
    fun forgetApplicationOfEarlierTests() {
        // AndroidViewModelFactory keeps a static instance that holds an Application. Robolectric
        // makes a new Application for each test, so the cached instance is cleared by reflection.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        // A static flag set by the trial button; it is reset so each test starts from the same
        // state.
        AutomationController.isYoutubeSubscribePending = false
        System.setProperty("license.verify.url", server.url("/verify.php").toString())
    }

    @After
    fun stopServer() {
        // Cleared so no later test sends requests to a stopped server.
        System.clearProperty("license.verify.url")
        server.shutdown()
    }

    private fun launch(): Screen {
        val intent = app.packageManager.getLaunchIntentForPackage("com.example")!!
        // setup runs create, start and resume, and idle then lets the collectors fill in the
        // texts.
        return Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()).also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles only the main looper; the request runs elsewhere, so callers wait with
     * awaitVerification.
     */
    private fun tapVerify(screen: Screen, key: String) {
        screen.keyField.setText(key)
        screen.verify.performClick()
        idle()
    }

    @Test
    fun showsBengaliFirstAndKeepsTheChosenLanguage() {
        val screen = launch()
        assertEquals("অ্যাপ লাইসেন্স ভেরিফিকেশন", screen.header.text)
        assertEquals("লাইসেন্স কি টাইপ করুন", screen.keyField.hint)
        screen.english.performClick()
        idle()
        assertEquals("App License Verification", screen.header.text)
        assertEquals("Verify Key", screen.verify.text)
        // A fresh launch gets a new view model, so seeing English here shows the choice is stored
        // and not only held in memory.
        assertEquals("Start 3-Day Free Trial", launch().trial.text)
    }

    @Test
    fun trialButtonOpensTheChannelOnce() {
        val screen = launch()
        screen.trial.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://www.youtube.com/@SampleChannel"), opened.data)
        assertEquals("com.google.android.youtube", opened.`package`)
        // The trial is not granted yet: only the pending flag and the checking flag are set.
        assertTrue(AutomationController.isYoutubeSubscribePending && screen.viewModel.isTrialChecking.value)

        // Marked as used before launching, so the new view model reads it at startup.
        app.getSharedPreferences("browser_configs", Context.MODE_PRIVATE).edit().putBoolean("has_used_trial", true).commit()
        val used = launch()
        used.trial.performClick()
        idle()
        assertEquals("You have already used your free trial.", used.status.text)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun emptyKeyIsNotSent() {
        val screen = launch()
        for (key in listOf("", "   ")) {
            tapVerify(screen, key)
            assertEquals("License key cannot be empty", screen.status.text)
        }
        assertEquals(0, server.requestCount)
    }

    @Test
    fun refusedKeyIsSentTrimmedAndShowsInvalidKey() {
        val screen = launch()
        // A JSON refusal and a plain-text refusal must both show INVALID_KEY.
        for (refusal in listOf("{\"status\":\"invalid\"}", "invalid")) {
            // The delay keeps the request in flight, so the disabled verify button can be seen
            // before the server answers.
            server.enqueue(MockResponse().setBody(refusal).setHeadersDelay(300, TimeUnit.MILLISECONDS))
            // Clears the previous round's redirect flag so the check below reflects this round.
            screen.viewModel.resetRedirectNeeded()
            tapVerify(screen, "  ABC-123  ")
            assertFalse(screen.verify.isEnabled)
            awaitVerification(screen.viewModel)
            assertTrue(screen.verify.isEnabled)
            assertEquals("INVALID_KEY", screen.status.text)
            assertTrue(screen.viewModel.verificationRedirectNeeded.value)
            val request = server.takeRequest()
            assertEquals("POST", request.method)
            // The surrounding spaces were trimmed before the key was sent.
            assertEquals("{\"license\":\"ABC-123\"}", request.body.readUtf8())
        }
    }

    @Test
    fun unreachableServerShowsNetworkError() {
        // Stopped before launch so the request fails to connect. The status shows the Bengali
        // error text because the language was never changed.
        server.shutdown()
        val screen = launch()
        tapVerify(screen, "ABC-123")
        awaitVerification(screen.viewModel)
        assertTrue(screen.status.text.startsWith("সার্ভার সংযোগে ত্রুটি"))
        assertFalse(screen.viewModel.verificationRedirectNeeded.value)
    }
}
