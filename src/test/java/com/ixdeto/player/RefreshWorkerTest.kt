package com.ixdeto.player

import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RefreshWorkerTest {
    @Test
    fun retriesWhileAccessIsClosed() = runBlocking {
        val worker = TestListenableWorkerBuilder<RefreshWorker>(RuntimeEnvironment.getApplication()).build()
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
    }

    @Test
    fun scheduleKeepsOneDailyConnectedRefreshUntilDisabled() {
        val app = RuntimeEnvironment.getApplication() as LumoApp
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("catalog-refresh").get().single() }
        app.schedule(true)
        val first = work()
        // KEEP: enabling again leaves the scheduled request, and its period, as it is.
        app.schedule(true)
        val kept = work()
        assertEquals(first.id, kept.id)
        assertEquals(WorkInfo.State.ENQUEUED, kept.state)
        assertTrue(RefreshWorker::class.java.name in kept.tags)
        assertEquals(TimeUnit.HOURS.toMillis(24), kept.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, kept.constraints.requiredNetworkType)
        app.schedule(false)
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }
}
