/*
 * Keeps a command alive: the worker thread made by start() launches it, logs its merged output
 * until it exits, pauses RESTART_DELAY and loops. start() blocks on a SynchronousQueue until the
 * first launch succeeds or fails. running and process are shared with stop() under the runner's
 * lock.
 */
package m1

import java.util.concurrent.SynchronousQueue
import kotlin.concurrent.thread
import n1.Logger

/**
 * Runs a program on a thread of its own and launches it again, after a short pause, whenever it
 * exits by itself; stop() ends it for good.
 */
class SubprocessRunner(private val command: List<String>) {

    interface Listener {
        /** Called after each launch. */
        fun onReady()
    }

    private var running = true
    private var process: Process? = null
    private var worker: Thread? = null

    /** Returns once the program runs; an error launching it is thrown here. */
    fun start(listener: Listener? = null): SubprocessRunner {
        val launched = SynchronousQueue<Result<Unit>>()
        var first = true
        worker = thread(name = command[0]) {
            try {
                while (true) {
                    // running is checked and the launch made under the same lock that stop()
                    // takes. So a process is either started before stop() reads it, and is then
                    // destroyed, or is never started.
                    val proc = synchronized(this) {
                        if (!running) return@thread
                        ProcessBuilder(command).redirectErrorStream(true).start().also { process = it }
                    }
                    if (first) launched.put(Result.success(Unit)).also { first = false }
                    listener?.onReady()
                    proc.inputStream.bufferedReader().forEachLine { Logger.d(TAG, it) }
                    Logger.w(TAG, "${command[0]} exited: ${proc.waitFor()}")
                    Thread.sleep(RESTART_DELAY)
                }
            } catch (e: Exception) {
                // Only a failure before the first launch reaches start(). Later ones, such as
                // stop()'s interrupt during the pause, end the worker with a warning.
                if (first) launched.put(Result.failure(e)) else Logger.w(TAG, "${command[0]}: $e")
            }
        }
        launched.take().getOrThrow()
        return this
    }

    fun stop() {
        val proc = synchronized(this) {
            running = false
            process
        }
        worker?.interrupt()
        proc?.run {
            destroy()
            waitFor()
        }
    }

    companion object {
        private val TAG = SubprocessRunner::class.java.simpleName
        private const val RESTART_DELAY = 1000L
    }
}
