package com.elmebex.mobile

import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.elmebex.stub.StubServer
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * MainActivity against a fresh stub server: the server is up and ApiConfig points at it before
 * the activity starts, and it stops after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StubAppTest {
    /**
     * Set in stubRule.before, so reading it before a test's rules run throws.
     */
    lateinit var stub: StubServer

    private val stubRule = object : ExternalResource() {
        override fun before() {
            // A new server per test, so one test's changes never reach the next.
            stub = StubServer.start(0)
            ApiConfig.baseUrl = stub.baseUrl()
            // Each test has its own Application, but the default ViewModel factory keeps the first
            // one in a static: SessionViewModel would read an earlier test's saved credentials.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }
                .set(null, null)
            // FileProvider likewise keeps the first test's cache directory as its root.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
                .clear()
            // Robolectric has no Android Keystore, where the remembered password's key is kept.
            TestAndroidKeyStore.install()
            // Robolectric empties the main looper after each test, with any dispatch that Compose's
            // main dispatcher, a static, had posted there: left scheduled, it never posts again, and
            // state written outside composition no longer reaches the screen. Run that dispatch now.
            (AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
                .get(AndroidUiDispatcher.Main[ContinuationInterceptor]) as Runnable).run()
            // The test environment resumes the app's coroutines on whatever thread ends their wait, so
            // a request's answer reached the screen's state, and Compose worked out what it derives from
            // it, on a network thread while the main thread laid the screen out. Resume those on the
            // main thread too, as the app's own main dispatcher does.
            val environment = AndroidComposeTestRule::class.java.getDeclaredField("environment").apply { isAccessible = true }.get(composeRule)
            // Private fields of the Compose test library are reached by name; a renamed field
            // fails here with NoSuchFieldException.
            val frameClock = Class.forName("androidx.compose.ui.test.AndroidComposeUiTestEnvironment").getDeclaredField("frameClock").apply { isAccessible = true }.get(environment)
            val frameDeferring = frameClock.javaClass.getDeclaredField("frameDeferringInterceptor").apply { isAccessible = true }.get(frameClock)
            val parent = frameDeferring.javaClass.getDeclaredField("parentDispatcher").apply { isAccessible = true }
            // The wrapper keeps the original scheduler, so the main clock still drives everything
            // the original dispatcher ran.
            parent.set(frameDeferring, MainThreadResumer(parent.get(frameDeferring) as TestDispatcher))
            // Called last, so an override sees the stub running and ApiConfig already pointing at
            // it.
            beforeStart()
        }

        override fun after() {
            // Runs after composeRule has closed the activity, because stubRule is the outer rule.
            stub.stop()
        }
    }

    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Outer rule first: the stub is up before MainActivity starts and stops only after it has
     * finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubRule).around(composeRule)

    /** Runs after the stub is up and before MainActivity starts. */
    open fun beforeStart() {}

    fun waitForTag(tag: String) = waitFor("tag $tag") {
        composeRule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitForText(text: String) = waitFor("text $text") {
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits for the app's background requests; a timeout names what was awaited and prints the screen.
     * The main clock goes one frame per check: left to advance itself, it races through frames while a
     * progress indicator spins, and a request of a few milliseconds can run out the kiosk's group timeout.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Manual stepping for this wait only; the finally puts autoAdvance back even on a timeout.
        composeRule.mainClock.autoAdvance = false
        try {
            composeRule.waitUntil(TIMEOUT) {
                composeRule.mainClock.advanceTimeByFrame()
                condition()
            }
        } catch (timeout: ComposeTimeoutException) {
            // The screen tree goes into the failure message, so a failed run shows what was shown.
            throw AssertionError("No $what on screen:\n" + composeRule.onRoot().printToString(), timeout)
        } finally {
            composeRule.mainClock.autoAdvance = true
        }
    }

    fun signIn(email: String, password: String) {
        composeRule.onNodeWithTag("loginEmail").performTextInput(email)
        composeRule.onNodeWithTag("loginPassword").performTextInput(password)
        composeRule.onNodeWithTag("signInButton").performClick()
        // Sign-in counts as done once the button is gone; a rejected sign-in that keeps it times
        // out here without a screen dump.
        composeRule.waitUntil(TIMEOUT) {
            composeRule.onAllNodesWithTag("signInButton").fetchSemanticsNodes().isEmpty()
        }
    }

    /** Opens a screen the way a user does: its home menu or topic entry, else the bottom nav. */
    fun open(action: String) {
        // A menu entry is preferred to a topic entry; only when neither is on screen is the bottom
        // nav used.
        val tag = listOf("menu:", "topic:").map { it + action }
            .firstOrNull { composeRule.onAllNodesWithTag(it).fetchSemanticsNodes().isNotEmpty() }
        if (tag != null) {
            composeRule.onNodeWithTag(tag).performScrollTo().performClick()
        } else {
            // onNodeWithTag fails the test when no nav entry has this tag either.
            composeRule.onNodeWithTag("nav:$action").performClick()
        }
        composeRule.waitForIdle()
    }

    companion object {
        /**
         * Fifteen seconds, shared by every wait in these tests.
         */
        const val TIMEOUT = 15_000L
    }
}

/**
 * Resumes a coroutine at once on the main thread, where the tests run, and one that another thread
 * resumes on the main thread at the main clock's next step.
 */
private class MainThreadResumer(testDispatcher: TestDispatcher) : CoroutineDispatcher() {
    /**
     * Shares the scheduler, so a block dispatched from another thread runs when the main clock
     * next steps.
     */
    private val nextStep = StandardTestDispatcher(testDispatcher.scheduler)

    /**
     * On the main thread the block runs inline; any other thread queues it for the main clock.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) =
        if (Looper.myLooper() == Looper.getMainLooper()) block.run() else nextStep.dispatch(context, block)
}
