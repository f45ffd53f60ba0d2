/*
 * Keeps a StateFlow of this device's authorization, built from a license JSON response and
 * honoured only until a deadline on the elapsed-time clock. refresh runs under a mutex. It first
 * downgrades an expired grant and stops with UNCONFIGURED when configured() is false. Otherwise it
 * fetches, derives the deadline and status message, and parses the source config only when access
 * is allowed. If the fetch or the response parsing fails, the previous state is kept with a new
 * message, and checking is cleared at the end.
 */
package com.ixdeto.player.service

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Tracks whether this device is currently authorized and refreshes that state from the server. */
class AccessController(
    private val configured: () -> Boolean,
    private val fetch: suspend () -> JSONObject,
    private val now: () -> Long
) {
    constructor(service: LumoService) : this(
        configured = { service.configured },
        fetch = { service.license() },
        now = { SystemClock.elapsedRealtime() }
    )

    private val mutable = MutableStateFlow(AccessState())
    val state: StateFlow<AccessState> = mutable.asStateFlow()
    private val mutex = Mutex()
    /**
     * False for the default state, because validUntilElapsed is 0 and the flag is also unset.
     */
    fun permitted() = state.value.allowed && now() < state.value.validUntilElapsed

    fun expire() {
        // Only a grant whose deadline has passed is downgraded; code, sourceConfig and the other
        // fields are kept.
        if (state.value.allowed && !permitted()) {
            mutable.value = state.value.copy(
                allowed = false,
                status = "OFFLINE",
                message = "Conecte à internet para verificar seu acesso."
            )
        }
    }

    suspend fun refresh() {
        // Serializes concurrent refreshes so their state writes cannot interleave.
        mutex.withLock {
        expire()
        if (!configured()) {
            mutable.value = state.value.copy(
                allowed = false,
                status = "UNCONFIGURED",
                message = "Esta versão ainda precisa ser conectada ao servidor do administrador."
            )
            return
        }
        mutable.value = state.value.copy(checking = true)
        // Taken before the fetch, so network time counts against the granted lifetime.
        val startedAt = now()
        try {
            val response = fetch()
            val status = response.getString("status")
            // Authorization stays valid for the server-granted lifetime, capped at 15 minutes.
            val lifetime = (response.getLong("expiresAt") - response.getLong("serverTime"))
                .coerceIn(0, 900) * 1000
            // The difference is multiplied by 1000 and added to the elapsed-clock start. A
            // difference of 1200 is capped to 900000, and a negative one becomes 0.
            val validUntil = startedAt + lifetime
            // now() is checked again after the fetch, so a zero lifetime or a slow response yields
            // not allowed.
            val allowed = status in listOf("TRIAL", "ACTIVE") && now() < validUntil
            // A bad sourceConfig does not fail the refresh; it is recorded as sourceConfigError
            // instead.
            val source = runCatching {
                if (allowed) ManagedSource.parse(response.optJSONObject("sourceConfig")) else null
            }
            mutable.value = AccessState(
                allowed = allowed,
                code = response.getString("code"),
                status = status,
                message = when (status) {
                    "TRIAL" -> "Seu teste gratuito está ativo."
                    "ACTIVE" -> "Acesso liberado pelo administrador."
                    "EXPIRED" -> "Seu teste terminou. Informe o código ao administrador para liberar seu acesso."
                    "BLOCKED" -> "Seu acesso foi bloqueado pelo administrador."
                    else -> "Não foi possível autorizar este aparelho."
                },
                trialEndsAt = response.getLong("trialEndsAt"),
                validUntilElapsed = validUntil,
                sourceConfig = source.getOrNull(),
                sourceConfigError = source.isFailure || response.optBoolean("sourceConfigError")
            )
        } catch (exception: CancellationException) {
            // Rethrown so the generic catch below does not swallow coroutine cancellation.
            throw exception
        } catch (_: Exception) {
            // Expiring first makes the permitted() check below reflect the old deadline; otherwise
            // the earlier grant is kept.
            expire()
            mutable.value = state.value.copy(
                message = if (permitted()) {
                    "Sem conexão com o servidor. A autorização atual vale por até 15 minutos."
                } else {
                    "Não foi possível verificar seu acesso. Confira a conexão e tente novamente."
                }
            )
        } finally {
            mutable.value = state.value.copy(checking = false)
        }
        }
    }
}
