/*
 * Downloads a URL into a file by wrapping OkHttp's asynchronous enqueue/callback in a suspend
 * function. The function returns the URL of the request that produced the final response, which
 * differs from the input after redirects. Cancelling the coroutine cancels the call, and a
 * cancelled call deletes the partly written target file.
 */
package com.ixdeto.player.data

import java.io.File
import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class PlaylistDownload(private val client: OkHttpClient) {

    /**
     * The progress callback receives the running byte total after each written chunk, on OkHttp's
     * callback thread rather than the caller's.
     */
    suspend fun fetch(address: String, target: File, progress: (Long) -> Unit): String =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(
                Request.Builder().url(address).header("User-Agent", "LumoPlayer/0.2.3").build(),
            )
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Only a cancelled call removes the file here; other network failures leave
                    // whatever file already exists.
                    if (call.isCanceled()) target.delete()
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // The use block closes the response body on both normal exit and thrown
                        // failures, so no connection is leaked.
                        val resolved = response.use { result ->
                            if (!result.isSuccessful) {
                                throw SourceFailure("A fonte respondeu com HTTP ${result.code}.")
                            }
                            val body = result.body
                                ?: throw SourceFailure("A fonte retornou uma resposta vazia.")
                            body.byteStream().use { input ->
                                target.outputStream().use { output ->
                                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
                                    var downloaded = 0L
                                    var completed = false
                                    // If the coroutine stops being active, the loop exits with
                                    // completed still false, and the check after the loop turns
                                    // this into an error.
                                    while (continuation.isActive) {
                                        val count = input.read(buffer)
                                        if (count < 0) {
                                            completed = true
                                            break
                                        }
                                        downloaded += count
                                        // 128 MB limit
                                        if (downloaded > 128L * 1024 * 1024) {
                                            throw SourceFailure(
                                                "A lista excede o limite de 128 MB. Use uma lista menor.",
                                            )
                                        }
                                        output.write(buffer, 0, count)
                                        progress(downloaded)
                                    }
                                    // This exception is caught below and passed to
                                    // resumeWithException, which has no effect on a continuation
                                    // that was already cancelled.
                                    if (!completed) throw IOException("Download cancelado")
                                }
                            }
                            result.request.url.toString()
                        }
                        continuation.resume(resolved)
                    } catch (failure: Exception) {
                        continuation.resumeWithException(failure)
                    } finally {
                        // This runs after both success and failure, so the partial file is cleaned
                        // up however a cancelled call ends.
                        if (call.isCanceled()) target.delete()
                    }
                }
            })
        }
}
