package com.evrador.vpn

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.evrador.vpn.core.Session
import com.evrador.vpn.stubs.Backend
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the backend stub and a signed-out Session, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            Backend.start()
            Session.reactivate()
            beforeStart()
        }

        // Home refreshes from /pay/my off the main thread; a late save would leak into the next test.
        override fun after() = Thread.sleep(500)
    }).around(compose)

    /** Runs before MainActivity starts. */
    open fun beforeStart() {}

    fun newPhone() = "13" + (100000000..999999999).random()

    /** Registers an account through Session; signed out again unless [stay]. */
    fun newAccount(pwd: String = "secret1", stay: Boolean = false): String {
        val phone = newPhone()
        assertNull(Session.sendSms(phone))
        Session.register(phone, Backend.smsCodes.getValue(phone), pwd)
        if (!stay) Session.reactivate()
        return phone
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick()
    fun type(field: String, text: String) = compose.onNodeWithText(field).performTextInput(text)
    /** The i-th text field on screen, from the top. */
    fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    fun retype(i: Int, text: String) = field(i).run { performTextClearance(); performTextInput(text) }
    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /** Fails with what the screen shows when [text] is not on it. */
    fun see(text: String, substring: Boolean = false) {
        if (!shows(text, substring)) throw AssertionError("'$text' not shown in\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(5000) { shows(text, substring) }
}
