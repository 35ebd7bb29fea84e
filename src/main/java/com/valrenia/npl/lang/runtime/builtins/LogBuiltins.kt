/*
 * Registers the debug, info and error builtins under their qualified names, each funnelling into
 * logImpl with a different KLogger method. logImpl renders the single argument with toString, logs
 * it with Builtins.logMarker and always returns UnitValue.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.ElementLocation
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import mu.KLogger
import mu.KotlinLogging
import org.slf4j.Marker

object LogBuiltins {

    /**
     * Native.withRuntime supplies the RuntimeDelegate that logImpl needs to read the call stack.
     * That stack must hold at least two entries and the second must be an ElementLocation, or
     * component2 or the cast throws.
     */
    val stdlibFunctions: Map<String, NativeImpl> = mapOf(
        "/lang/core/debug" to Native.withRuntime { runtime, args -> debugImpl(runtime, args) },
        "/lang/core/info" to Native.withRuntime { runtime, args -> infoImpl(runtime, args) },
        "/lang/core/error" to Native.withRuntime { runtime, args -> errorImpl(runtime, args) },
    )

    // Logs under the name of the element that called the builtin (second entry of the call stack).
    private fun logImpl(
        runtime: RuntimeDelegate,
        args: List<Value>,
        log: (KLogger, Marker?, () -> Any?) -> Unit,
    ): Value = args.single().toString().let { message ->
        runtime.callstack().component2().let { caller ->
            KotlinLogging.logger((caller as ElementLocation).element.elementName).let { logger ->
                log(logger, Builtins.logMarker) { message }
            }
        }
    }.let { UnitValue }

    /**
     * The function type selects the KLogger overload that takes a Marker and a lazy message
     * supplier. single() rejects any argument count other than one.
     */
    private fun debugImpl(runtime: RuntimeDelegate, args: List<Value>): Value = logImpl(runtime, args, KLogger::debug)

    private fun infoImpl(runtime: RuntimeDelegate, args: List<Value>): Value = logImpl(runtime, args, KLogger::info)

    private fun errorImpl(runtime: RuntimeDelegate, args: List<Value>): Value = logImpl(runtime, args, KLogger::error)
}
