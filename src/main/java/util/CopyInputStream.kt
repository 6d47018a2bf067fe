/*
 * Drains a stream fully into memory at construction so the same bytes can be read repeatedly. Each
 * read of `copy` yields a fresh stream positioned at the start. An IOException during draining is
 * swallowed, keeping whatever bytes were buffered before it.
 */
package util

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

class CopyInputStream(private val input: InputStream) {
    private val buffer = ByteArrayOutputStream()

    init {
        try {
            copy()
        } catch (ioe: IOException) {
        }

    }

    @Throws(IOException::class)
    private fun copy(): Int {
        var total = 0
        val chunk = ByteArray(256)
        var read = input.read(chunk)
        while (-1 != read) {
            total += chunk.size
            buffer.write(chunk, 0, read)
            read = input.read(chunk)
        }
        return total
    }

    val copy: InputStream
        get() = ByteArrayInputStream(buffer.toByteArray())
}
