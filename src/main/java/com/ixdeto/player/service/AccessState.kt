/*
 * Holds one immutable authorization snapshot; the defaults describe a pending check with no grant
 * and a zero deadline.
 */
package com.ixdeto.player.service

data class AccessState(
    val allowed: Boolean = false,
    val code: String = "",
    val status: String = "CHECKING",
    val message: String = "Verificando seu acesso…",
    val trialEndsAt: Long = 0L,
    val validUntilElapsed: Long = 0L,
    val checking: Boolean = false,
    val sourceConfig: ManagedSource? = null,
    val sourceConfigError: Boolean = false
)
