/*
 * Checks AccessController against canned grant JSON and a clock the test moves by hand. The
 * controller's fetch lambda returns whatever reply currently builds, and its clock lambda reads
 * clock in milliseconds. Each test sets both, calls refresh, then reads permitted() and state.
 */
package com.ixdeto.player.service

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessControllerTest {
    private var clock = 10_000L
    /**
     * By default every fetch answers a TRIAL grant lasting 600 s.
     */
    private var reply: () -> JSONObject = { grant("TRIAL") }
    private val access = AccessController({ true }, { reply() }, { clock })

    /**
     * The lifetime in seconds is expiresAt minus serverTime, so the default gives 1_600 - 1_000 =
     * 600.
     */
    private fun grant(status: String, lifetime: Long = 600, config: JSONObject? = null) = JSONObject()
        .put("status", status).put("serverTime", 1_000).put("expiresAt", 1_000 + lifetime)
        .put("code", "ABC-123").put("trialEndsAt", 0).put("sourceConfig", config)

    @Test
    fun onlyTrialAndActiveAreAllowed() = runBlocking {
        for ((status, allowed) in listOf("TRIAL" to true, "ACTIVE" to true, "EXPIRED" to false, "BLOCKED" to false)) {
            reply = { grant(status) }
            access.refresh()
            assertEquals(status, allowed, access.permitted())
            assertEquals(status, access.state.value.status)
        }
    }

    @Test
    fun lifetimeIsCappedAt900sCountedFromBeforeTheRequest() = runBlocking {
        // The reply moves the clock 3 s forward during the fetch. The expected deadline 10_000 +
        // 900_000 therefore shows two things: the 2_000 s lifetime is cut to 900 s, and it counts
        // from the reading taken before the request, not from 13_000.
        reply = { clock += 3_000; grant("ACTIVE", lifetime = 2_000) }
        access.refresh()
        assertEquals(10_000L + 900_000L, access.state.value.validUntilElapsed)
        assertEquals("ABC-123", access.state.value.code)
    }

    @Test
    fun failedFetchKeepsEarlierGrantUntilItsDeadlineThenReportsOffline() = runBlocking {
        access.refresh()
        reply = { error("sem rede") }
        // The first grant was taken at 10_000 with 600 s, so it lasts until 610_000. At 609_000
        // the failed fetch still leaves it in force.
        clock += 599_000
        access.refresh()
        assertTrue(access.permitted())
        assertEquals("Sem conexão com o servidor. A autorização atual vale por até 15 minutos.", access.state.value.message)

        // At exactly 610_000 the grant is over, so the deadline itself already counts as lapsed.
        clock += 1_000
        access.refresh()
        assertFalse(access.permitted())
        assertEquals("OFFLINE", access.state.value.status)
        assertEquals("Não foi possível verificar seu acesso. Confira a conexão e tente novamente.", access.state.value.message)
    }

    @Test
    fun badSourceConfigIsRecordedWithoutRevoking() = runBlocking {
        // A config with only revision and type is marked as an error and dropped, while the ACTIVE
        // grant still permits.
        reply = { grant("ACTIVE", config = JSONObject().put("revision", 1).put("type", "m3u")) }
        access.refresh()
        assertTrue(access.permitted())
        assertTrue(access.state.value.sourceConfigError)
        assertNull(access.state.value.sourceConfig)
    }
}
