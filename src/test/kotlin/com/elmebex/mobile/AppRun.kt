package com.elmebex.mobile

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's way to start the app. Signs in as -Drun.account / -Drun.password,
 * opens -Drun.open when given, prints the screen's texts and saves a screenshot. Its name keeps it
 * out of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRun : StubAppTest() {
    @Test
    fun run() {
        // With no -Drun.account or -Drun.password given, the guardian account of the stub data
        // signs in.
        signIn(System.getProperty("run.account", "guardian@elmebex.test"), System.getProperty("run.password", "guardian123"))
        // A blank -Drun.open is treated like an absent one and stays on the home screen.
        System.getProperty("run.open").orEmpty().takeIf { it.isNotBlank() }?.let { open(it) }
        // Lets the screen's own requests come back before it is read.
        repeat(30) {
            Thread.sleep(100)
            composeRule.waitForIdle()
        }
        // Unmerged tree, so each text node's own strings are printed and not a merged parent's.
        composeRule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println(it.text) }

        val window = composeRule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The copy finishes through the main looper; idling it next fills the bitmap before it is
        // written.
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), "app.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
