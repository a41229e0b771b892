/*
 * Commands go through the replaceable executor. The default one starts the ffmpeg program with
 * fixed leading options followed by the tokens from splitArguments, and merges its error output
 * into standard output. A failed start, a run longer than ten minutes or a nonzero exit each
 * become an IOException.
 */
package com.pritezo.wearkit.base

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Runs FFmpeg commands (the arguments after the program name, as one string).
 */
object FFmpegExecutor {

    fun interface Executor {
        @Throws(IOException::class)
        fun execute(command: String)
    }

    /** The executor in use; by default the `ffmpeg` program of the machine. */
    @Volatile
    var executor: Executor = ProcessExecutor

    private object ProcessExecutor : Executor {
        override fun execute(command: String) {
            val process = try {
                ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + splitArguments(command))
                    .redirectErrorStream(true)
                    .start()
            } catch (e: IOException) {
                throw IOException("ffmpeg not available", e)
            }
            var output = ""
            // The output is read on its own thread so that the process can't stall on a full pipe
            // while waitFor blocks. The join below makes the output complete before it goes into
            // the error message.
            val reader = Thread { output = process.inputStream.bufferedReader().readText() }
            reader.isDaemon = true
            reader.start()
            if (!process.waitFor(10, TimeUnit.MINUTES)) {
                process.destroy()
                throw IOException("ffmpeg timeout")
            }
            reader.join()
            if (process.exitValue() != 0) {
                throw IOException("ffmpeg exit ${process.exitValue()}: $output")
            }
        }
    }

    /** Splits on spaces outside double or single quotes; the quotes are dropped. */
    fun splitArguments(command: String): List<String> {
        val args = ArrayList<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inArg = false
        for (c in command) {
            when {
                quote != null && c == quote -> quote = null
                // An opening quote starts an argument even when nothing follows it, so '' yields
                // an empty argument. Inside quotes, the other quote character is kept as text.
                // Example: -i "a b.mp4" out gives [-i, a b.mp4, out].
                quote == null && (c == '"' || c == '\'') -> { quote = c; inArg = true }
                quote == null && c.isWhitespace() -> {
                    if (inArg) { args.add(current.toString()); current.clear(); inArg = false }
                }
                else -> { current.append(c); inArg = true }
            }
        }
        if (inArg) args.add(current.toString())
        return args
    }
}
