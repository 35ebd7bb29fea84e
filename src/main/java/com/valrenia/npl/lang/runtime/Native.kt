package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.CollectionValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.SymbolValue
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.Value

/**
 * A native function of the standard library. A method's receiver comes apart from the [arguments], or as the first
 * of them when [receiver] is null.
 */
fun interface NativeImpl {
    operator fun invoke(
        runtime: RuntimeDelegate,
        receiver: Value?,
        arguments: List<Value>,
        typeArguments: List<TypeInstanceRef>,
    ): Value
}

/**
 * A native function that needs no runtime, as registered by a plug-in.
 */
fun interface NativeImplWithoutRuntime {
    fun invoke(arguments: List<Value>, typeArguments: List<TypeInstanceRef>): Value

    fun toNativeImpl(): NativeImpl = NativeImpl { _, receiver, arguments, typeArguments -> invoke(listOfNotNull(receiver) + arguments, typeArguments) }
}

/**
 * Adapts implementations that take the receiver, if any, as their first argument.
 */
object Native {
    fun create(implementation: (List<Value>) -> Value): NativeImpl =
        NativeImpl { _, receiver, arguments, _ -> implementation(listOfNotNull(receiver) + arguments) }

    fun create(implementation: (List<Value>, List<TypeInstanceRef>) -> Value): NativeImpl =
        NativeImpl { _, receiver, arguments, typeArguments -> implementation(listOfNotNull(receiver) + arguments, typeArguments) }

    fun withRuntime(implementation: (RuntimeDelegate, List<Value>) -> Value): NativeImpl =
        NativeImpl { runtime, receiver, arguments, _ -> implementation(runtime, listOfNotNull(receiver) + arguments) }

    fun withRuntime(implementation: (RuntimeDelegate, List<Value>, List<TypeInstanceRef>) -> Value): NativeImpl =
        NativeImpl { runtime, receiver, arguments, typeArguments -> implementation(runtime, listOfNotNull(receiver) + arguments, typeArguments) }
}

/**
 * The values a value holds: elements, keys and values, fields, a symbol's number.
 */
internal fun Value.valuesInside(): List<Value> =
    when (this) {
        is CollectionValue -> value.toList()
        is MapValue -> value.keys.toList() + value.values
        is StructValue -> slots.values.toList()
        is SymbolValue -> listOf(value)
        else -> emptyList()
    }
