package com.fast.voicevpn.run

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (run.sh): Robolectric plays Android. It creates the manifest's Application,
 * launches the launcher activity or the one named by -Dlaunch.activity (extras from -Dlaunch.extras,
 * "key=value,key=value"), idles the main looper, prints the text on screen and writes a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val name = System.getProperty("launch.activity").orEmpty()
        val intent = if (name.isEmpty()) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        } else {
            Intent().setClassName(context, if ('.' in name) name else "com.fast.voicevpn.activity.$name")
        }
        System.getProperty("launch.extras").orEmpty().split(',').filter { '=' in it }.forEach {
            val (key, value) = it.split('=', limit = 2)
            when {
                value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        println("Application: ${context.javaClass.name}")
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            repeat(10) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(200)
            }
            compose.mainClock.advanceTimeBy(2_000)
            scenario.onActivity { activity ->
                println("Activity: ${activity.javaClass.name}")
                println("---- on screen ----")
                compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                    .fetchSemanticsNodes(atLeastOneRootRequired = false)
                    .mapNotNull(::text).forEach(::println)
                println("-------------------")
                screenshot(activity)
            }
        }
    }

    private fun text(node: SemanticsNode): String? {
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: config.getOrNull(SemanticsProperties.EditableText)?.text
        val description = config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        return when {
            texts != null && texts.isNotBlank() -> texts
            description != null -> "[$description]"
            else -> null
        }
    }

    private fun screenshot(activity: Activity) {
        val file = File(System.getProperty("launch.screenshot", "target/screen.png")).absoluteFile
        runCatching {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.onSuccess { println("Screenshot: $file") }
            .onFailure { println("No screenshot on this machine: $it") }
    }
}
