/*
 * Development kernel with a settable clock offset and Flux channels for debug and error messages.
 */
package com.valrenia.dpl.lang.runtime.dev

import com.valrenia.dpl.lang.runtime.MainKernel
import com.valrenia.platform.storage.KernelStorage
import java.time.Clock
import java.time.Duration
import java.time.Instant
import reactor.core.publisher.DirectProcessor
import reactor.core.publisher.Flux
import reactor.core.publisher.ReplayProcessor

open class DevMainKernel(
    kernelStorage: KernelStorage,
    clock: Clock = Clock.systemUTC(),
) : MainKernel(kernelStorage, clock) {
    /**
     * Offset added to the real time; zero until setTime is called.
     */
    private var timeDelta = Duration.ZERO

    /**
     * Errors are replayed in full to late subscribers, while debug messages sent with no
     * subscriber are lost.
     */
    val debugEmitter: DirectProcessor<String> = DirectProcessor.create<String>()
    val errorEmitter: ReplayProcessor<String> = ReplayProcessor.create<String>()

    fun error(message: String) {
        errorEmitter.onNext(message)
    }

    fun debug(message: String) {
        debugEmitter.onNext(message)
    }

    val debugFlux: Flux<String>
        get() = debugEmitter.publish().refCount()
    val errorFlux: Flux<String>
        get() = errorEmitter.publish().refCount()

    private fun realTime() = super.time

    override val time: Instant
        get() = realTime().plus(timeDelta)

    fun setTime(time: Instant) {
        // Stores an offset, not a fixed instant: real 10:00 set to 12:00 gives two hours, so real
        // 10:05 reads 12:05.
        timeDelta = Duration.between(realTime(), time)
        listener.timeChanged()
    }

    open class Listener {
        open fun clear() {
        }

        open fun timeChanged() {
        }
    }

    var listener: Listener = Listener()
}
