/*
 * Shows a muted last-update line for the active source, or nothing while active is null.
 */
package com.ixdeto.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixdeto.player.data.Source
import java.text.DateFormat
import java.util.Date

internal class LastUpdatedItem(private val active: State<Source?>) {
    @Composable
    fun LazyItemScope.Content() { active.value?.let { Muted("Última atualização: ${DateFormat.getDateTimeInstance().format(Date(it.updated))}") } }
}
