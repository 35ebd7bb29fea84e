/*
 * Keeps a session clock that starts at the DevMainKernel's time and passes time updates, error
 * text and debug text on to that main kernel.
 */
package com.valrenia.dpl.lang.runtime.dev

import com.valrenia.dpl.lang.runtime.SessionKernel
import java.time.Instant

open class DevSessionKernel(private val mainKernel: DevMainKernel) : SessionKernel(mainKernel) {

    override var time: Instant = mainKernel.time

    fun updateTime(time: Instant) {
        this.time = time
        mainKernel.setTime(time)
    }

    fun error(message: String) {
        mainKernel.errorEmitter.onNext(message)
    }

    fun debug(message: String) {
        mainKernel.debugEmitter.onNext(message)
    }
}
