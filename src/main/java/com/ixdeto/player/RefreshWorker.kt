/*
 * Background job run by WorkManager that refreshes every stored source once access has been
 * rechecked. A failing source does not stop the rest, but the run then ends in retry.
 */
package com.ixdeto.player

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class RefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as LumoApp
        app.access.refresh()
        // Without permission no source is touched, and WorkManager tries again later.
        if (!app.access.permitted()) return Result.retry()
        val repository = app.repository
        var failed = false
        repository.dao.allSources().forEach { source ->
            try {
                repository.refresh(source)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (_: Exception) {
                failed = true
            }
        }
        return if (failed) Result.retry() else Result.success()
    }
}
