/*
 * Runs LumoApp's real updater against a local MockWebServer. The first test checks that download
 * throws IllegalStateException whenever the body fails the Release's size, SHA-256 or signer
 * check, and that no .apk remains in cacheDir afterwards. The second test checks that the
 * permission and install intents name this package and the file provider's authority.
 */
package com.ixdeto.player.service

import android.content.Intent
import com.ixdeto.player.LumoApp
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication() as LumoApp
    private val server = MockWebServer().apply { start(InetAddress.getByName("localhost"), 0) }

    @After
    fun stop() = server.shutdown()

    @Test
    fun downloadRefusesWrongLengthDigestOrSignerAndLeavesNoFile() {
        val body = "not really an apk"
        // Lowercase hex SHA-256 of the body, so the third case passes the digest check.
        val digest = MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02x".format(it) }
        val url = "http://localhost:${server.port}/lumo.apk"
        // Each case gets one check wrong. The length is one byte too long, or the digest is all
        // zeros, or both are right and only the signer check is left to fail, since the body is
        // not an APK.
        for ((size, sha) in listOf(body.length + 1L to digest, body.length.toLong() to "0".repeat(64), body.length.toLong() to digest)) {
            server.enqueue(MockResponse().setBody(body))
            val release = Release(99, "9.9", url, size, sha, "0".repeat(64), "")
            assertThrows(IllegalStateException::class.java) { runBlocking { app.updater.download(release) } }
            // The cache is checked after every case, so a partial file left by any one rejection
            // would show up.
            assertEquals(emptyList<String>(), app.cacheDir.list().orEmpty().filter { it.endsWith(".apk") })
        }
        // Three requests means each case really downloaded before it was refused.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun intentsNameThisPackage() {
        assertEquals("package:com.ixdeto.player", app.updater.permissionIntent().data.toString())
        val install = app.updater.installIntent(File(app.cacheDir, "lumo-99.apk"))
        assertEquals("com.ixdeto.player.files", install.data!!.authority)
        // Without the read grant, the installer could not open the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
