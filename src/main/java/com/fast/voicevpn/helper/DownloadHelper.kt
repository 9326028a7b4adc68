/*
 * Downloads a URL into a file on the IO dispatcher of the given scope and reports progress,
 * completion or failure to a listener on the main thread. Each listener call suspends the copy
 * loop until it returns. Streams are closed and the connection is dropped whatever the outcome.
 */
package com.fast.voicevpn.helper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadHelper(
    private val scope: CoroutineScope,
    private val url: String,
    private val file: File,
    private val callback: DownloadListener
) {
    fun start() {
        scope.launch(Dispatchers.IO) {
            var output: OutputStream? = null
            var input: InputStream? = null
            var conn: HttpURLConnection? = null

            try {
                conn = (URL(url).openConnection() as HttpURLConnection)
                conn.connect()

                // A non-200 status goes to onError through the catch below, before the file is
                // opened for writing.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Expected HTTP ${HttpURLConnection.HTTP_OK} but received HTTP ${conn.responseCode}")

                input = conn.inputStream
                output = FileOutputStream(file)

                // Stays -1 when the length is unknown, and then no progress is reported.
                val total = conn.contentLength
                val buffer = ByteArray(4096)
                var sum = 0L
                var count: Int

                while ((input.read(buffer).also { count = it }) != -1) {
                    sum += count

                    // The Long sum keeps sum times 100 from overflowing; for example, 2048 of 4096
                    // bytes reports 50, before that chunk is written.
                    if (total > 0) withContext(Dispatchers.Main) { callback.onProgress(((sum * 100L) / total).toInt()) }
                    output.write(buffer, 0, count)
                }

                withContext(Dispatchers.Main) { callback.onComplete() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { callback.onError(e) }
            } finally {
                try {
                    // If closing output throws, input is not closed, but disconnect still runs.
                    output?.close()
                    input?.close()
                } catch (_: IOException) {
                }

                conn?.disconnect()
            }
        }
    }

    interface DownloadListener {
        fun onError(exception: Exception)
        fun onProgress(progress: Int)
        fun onComplete()
    }
}
