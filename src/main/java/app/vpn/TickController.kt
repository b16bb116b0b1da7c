package app.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Once started, runs its tick on the scope once a second until stopped. */
class TickController(private val scope: CoroutineScope, private val tick: suspend () -> Unit) {
    private var job: Job? = null
    val status get() = this

    fun isActive() = job?.isActive == true

    fun start() {
        job = scope.launch {
            while (true) {
                tick()
                delay(1000)
            }
        }
    }

    fun stop() {
        job?.cancel()
    }
}
