package com.example

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: Robolectric is its host. Does the launcher's part (`mvn -B test -Dtest=LaunchApp`)
 * and prints the screen: texts as they are, [field hints] and (button labels).
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.example")
            ?: throw AssertionError("no launcher activity in com.example")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        printScreen(activity.findViewById<View>(android.R.id.content))
    }

    private fun printScreen(view: View?) {
        when (view) {
            is ViewGroup -> for (i in 0 until view.childCount) printScreen(view.getChildAt(i))
            is EditText -> println("[${view.text.ifEmpty { view.hint }}]")
            is Button -> println("(${view.text})")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
        }
    }
}
