/*
 * Stand-in for the I/O library's sinks under the names the files use: d20 is the sink that keeps
 * nothing, DiskSink buffers a sink. Both hand on to okio.
 */
package unnamed

import okio.BufferedSink
import okio.Sink
import okio.blackholeSink
import okio.buffer

fun d20(): Sink = blackholeSink()

fun DiskSink(sink: Sink): BufferedSink = sink.buffer()
