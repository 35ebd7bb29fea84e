/*
 * Implements Optional's builtins on a StructValue whose "result" slot yields null when the
 * Optional is empty. Each function first requires its first argument to be a StructValue,
 * otherwise it throws ArgumentRuntimeErrorException named after the builtin. It then reads that
 * slot: getOrElse and computeIfAbsent fall back to a default, getOrFail throws when empty and
 * isPresent reports presence.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.FunctionValue
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.EmptyOptionalRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import com.valrenia.npl.lang.runtime.RuntimeDelegate

object OptionalMethods {
    private const val FIELD = "result"

    val stdlibFunctions: Map<String, NativeImpl> = mapOf(
        "//lang/core/Optional<T>::lang/core/getOrElse" to Native.create(::getOrElseImpl),
        "//lang/core/Optional<T>::lang/core/getOrFail" to Native.create(::getOrFailImpl),
        "//lang/core/Optional<T>::lang/core/isPresent" to Native.create(::isPresentImpl),
        "//lang/core/Optional<T>::lang/core/computeIfAbsent" to Native.withRuntime(::computeIfAbsent),
    )

    private fun getOrElseImpl(args: List<Value>): Value =
        args[0]
            .let { optional ->
                optional as? StructValue ?: throw ArgumentRuntimeErrorException(
                    "getOrElse",
                    listOf(args[0].type.resolved),
                )
            }.let { optional ->
                val defaultValue = args[1]
                // The default arrives as an already computed value, unlike computeIfAbsent's
                // function. For a present Optional it is ignored.
                optional.slots[FIELD] ?: defaultValue
            }

    /**
     * single() enforces exactly one argument. An empty slot raises
     * EmptyOptionalRuntimeErrorException instead of returning null.
     */
    private fun getOrFailImpl(args: List<Value>): Value =
        args
            .single()
            .let { optional ->
                optional as? StructValue ?: throw ArgumentRuntimeErrorException(
                    "getOrFail",
                    listOf(args.single().type.resolved),
                )
            }.slots[FIELD]
            ?: throw EmptyOptionalRuntimeErrorException()

    /**
     * Presence is only a null test on the slot, so an empty Optional yields BooleanValue(false).
     */
    private fun isPresentImpl(args: List<Value>): Value =
        args
            .single()
            .let { optional ->
                optional as? StructValue ?: throw ArgumentRuntimeErrorException(
                    "isPresent",
                    listOf(args.single().type.resolved),
                )
            }.slots[FIELD]
            .let { BooleanValue(it != null) }

    private fun computeIfAbsent(runtime: RuntimeDelegate, args: List<Value>): Value =
        args[0]
            .let { optional ->
                optional as? StructValue ?: throw ArgumentRuntimeErrorException(
                    "computeIfAbsent",
                    listOf(args[0].type.resolved),
                )
            }.let { optional ->
                val f = args[1] as? FunctionValue ?: throw ArgumentRuntimeErrorException(
                    "computeIfAbsent",
                    listOf(args[1].type.resolved),
                )
                // args[1] must be a FunctionValue even when a value is present. The function runs
                // through the runtime with no arguments only if the slot is empty. Its result is
                // returned but not written back, so each call on the same empty Optional invokes
                // it again.
                optional.slots[FIELD] ?: runtime.runInvoke(f, emptyList())
            }
}
