/*
 * Provides the toText builtin and factories that turn typed Kotlin lambdas into implementations
 * over an argument list. Each factory safe-casts the arguments to T in order. On the first
 * mismatch it throws ArgumentRuntimeErrorException with the given name and that argument's
 * resolved type, and comparison wraps its Boolean in BooleanValue.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl

object Methods {
    val stdlibFunctions: Map<String, NativeImpl> = mapOf(
        "/T::lang/core/toText" to Native.create(::toTextImpl),
    )

    /**
     * Reads only the first argument, so an empty list throws IndexOutOfBoundsException.
     */
    fun toTextImpl(list: List<Value>): TextValue =
        TextValue(list[0].toString())

    /**
     * Being inline with reified T lets the as? T check test the actual runtime type. The operation
     * must be noinline because the returned lambda captures it.
     */
    inline fun <reified T : Value> unaryOp(name: String, noinline operation: (T) -> T): (List<Value>) -> Value = { args ->
        val operand = args[0] as? T ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        operation(operand)
    }

    inline fun <reified T : Value> binaryOp(name: String, noinline operation: (T, T) -> T): (List<Value>) -> Value = { args ->
        val left = args[0] as? T ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        val right = args[1] as? T ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type.resolved))
        operation(left, right)
    }

    inline fun <reified T : Value> comparison(name: String, noinline operation: (T, T) -> Boolean): (List<Value>) -> Value =
        { args ->
            val left = args[0] as? T ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
            val right = args[1] as? T ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type.resolved))
            BooleanValue(operation(left, right))
        }
}
