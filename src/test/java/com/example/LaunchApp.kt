package com.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the key check that verifyLicense does on Dispatchers.IO has answered. */
fun awaitVerification(viewModel: LicenseViewModel) {
    val deadline = System.currentTimeMillis() + 30_000
    while (viewModel.isVerifying.value && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * The app's start: Robolectric is its host. Does the launcher's part (`mvn -B test -Dtest=LaunchApp`)
 * and prints the screen: texts as they are, [field hints] and (button labels). With
 * `-Dlicense.key=KEY` it then types KEY into the key field, taps verify and prints the screen again.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.example")
            ?: throw AssertionError("no launcher activity in com.example")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val views = views(activity.findViewById(android.R.id.content))
        printScreen(views)
        val key = System.getProperty("license.key") ?: return
        val keyField = views.filterIsInstance<EditText>().first()
        keyField.setText(key)
        views[views.indexOf(keyField) + 1].performClick()
        awaitVerification(ViewModelProvider(activity)[LicenseViewModel::class.java])
        println("--- after verify ---")
        printScreen(views)
    }

    private fun views(view: View?): List<View> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOfNotNull(view)

    private fun printScreen(views: List<View>) = views.forEach { view ->
        when (view) {
            is EditText -> println("[${view.text.ifEmpty { view.hint }}]")
            is Button -> println("(${view.text})")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
        }
    }
}
