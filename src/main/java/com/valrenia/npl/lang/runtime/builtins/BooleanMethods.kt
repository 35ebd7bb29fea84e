/*
 * Native implementation of Boolean not, registered under its qualified name and wrapped by
 * Native.create.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl

object BooleanMethods {
    /**
     * Destructuring reads only the first argument; a non-Boolean raises
     * ArgumentRuntimeErrorException, otherwise the negated value is returned, so true gives false.
     */
    private val notImpl: (List<Value>) -> Value = { (receiver) ->
        receiver as? BooleanValue ?: throw ArgumentRuntimeErrorException("not", listOf(receiver.type.resolved))
        BooleanValue(!receiver.value)
    }

    val stdlibFunctions: Map<String, NativeImpl> =
        mapOf(
            "/Boolean::lang/core/not" to notImpl,
        ).mapValues { Native.create(it.value) }
}
