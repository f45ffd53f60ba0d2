/*
 * Forwards each search string unchanged to receiver.search.
 */
package com.ixdeto.player.ui

internal class SearchFunction(private val receiver: LumoViewModel): (String) -> Unit {
    override fun invoke(value: String): Unit= receiver.search(value)

}
