package com.ixdeto.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixdeto.player.stubs.SoftwareKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication() as LumoApp

    @get:Rule(order = 0)
    val setup = object : ExternalResource() {
        override fun before() {
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            SoftwareKeyStore.install()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun shown(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun startShowsAccessScreenWhoseControlsKeepItClosed() {
        shown("Esta versão ainda precisa ser conectada ao servidor do administrador.")
        rule.onNodeWithText("Aguardando conexão…").assertExists()

        rule.onNodeWithText("Verificar liberação").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("UNCONFIGURED", app.access.state.value.status)
        assertFalse(app.access.permitted())

        rule.onNodeWithText("Buscar atualização").performScrollTo().performClick()
        shown("Não foi possível consultar atualizações. Verifique a conexão ou contate o administrador.")
    }
}
