// The start: runs MainActivity under Robolectric, the app's host here, with the backend stub
// running, prints what the screen shows and saves it as target/start.png. Run by the README's start
// command (mvn test -Dtest=Start); it is not one of the tests.
package com.evrador.vpn.stubs

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.core.view.drawToBitmap
import com.evrador.vpn.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { Backend.start() }
    }).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        val shown = compose.onAllNodes(SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }, useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }.filter { it.isNotBlank() }
        println("=== The screen shows ===")
        shown.forEach { println(it) }
        val png = File("target/start.png")
        png.outputStream().use { compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== Saved ${png.path} ===")
    }
}
