/*
 * Provides the builtin not method for booleans: its lambda reads args[0] and returns a new
 * BooleanValue holding the inverted value.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.dpl.lang.runtime.BuiltinValue

object BooleanMethods {
    val not =
        BuiltinValue({ args ->
            val receiver = args[0]
            if (receiver is BooleanValue) {
                BooleanValue(!receiver.value)
            } else {
                // A non-boolean receiver raises an argument error that carries the method name and
                // the receiver's actual type.
                throw ArgumentRuntimeErrorException("not", listOf(receiver.type))
            }
        }, FunctionType("not", listOf("receiver" to BooleanType), BooleanType, true))
}
