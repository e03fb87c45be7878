package com.elsazo.nvrtv

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elsazo.nvrtv.data.ServerAddress
import com.elsazo.nvrtv.data.SettingsStore
import com.elsazo.nvrtv.device.Devices
import com.elsazo.nvrtv.start.click
import com.elsazo.nvrtv.start.drawWindow
import com.elsazo.nvrtv.start.leaveTouchMode
import com.elsazo.nvrtv.start.passTime
import com.elsazo.nvrtv.start.screenText
import com.elsazo.nvrtv.start.type
import com.elsazo.nvrtv.ui.MainActivity
import com.elsazo.nvrtv.ui.MainViewModel
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import nvrstub.NvrStub
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder

/** A test of the app: the compose rule, a temporary folder, and the NVR stand-in on [STUB_HOST]; apps close after it. */
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    lateinit var stub: NvrStub

    @Before fun startStandIn() {
        resetUiDispatcher()
        stub = startStub()
    }

    @After fun closeAll() {
        closeApps()
        stub.stop()
    }
}

/**
 * Compose's main dispatcher is static, while Robolectric clears the main looper between tests: a
 * dispatch still pending as a test ended would be dropped and no later test would get idle, so it
 * is scheduled anew on this test's choreographer.
 */
fun resetUiDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun set(field: String, value: Any) = AndroidUiDispatcher::class.java.getDeclaredField(field).apply { isAccessible = true }.set(dispatcher, value)
    set("choreographer", Choreographer.getInstance())
    set("scheduledTrampolineDispatch", false)
    set("scheduledFrameDispatch", false)
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}

/** Test address of the in-process NVR stand-in, so that a busy 127.0.0.1 can't break a run. */
const val STUB_HOST = "127.0.0.2"
const val PASSWORD = "nvr-admin"

fun startStub(host: String = STUB_HOST, data: File = File("stubs/nvr/nvr.json")) =
    NvrStub(bind = host, gatewayPort = 8080, mediaPort = 8081, dataFile = data, asrPhrase = "看客厅").start()

fun settings() = SettingsStore(ApplicationProvider.getApplicationContext())

/** Starts the app as its launcher would, optionally with a server already saved. */
fun launchApp(
    savedServer: String? = null,
    fresh: Boolean = true,
    voice: Devices.Voice = Devices.Voice.SYSTEM,
    prefs: SettingsStore.() -> Unit = {},
): ActivityScenario<MainActivity> {
    // Robolectric makes a new Application for each test, while lifecycle's factory keeps the first.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    if (fresh) ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("nvr_tv_settings", 0).edit().clear().commit()
    savedServer?.let { settings().server = ServerAddress.ServerConfig.fromInput(it)!! }
    settings().prefs()
    Devices.install(voice)
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

private val launched = mutableListOf<ActivityScenario<*>>()

/** Closes the apps a test started, so that their players stop before the next test. */
fun closeApps() {
    launched.forEach { it.close() }
    launched.clear()
}

fun ActivityScenario<MainActivity>.vm(): MainViewModel {
    var vm: MainViewModel? = null
    onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
    return vm!!
}

fun ActivityScenario<out Activity>.activity(): Activity {
    lateinit var activity: Activity
    onActivity { activity = it }
    return activity
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
    try {
        waitUntil(timeoutMs) { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("「$text」 not shown in:\n" + onAllNodes(isRoot()).onFirst().printToString(), e)
    }
}

/** Lets app time pass, the players' clock included, until [text] shows. */
fun ComposeTestRule.playUntil(activity: Activity, text: String) {
    if (!passTime(activity, 15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }) {
        throw AssertionError("「$text」 not shown in:\n" + screenText())
    }
}

fun ComposeTestRule.login(password: String = PASSWORD) {
    waitForText("登 录")
    type(1, password)
    click("登 录")
}

fun ComposeTestRule.shows(text: String) = onNodeWithText(text, useUnmergedTree = true).assertExists()

/** Whether the remote's focus landing on the control that shows [label] lights up its left edge (needs native graphics). */
fun ComposeTestRule.focusLightsUp(activity: Activity, label: String): Boolean {
    val control = onAllNodesWithText(label)[0]
    fun edge(): Int {
        val bounds = control.fetchSemanticsNode().boundsInWindow
        val pixel = drawWindow(activity).getPixel(bounds.left.toInt() + 3, bounds.center.y.toInt())
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)
    }
    leaveTouchMode(activity)
    val before = edge()
    control.requestFocus()
    waitForIdle()
    return edge() > before
}
