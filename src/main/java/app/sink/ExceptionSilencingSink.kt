package app.sink

import okio.Buffer
import okio.ForwardingSink
import okio.Sink
import java.io.IOException

/**
 * A forwarding sink that delegates all operations to [delegate] until the first [IOException] is
 * encountered. Once a failure occurs, all subsequent writes are silently discarded and close/flush
 * become no-ops.
 *
 * The first exception is reported via [onException].
 */
internal open class ExceptionSilencingSink(
  delegate: Sink,
  private val onException: (IOException) -> Unit
): ForwardingSink(delegate) {

  private var failed = false


  override fun write(source: Buffer, byteCount: Long) {
    if (failed) {
      // Consume the bytes even when discarding, so the caller's buffer is drained as if the write
      // had succeeded.
      source.skip(byteCount)
        return
    }

    try {
      super.write(source, byteCount)
    } catch (e: IOException) {
      // Set before the callback so only the first failure is reported and later calls become
      // no-ops.
      failed = true
      onException(e)
    }
  }

  override fun close() {
    if (failed) {
      return
    }
    try {
      super.close()
    } catch (e: IOException) {
      failed = true
      onException(e)
    }
  }

  override fun flush() {
    if (failed) {
      return
    }
    try {
      super.flush()
    } catch (e: IOException) {
      failed = true
      onException(e)
    }
  }

}
