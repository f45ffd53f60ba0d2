/*
 * Holds the app-wide objects and schedules the daily catalog refresh. Each shared object is built
 * lazily on first access and then reused, so the Room database opens only when something first
 * reads `database` or `repository`. `access` and `updater` both receive the same `service`
 * instance. `schedule` switches the background refresh on or off under one unique work name.
 */
package com.ixdeto.player

import android.app.Application
import androidx.media3.common.util.Log
import androidx.room.Room
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.ixdeto.player.data.LumoDatabase
import com.ixdeto.player.data.Repository
import com.ixdeto.player.data.Settings
import com.ixdeto.player.data.Vault
import com.ixdeto.player.service.AccessController
import com.ixdeto.player.service.AppUpdater
import com.ixdeto.player.service.LumoService
import java.util.concurrent.TimeUnit

class LumoApp : Application() {

    val database: LumoDatabase by lazy {
        Room.databaseBuilder(this, LumoDatabase::class.java, "lumo.db").build()
    }
    val repository: Repository by lazy { Repository(this, database, Vault()) }
    val settings: Settings by lazy { Settings(this) }
    val service: LumoService by lazy { LumoService(this) }
    val access: AccessController by lazy { AccessController(service) }
    val updater: AppUpdater by lazy { AppUpdater(this, service) }

    override fun onCreate() {
        super.onCreate()
        // Turns off the Media3 library's own logging for the whole process.
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
    }

    fun schedule(enabled: Boolean) {
        val manager = WorkManager.getInstance(this)
        if (!enabled) {
            // Cancels by the unique name, so any pending or running refresh with that name is
            // stopped.
            manager.cancelUniqueWork("catalog-refresh")
            return
        }
        val request = PeriodicWorkRequest.Builder(RefreshWorker::class.java, 24, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already queued refresh in place, so calling schedule(true) repeatedly
        // does not restart the 24-hour period.
        manager.enqueueUniquePeriodicWork("catalog-refresh", ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
