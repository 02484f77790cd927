/*
 * Checks under Robolectric that BigButton, rendered in CoinNfcTheme on a bare ComponentActivity,
 * shows its label and runs its onClick exactly once per click.
 */
package com.drabenia.nfccoin.ui.components

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.drabenia.nfccoin.ui.theme.CoinNfcTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Setting the plain Application class keeps the app's own Application class out of this test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ComponentsTest {
    /**
     * The empty rule composes nothing itself; it finds the content that the test sets on its own
     * activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun bigButtonShowsItsLabelInTheThemeAndTakesAClick() {
        // Counted by onClick, so the assertion below ties the click on the label's node to the
        // button's handler.
        var clicks = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CoinNfcTheme { BigButton(text = "COBRAR", onClick = { clicks++ }) }
        }
        compose.onNodeWithText("COBRAR").assertIsDisplayed().performClick()
        assertEquals(1, clicks)
    }
}
