package com.drabenia.nfccoin

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.drabenia.nfccoin.di.ServiceLocator
import com.drabenia.nfccoin.stubs.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app started as Android starts it: the home menu, demo mode, and a tap of a simulated coin. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The container and the database are process singletons; each test's app builds its own. */
    @Before
    @After
    fun resetApp() = dropSingletons()

    private fun start(vararg extras: Pair<String, String>) {
        AndroidKeyStoreStandIn.install()
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        extras.forEach { (k, v) -> if (k == "demo") intent.putExtra(k, v.toBoolean()) else intent.putExtra(k, v) }
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun aFreshTerminalShowsTheHomeMenuOfItsRole() {
        start()
        // The default role is BARRA; the terminal is not enrolled yet.
        compose.onNodeWithText("BARRA").assertIsDisplayed()
        compose.onNodeWithText("COBRAR").assertExists()
        compose.onNodeWithText("ENTRAR AL EVENTO").assertExists()
        compose.onNodeWithText("DATOS EN VIVO").assertDoesNotExist()
    }

    @Test
    fun theDemoExtrasShowTheDemoProfilesMenu() {
        start("demo" to "true", "perfil" to "ORGANIZADOR")
        compose.onNodeWithText("ORGANIZADOR").assertIsDisplayed()
        compose.onNodeWithText("DATOS EN VIVO").assertExists()
        compose.onNodeWithText("DEMO").assertIsDisplayed()
        compose.onNodeWithText("COBRAR").assertDoesNotExist()
        compose.onNodeWithText("ENTRAR AL EVENTO").assertDoesNotExist()
    }

    @Test
    fun aSimulatedTapReachesThePendingOperation() {
        start("demo" to "true", "perfil" to "BARRA")
        compose.onNodeWithText("MENÚ").performClick()
        compose.onNodeWithText("DIAGNÓSTICO").performClick()
        compose.onNodeWithText("Acerca una moneda para analizarla").assertIsDisplayed()
        // The footer's first simulated coin; the pending diagnosis reports its UID.
        compose.onNodeWithText("MONEDA 1").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("04 5A 11 00 00 00 01").fetchSemanticsNodes().isNotEmpty() }
    }
}
