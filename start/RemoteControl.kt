package com.elsazo.nvrtv.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.elsazo.nvrtv.data.ServerDiscovery
import com.elsazo.nvrtv.device.Devices
import com.elsazo.nvrtv.ui.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import nvrstub.NvrStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric hosts the app (MainActivity) beside the NVR stand-in on 127.0.0.1, and a
 * TV remote is read from standard input, one command a line; after each, the screen is printed.
 *   type N TEXT | click [N] LABEL | key LEFT|RIGHT|UP|DOWN|OK|BACK | say TEXT | wait MS | png FILE | restart
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteControl {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun run() {
        if (System.getProperty(ServerDiscovery.SUBNETS_PROPERTY) == null) System.setProperty(ServerDiscovery.SUBNETS_PROPERTY, "127.0.0.0/24")
        val stub = NvrStub().start()
        Devices.install()
        var scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        println(settle(activity))
        for (line in System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            runCatching {
                when (command) {
                    "type" -> rule.type(arg.substringBefore(' ').toInt(), arg.substringAfter(' ', ""))
                    "click" -> {
                        val nth = arg.substringBefore(' ').toIntOrNull()?.takeIf { ' ' in arg }
                        rule.click(if (nth == null) arg else arg.substringAfter(' '), nth ?: 0)
                    }
                    "key" -> pressKey(activity, arg.uppercase())
                    "say" -> check(Devices.answerRecognizer(activity, arg)) { "no speech recognizer is listening" }
                    "wait" -> rule.passTime(activity, arg.toLong())
                    "png" -> screenshot(activity, File(arg))
                    "restart" -> {
                        scenario.close()
                        scenario = ActivityScenario.launch(MainActivity::class.java)
                        scenario.onActivity { activity = it }
                    }
                    else -> error("unknown command: $command")
                }
            }.onFailure { println("! ${it.message?.lineSequence()?.firstOrNull()}") }
            println(settle(activity))
        }
        scenario.close()
        stub.stop()
    }

    /** Lets the app run until its screen has stayed the same for a while (10 s of real time at most). */
    private fun settle(activity: Activity): String {
        var last = ""
        var stable = 0
        repeat(150) {
            rule.passTime(activity, 50)
            Thread.sleep(20)
            val now = rule.screenText()
            if (now != last) stable = 0 else if (++stable == 10) return now
            last = now
        }
        return last
    }

    private fun screenshot(activity: Activity, file: File) {
        val bitmap = drawWindow(activity)
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}

/** TEXT into the [field]-th text field (from 0). */
fun ComposeTestRule.type(field: Int, text: String) {
    onAllNodes(hasSetTextAction())[field].performTextReplacement(text)
}

/** Clicks the [index]-th control (from 0) that shows [label], scrolled into view where it can be. */
fun ComposeTestRule.click(label: String, index: Int = 0) {
    onAllNodesWithText(label)[index].apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** The window as it is drawn now (needs native graphics). */
fun drawWindow(activity: Activity): Bitmap {
    val root = activity.window.decorView.rootView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    return bitmap
}

/** A TV has no touch screen: its window leaves touch mode, so that controls can take the remote's focus. */
fun leaveTouchMode(activity: Activity) {
    val root = activity.window.decorView
    if (!root.isInTouchMode) return
    root.viewRootImpl.touchModeChanged(false)
    shadowOf(Looper.getMainLooper()).idle()
}

/** A TV remote key to the focused screen; BACK is the system back. */
fun pressKey(activity: Activity, key: String) {
    leaveTouchMode(activity)
    if (key == "BACK") return (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
    val code = when (key) {
        "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
        "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
        "UP" -> KeyEvent.KEYCODE_DPAD_UP
        "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
        "OK" -> KeyEvent.KEYCODE_DPAD_CENTER
        else -> error("unknown key: $key")
    }
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
}

/**
 * Lets [ms] of app time pass in 10 ms steps, the players' clock included, giving new players a
 * surface; stops early once [until] holds, and tells whether it did.
 */
fun ComposeTestRule.passTime(activity: Activity, ms: Long, until: () -> Boolean = { false }): Boolean {
    repeat((ms / 10).toInt()) {
        mainClock.advanceTimeBy(10)
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        Devices.attachSurfaces(activity)
        Thread.sleep(10)
        if (until()) return true
    }
    return until()
}

/** The screen as text: [clickable], {N: text field}, plain text. */
fun ComposeTestRule.screenText(): String = buildString {
    var field = 0
    fun visit(node: SemanticsNode) {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        when {
            c.getOrNull(SemanticsActions.SetText) != null -> appendLine("{${field++}: ${c.getOrNull(SemanticsProperties.EditableText) ?: ""}}")
            text != null && c.getOrNull(SemanticsActions.OnClick) != null -> appendLine("[$text]")
            text != null -> appendLine(text)
        }
        node.children.forEach(::visit)
    }
    onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::visit)
    append("----")
}

fun main() {
    val result = JUnitCore.runClasses(RemoteControl::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
