package com.ixdeto.player

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
}
